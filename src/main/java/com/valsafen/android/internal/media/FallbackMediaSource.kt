package com.valsafen.android.internal.media

import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.EmptySampleStream
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.source.WrappingMediaSource
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import com.valsafen.android.internal.commonutils.TagLogger

/**
 * A [MediaSource] which wraps another [MediaSource], suppressing any preparation error on the wrapped media source,
 * providing fallback track groups to use if the wrapped source fails to prepare.
 */
class FallbackMediaSource(mediaSource: MediaSource, private val fallbackFormat: Format?) : WrappingMediaSource(mediaSource) {

    override fun createPeriod(
        id: MediaSource.MediaPeriodId,
        allocator: Allocator,
        startPositionUs: Long,
    ): MediaPeriod {
        // The wrapped source owns the real period; only the wrapper is returned to the player.
        val mediaPeriod = super.createPeriod(id, allocator, startPositionUs)
        return FallbackMediaPeriod(mediaPeriod)
    }

    override fun releasePeriod(mediaPeriod: MediaPeriod) {
        // The cast holds because createPeriod only ever returns FallbackMediaPeriod instances, and
        // the wrapped source must get back the period it created.
        super.releasePeriod((mediaPeriod as FallbackMediaPeriod).mediaPeriod)
    }

    /**
     * A [MediaPeriod] that suppresses preparation errors and creates fallback track groups from a given placeholder format.
     */
    inner class FallbackMediaPeriod(override val mediaPeriod: MediaPeriod) : MediaPeriodWrapper(mediaPeriod) {

        // A flag indicating whether this media period has prepare-errored.
        private var prepareErrored = false

        // Lazily created fallback track groups.
        val fallbackTrackGroups: TrackGroupArray by lazy {
            // A null fallbackFormat gives TrackGroupArray.EMPTY; otherwise there is one group
            // holding that single format. The value is lazy, so it is built only when
            // getTrackGroups is asked after an error.
            fallbackFormat?.let {
                TrackGroupArray(TrackGroup(fallbackFormat))
            } ?: TrackGroupArray.EMPTY
        }

        override fun continueLoading(loadingInfo: LoadingInfo): Boolean {
            // After an error nothing is loaded, so this always reports that no progress was made.
            return if (!prepareErrored) super.continueLoading(loadingInfo) else false
        }

        override fun getAdjustedSeekPositionUs(positionUs: Long, seekParameters: SeekParameters): Long {
            return if (!prepareErrored) super.getAdjustedSeekPositionUs(positionUs, seekParameters) else positionUs
        }

        override fun selectTracks(
            selections: Array<ExoTrackSelection?>,
            mayRetainStreamFlags: BooleanArray,
            streams: Array<SampleStream?>,
            streamResetFlags: BooleanArray,
            positionUs: Long,
        ): Long {
            if (!prepareErrored) {
                return super.selectTracks(selections, mayRetainStreamFlags, streams, streamResetFlags, positionUs)
            }

            // First pass drops any existing stream whose slot is now deselected or may not be
            // kept.
            for (i in selections.indices) {
                if (streams[i] != null && (selections[i] == null || !mayRetainStreamFlags[i])) {
                    streams[i] = null
                }
            }
            // Second pass gives every selected slot without a stream an EmptySampleStream and
            // flags it as reset. For example, selections [a, null], streams [old, x] and retain
            // flags [false, true] end as streams [EmptySampleStream, null] with reset flag 0 set.
            for (i in selections.indices) {
                if (streams[i] == null && selections[i] != null) {
                    streams[i] = EmptySampleStream()
                    streamResetFlags[i] = true
                }
            }

            // The requested position is returned unchanged, because an empty period has nothing to
            // realign to.
            return positionUs
        }

        override fun maybeThrowPrepareError() {
            try {
                super.maybeThrowPrepareError()
            } catch (e: Exception) {
                // Once the error has been suppressed, later failures return quietly so onPrepared
                // is not reported a second time.
                if (prepareErrored) {
                    return
                }

                // Suppress the error, act as if preparation succeeded.
                if (TagLogger.isTagEnabled("THEO_Media3")) {
                    // The exception itself goes only to Log.w; TagLogger.dispatchLog gets just the
                    // message.
                    Log.w("THEO_Media3", "Suppressing preparation error", e)
                    TagLogger.dispatchLog(Log.WARN, "THEO_Media3", "Suppressing preparation error")
                }
                // The flag is set before onPrepared so that any getTrackGroups call made from that
                // callback already sees the fallback groups.
                prepareErrored = true
                onPrepared(this)
            }
        }

        override fun getTrackGroups(): TrackGroupArray {
            return if (!prepareErrored) super.getTrackGroups() else fallbackTrackGroups
        }

        override fun discardBuffer(positionUs: Long, toKeyframe: Boolean) {
            if (!prepareErrored) {
                super.discardBuffer(positionUs, toKeyframe)
            }
        }

        override fun readDiscontinuity(): Long {
            // TIME_UNSET tells the player there is no discontinuity to read.
            return if (!prepareErrored) super.readDiscontinuity() else C.TIME_UNSET
        }

        override fun seekToUs(positionUs: Long): Long {
            return if (!prepareErrored) super.seekToUs(positionUs) else positionUs
        }

        override fun getBufferedPositionUs(): Long {
            // TIME_END_OF_SOURCE makes the player treat the period as fully buffered, so it does
            // not wait on it.
            return if (!prepareErrored) super.getBufferedPositionUs() else C.TIME_END_OF_SOURCE
        }

        override fun getNextLoadPositionUs(): Long {
            return if (!prepareErrored) super.getNextLoadPositionUs() else C.TIME_END_OF_SOURCE
        }

        override fun isLoading(): Boolean {
            return if (!prepareErrored) super.isLoading() else false
        }

        override fun reevaluateBuffer(positionUs: Long) {
            if (!prepareErrored) {
                super.reevaluateBuffer(positionUs)
            }
        }
    }
}
