/*
 * Collects playback metrics from an ExoPlayer by registering itself, on construction, as both an
 * analytics listener and a video frame metadata listener. Player callbacks add to counters for
 * loaded bytes, dropped frames and rendered frames, and keep the latest bitrate estimate, which
 * the Metrics properties then read. Buffered segments and corrupted frames are reported as zero.
 * reset() zeroes every counter while the listeners stay registered, and destroy() removes both
 * listeners from the player.
 */
package com.valsafen.android.internal.metrics

import android.media.MediaFormat
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import com.valsafen.android.api.metrics.BufferedSegments
import com.valsafen.android.api.metrics.Metrics

internal class ExoPlayerMetrics(private val exoplayer: ExoPlayer) : Metrics, AnalyticsListener,
    VideoFrameMetadataListener {

    private var bitrateEstimate: Long = 0
    override var droppedVideoFrames: Long = 0
        private set
    override var totalVideoFrames: Long = 0
        private set
    override var totalBytesLoaded: Long = 0
        private set

    init {
        exoplayer.addAnalyticsListener(this)
        exoplayer.setVideoFrameMetadataListener(this)
    }

    override fun onBandwidthEstimate(
        eventTime: EventTime,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bitrateEstimate: Long
    ) {
        // Bytes are summed across callbacks, while the bitrate keeps only the latest value; e.g.
        // reports of 500 and 300 bytes give 800.
        this.totalBytesLoaded += totalBytesLoaded
        this.bitrateEstimate = bitrateEstimate
    }

    override fun onDroppedVideoFrames(
        eventTime: EventTime,
        droppedFrames: Int,
        elapsedMs: Long
    ) {
        droppedVideoFrames += droppedFrames.toLong()
    }

    override fun onVideoFrameAboutToBeRendered(
        presentationTimeUs: Long,
        releaseTimeNs: Long,
        format: Format,
        mediaFormat: MediaFormat?
    ) {
        // Each frame about to be rendered adds exactly one.
        totalVideoFrames += 1
    }

    override val currentBandwidthEstimate: Double
        get() = bitrateEstimate.toDouble()

    override val bufferedSegments: BufferedSegments
        get() = ReadonlyBufferedSegments(0, 0)

    override val corruptedVideoFrames: Long
        get() = 0

    /**
     * Listeners stay attached, so counting resumes from zero with the next callback.
     */
    internal fun reset() {
        bitrateEstimate = 0
        droppedVideoFrames = 0
        totalVideoFrames = 0
        totalBytesLoaded = 0
    }

    @OptIn(UnstableApi::class)
    internal fun destroy() {
        exoplayer.removeAnalyticsListener(this)
        exoplayer.clearVideoFrameMetadataListener(this)
    }
}
