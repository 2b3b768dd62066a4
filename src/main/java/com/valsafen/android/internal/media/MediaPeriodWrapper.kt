/*
 * Wraps a MediaPeriod and forwards every MediaPeriod call to it unchanged, so a subclass can
 * override only the calls it wants to alter. The wrapper also sits between the wrapped period and
 * the player's callback. Prepare stores the caller's callback and registers the wrapper itself
 * with the inner period. The inner period's onPrepared and onContinueLoadingRequested then reach
 * the stored callback with the wrapper as the source.
 */
package com.valsafen.android.internal.media

import androidx.media3.common.StreamKey
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection

/**
 * mediaPeriod is open, so a subclass may supply the wrapped period by overriding it.
 */
open class MediaPeriodWrapper(open val mediaPeriod: MediaPeriod) : MediaPeriod, MediaPeriod.Callback {
    /**
     * Null until prepare runs; both callback methods throw IllegalStateException if the inner
     * period reports before then.
     */
    private var callback: MediaPeriod.Callback? = null

    override fun continueLoading(loadingInfo: LoadingInfo): Boolean {
        return mediaPeriod.continueLoading(loadingInfo)
    }

    override fun discardBuffer(positionUs: Long, toKeyframe: Boolean) {
        mediaPeriod.discardBuffer(positionUs, toKeyframe)
    }

    override fun getAdjustedSeekPositionUs(positionUs: Long, seekParameters: SeekParameters): Long {
        return mediaPeriod.getAdjustedSeekPositionUs(positionUs, seekParameters)
    }

    override fun getBufferedPositionUs(): Long {
        return mediaPeriod.bufferedPositionUs
    }

    override fun getNextLoadPositionUs(): Long {
        return mediaPeriod.nextLoadPositionUs
    }

    override fun getStreamKeys(trackSelections: List<ExoTrackSelection>): List<StreamKey> {
        return mediaPeriod.getStreamKeys(trackSelections)
    }

    override fun getTrackGroups(): TrackGroupArray {
        return mediaPeriod.trackGroups
    }

    override fun isLoading(): Boolean {
        return mediaPeriod.isLoading
    }

    override fun maybeThrowPrepareError() {
        mediaPeriod.maybeThrowPrepareError()
    }

    override fun onContinueLoadingRequested(source: MediaPeriod) {
        // Passing this instead of source means the receiving callback sees the wrapper as the
        // reporting period.
        checkNotNull(callback).onContinueLoadingRequested(this)
    }

    override fun onPrepared(mediaPeriod: MediaPeriod) {
        checkNotNull(callback).onPrepared(this)
    }

    override fun prepare(callback: MediaPeriod.Callback, positionUs: Long) {
        // Stored before the inner prepare call, since the inner period may report back through the
        // callback methods during prepare.
        this.callback = callback
        mediaPeriod.prepare(this, positionUs)
    }

    override fun readDiscontinuity(): Long {
        return mediaPeriod.readDiscontinuity()
    }

    override fun reevaluateBuffer(positionUs: Long) {
        mediaPeriod.reevaluateBuffer(positionUs)
    }

    override fun seekToUs(positionUs: Long): Long {
        return mediaPeriod.seekToUs(positionUs)
    }

    override fun selectTracks(selections: Array<out ExoTrackSelection?>, mayRetainStreamFlags: BooleanArray, streams: Array<out SampleStream?>, streamResetFlags: BooleanArray, positionUs: Long): Long {
        return mediaPeriod.selectTracks(selections, mayRetainStreamFlags, streams, streamResetFlags, positionUs)
    }
}
