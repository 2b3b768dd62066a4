/*
 * Turns each timecode metadata entry into a cue on a timecode-type text track through the
 * onMetadata hook of the base text track adapter.
 */
package com.valsafen.android.internal.texttrack2

import androidx.media3.common.C
import androidx.media3.common.Tracks

import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.internal.datasource.Media3Player
import com.valsafen.android.internal.metadata2.TimeCodeEntry

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class TimecodeTrackAdapter(
    player: Media3Player,
    trackGroup: Tracks.Group,
) : BaseTextTrackAdapter<TimeCodeEntry>(
    player,
    trackGroup,
    TextTrackType.TIMECODE,
) {
    override fun onMetadata(entry: TimeCodeEntry, presentationTime: Duration) {
        // An unset time, meaning C.TIME_UNSET read as microseconds, throws IllegalStateException
        // before any cue is added.
        check(presentationTime != C.TIME_UNSET.toDuration(DurationUnit.MICROSECONDS))
        val cue = TimecodeCue(
            presentationTime,
            entry.timeCode
        )
        track.addCue(cue)
        // The ready state is only raised: the first cue moves the track to LOADED, and later cues
        // leave it unchanged.
        if (track.readyState < TextTrackReadyState.LOADED) {
            track.readyState = TextTrackReadyState.LOADED
        }

    }

}
