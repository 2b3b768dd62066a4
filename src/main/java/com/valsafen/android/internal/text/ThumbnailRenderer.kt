/*
 * Renders a text metadata track and switches to eager output when the stream's first format is a
 * WebVTT thumbnail track. onStreamChanged records that format and chooses the mode. render then
 * either passes an unbounded position, so every decoded sample is output at once, or looks ahead
 * by the target buffer. isReady reports ready when no stream is set or metadata is pending;
 * otherwise it follows source readiness and stream errors.
 */
package com.valsafen.android.internal.text

import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.exoplayer.metadata.MetadataDecoderFactory
import androidx.media3.exoplayer.metadata.MetadataOutput
import androidx.media3.exoplayer.source.MediaSource
import java.io.IOException
import kotlin.time.Duration

/**
 * A renderer for the thumbnail tracks.
 *
 * Compared to the base [MetadataRenderer] class, this renderer will not wait until a metadata
 * sample enters the presentation time window before outputting it for the thumbnail tracks.
 */
class ThumbnailRenderer(
    output: MetadataOutput,
    outputLooper: Looper?,
    decoderFactory: MetadataDecoderFactory,
    targetBuffer: Duration
): MetadataRenderer(
    output,
    outputLooper,
    decoderFactory,
    trackType = C.TRACK_TYPE_TEXT
) {
    /**
     * Converted once to microseconds so it can be added directly to render's positionUs.
     */
    private val targetBufferUs = targetBuffer.inWholeMicroseconds
    private var streamFormat: Format? = null
    private var outputEagerly = false

    override fun onStreamChanged(
        formats: Array<out Format>,
        startPositionUs: Long, offsetUs: Long, mediaPeriodId: MediaSource.MediaPeriodId
    ) {
        val format = formats[0]
        streamFormat = format
        // Only the first format of the stream decides the mode.
        outputEagerly = isThumbnailFormat(format)
        super.onStreamChanged(formats, startPositionUs, offsetUs, mediaPeriodId)
    }

    override fun onDisabled() {
        streamFormat = null
        super.onDisabled()
    }

    /**
     * Is this the thumbnail format being targeted.
     */
    fun isThumbnailFormat(format: Format): Boolean {
        if (format.label != "thumbnails") {
            return false
        }
        val codecs = format.codecs ?: return false
        // Codecs are split on single spaces, and a token must equal one of the two VTT types
        // exactly; e.g. "text/vtt" matches, "text/vtt2" does not.
        val codecTokens = codecs.split(' ')
        return codecTokens.contains("text/vtt") || codecTokens.contains("application/x-mp4-vtt")
    }

    override fun isReady(): Boolean {
        if (streamFormat == null) {
            return true
        }
        if (hasPendingMetadata()) {
            return true
        }
        if (isEnded) {
            return false
        }
        // A pending stream error makes the renderer report not ready instead of throwing from
        // isReady.
        try {
            this.maybeThrowStreamError()
        } catch (e: IOException) {
            return false
        }
        return this.isSourceReady
    }

    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
        // E.g. at 1,000,000 µs with a 5 s target buffer, samples up to 6,000,000 µs are output for
        // non-thumbnail tracks.
        val nextPosition = positionUs + targetBufferUs
        super.render(
            when (outputEagerly) {
                true -> Long.MAX_VALUE
                false -> nextPosition
            }, elapsedRealtimeUs)
    }
}
