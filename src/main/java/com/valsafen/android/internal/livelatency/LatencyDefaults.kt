/*
 * Defines the latency configuration for HESP sources, built lazily on first use, which keeps the
 * buffered duration near one second.
 */
package com.valsafen.android.internal.livelatency

import com.valsafen.android.api.latency.LatencyConfiguration

val DEFAULT_HESP_LATENCY_CONFIGURATION: LatencyConfiguration by lazy {
    LatencyConfiguration.Builder()
        .setMinimumOffset(0.75)
        .setTargetOffset(1.0)
        .setMaximumOffset(1.25)
        .setForceSeekOffset(4.0)
        .setMinimumPlaybackRate(0.92)
        .setMaximumPlaybackRate(1.08)
        .build()
}
