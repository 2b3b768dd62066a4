/*
 * Supplies a media source with no real content. On prepare it publishes a timeline of one
 * seekable, non-dynamic window of zero duration carrying the current media item. Every period it
 * creates is an EmptyMediaPeriod that reports itself prepared at once with no tracks and nothing
 * to load. The media item can be swapped at any time, but the timeline is built only in
 * prepareSourceInternal, so it carries whichever item is held at that moment.
 */
package com.valsafen.android.internal.media

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.source.SinglePeriodTimeline
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator

/**
 * A media source that only contains a single, empty period.
 */
class SinglePeriodMediaSource(private var mediaItem: MediaItem) : BaseMediaSource() {

    /**
     * Every item is accepted, so updateMediaItem is always used in place of recreating the source.
     */
    override fun canUpdateMediaItem(mediaItem: MediaItem): Boolean = true

    override fun createPeriod(
        id: MediaSource.MediaPeriodId,
        allocator: Allocator,
        startPositionUs: Long,
    ): MediaPeriod = EmptyMediaPeriod()

    /**
     * Periods hold no resources, so there is nothing to release.
     */
    override fun releasePeriod(mediaPeriod: MediaPeriod) {}

    override fun maybeThrowSourceInfoRefreshError() {}

    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
        // The zero duration and null manifest describe one empty window.
        refreshSourceInfo(
            SinglePeriodTimeline(
                /* durationUs = */ 0,
                /* isSeekable = */ true,
                /* isDynamic = */ false,
                /* useLiveConfiguration = */ false,
                /* manifest = */ null,
                mediaItem
            ),
        )
    }

    override fun releaseSourceInternal() {}

    override fun getMediaItem(): MediaItem = mediaItem

    override fun updateMediaItem(mediaItem: MediaItem) {
        this.mediaItem = mediaItem
    }

    /** Media period with always available, but empty, track groups. */
    class EmptyMediaPeriod : MediaPeriod {
        override fun prepare(callback: MediaPeriod.Callback, positionUs: Long) {
            // Preparation completes synchronously inside prepare, before the call returns.
            callback.onPrepared(this)
        }

        override fun maybeThrowPrepareError() {}

        override fun getTrackGroups(): TrackGroupArray = TrackGroupArray.EMPTY

        override fun selectTracks(
            selections: Array<out ExoTrackSelection?>,
            mayRetainStreamFlags: BooleanArray,
            streams: Array<SampleStream?>,
            streamResetFlags: BooleanArray,
            positionUs: Long,
        ): Long {
            for (i in selections.indices) {
                // Streams are only cleared here; no new streams are handed out, since the period
                // has no tracks to select.
                if ((streams[i] != null && (selections[i] == null || !mayRetainStreamFlags[i]))) {
                    streams[i] = null
                }
            }
            // Zero is returned as the chosen position because the period has zero duration.
            return 0
        }

        override fun discardBuffer(positionUs: Long, toKeyframe: Boolean) {}

        override fun readDiscontinuity(): Long = C.TIME_UNSET

        override fun getBufferedPositionUs(): Long = C.TIME_END_OF_SOURCE

        /**
         * Any seek lands at 0, the only position in a zero-length period.
         */
        override fun seekToUs(positionUs: Long): Long = 0L

        /**
         * Adjusted seeks also collapse to 0 for the same reason.
         */
        override fun getAdjustedSeekPositionUs(positionUs: Long, seekParameters: SeekParameters): Long = 0L

        override fun getNextLoadPositionUs(): Long = C.TIME_END_OF_SOURCE

        override fun continueLoading(loadingInfo: LoadingInfo) = false

        override fun isLoading(): Boolean = false

        override fun reevaluateBuffer(positionUs: Long) {}
    }
}
