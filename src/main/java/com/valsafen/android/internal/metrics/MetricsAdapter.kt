/*
 * Implements Metrics by forwarding each property read to a MetricsBridge, so every access fetches
 * a current value instead of reading a stored one.
 */
package com.valsafen.android.internal.metrics

import com.valsafen.android.api.metrics.BufferedSegments
import com.valsafen.android.api.metrics.Metrics
import com.valsafen.android.core.player.metrics.MetricsBridge

class MetricsAdapter(
    private val metricsBridge: MetricsBridge
) : Metrics {
    override val corruptedVideoFrames: Long
        get() = metricsBridge.getCorruptedVideoFrames()

    override val currentBandwidthEstimate: Double
        get() = metricsBridge.getCurrentBandwidthEstimate()

    override val droppedVideoFrames: Long
        get() = metricsBridge.getDroppedVideoFrames()

    override val totalBytesLoaded: Long
        get() = metricsBridge.getTotalBytesLoaded()

    override val totalVideoFrames: Long
        get() = metricsBridge.getTotalVideoFrames()

    /**
     * Copies the bridge's audio and video segment counts into a ReadonlyBufferedSegments on each
     * read, giving callers a snapshot of that moment.
     */
    override val bufferedSegments: BufferedSegments
        get() = metricsBridge.getBufferedSegments().toReadonly()
}
