/*
 * Wraps a DefaultLoadControl and forwards every LoadControl callback to it unchanged, except
 * shouldContinueLoading, which also stops loading once the buffered duration reaches
 * abr.targetBuffer seconds. The delegate is built with an Int.MAX_VALUE max buffer, so the
 * effective upper limit on buffering comes from abr rather than from the default load control.
 * abr.targetBuffer is read again on every loading decision, so a changed value takes effect at the
 * next call without rebuilding anything.
 */
package com.valsafen.android.internal.datasource

import androidx.media3.common.Timeline
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.LoadControl.Parameters
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import com.valsafen.android.api.abr.Abr
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class AbrLoadControl(private val abr: Abr): LoadControl {

    /**
     * Single delegate owned by this instance; the allocator, back-buffer, preload and
     * start-playback decisions all come from it.
     */
    private val loadControl: DefaultLoadControl

    init {
        val defaultLoadControlBuilder = DefaultLoadControl.Builder()
        // Max buffer is Int.MAX_VALUE, so the duration cap comes from abr.targetBuffer
        // instead. Playback starts or resumes once 300 ms is buffered.
        defaultLoadControlBuilder.setBufferDurationsMs(
            DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, // min buffer
            Int.MAX_VALUE, // max buffer
            300, // buffer to start/resume playback
            300, // buffer after rebuffer
        )
        this.loadControl = defaultLoadControlBuilder.build();
    }

    override fun onPrepared(playerId: PlayerId) {
        loadControl.onPrepared(playerId)
    }

    override fun onStopped(playerId: PlayerId) {
        loadControl.onStopped(playerId)
    }

    override fun onReleased(playerId: PlayerId) {
        loadControl.onReleased(playerId)
    }

    override fun getAllocator(): Allocator {
        return loadControl.allocator
    }

    override fun getBackBufferDurationUs(playerId: PlayerId): Long {
        return loadControl.getBackBufferDurationUs(playerId)
    }

    override fun retainBackBufferFromKeyframe(playerId: PlayerId): Boolean {
        return loadControl.retainBackBufferFromKeyframe(playerId)
    }

    override fun shouldContinueLoading(parameters: Parameters): Boolean {
        // Both conditions must hold: the delegate must want more data and the buffer must be below
        // the target, with abr.targetBuffer treated as seconds. Example: a target of 20 gives
        // 20,000,000 µs, so at 19,500,000 µs buffered loading continues and at 20,000,000 µs it
        // stops. A target of 0 stops every further load request.
        return loadControl.shouldContinueLoading(parameters) && parameters.bufferedDurationUs < abr.targetBuffer.toDuration(DurationUnit.SECONDS).inWholeMicroseconds
    }

    override fun onTracksSelected(
        parameters: Parameters,
        trackGroups: TrackGroupArray,
        trackSelections: Array<ExoTrackSelection?>
    ) {
        loadControl.onTracksSelected(parameters, trackGroups, trackSelections)
    }

    override fun shouldContinuePreloading(
        timeline: Timeline,
        mediaPeriodId: MediaSource.MediaPeriodId,
        bufferedDurationUs: Long
    ): Boolean {
        return loadControl.shouldContinuePreloading(timeline, mediaPeriodId, bufferedDurationUs)
    }

    override fun shouldStartPlayback(parameters: Parameters): Boolean {
        return loadControl.shouldStartPlayback(parameters)
    }
}
