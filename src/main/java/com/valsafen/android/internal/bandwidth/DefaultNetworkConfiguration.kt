/*
 * Shared default network settings, built once on first access, plus the retry count used for
 * manifests and other non-media loads.
 */
package com.valsafen.android.internal.bandwidth

import com.valsafen.android.api.player.NetworkConfiguration


internal const val DEFAULT_MIN_MANIFEST_RETRY_COUNT = 3

internal val defaultNetworkConfiguration: NetworkConfiguration by lazy(
  mode = LazyThreadSafetyMode.NONE,
  initializer = DefaultNetworkConfigurationFactory,
)
