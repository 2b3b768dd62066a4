/*
 * Builds a NetworkConfiguration with every builder default; it serves as the lazy initializer for
 * the shared default configuration.
 */
package com.valsafen.android.internal.bandwidth

import com.valsafen.android.api.player.NetworkConfiguration

internal object DefaultNetworkConfigurationFactory : () -> NetworkConfiguration {
  override fun invoke(): NetworkConfiguration = NetworkConfiguration.Builder().build()
}
