/*
 * Chooses the cue class for a bridge by its track type string. Date-range and ID3 bridges get
 * dedicated cues; any other type gets a plain bridged cue.
 */
package com.valsafen.android.internal.texttrack

import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.core.player.track.texttrack.DateRangeCueBridge
import com.valsafen.android.core.player.track.texttrack.TextTrackCueBridge
import com.valsafen.android.internal.cue.AbstractTextCue

object CueFactory {
    fun TextTrackCueBridge.create(): AbstractTextCue = when (this.trackType) {
        // The cast throws if a bridge typed as date-range is not a DateRangeCueBridge.
        TextTrackType.DATERANGE.type -> DateRangeCueImpl((this as DateRangeCueBridge))
        TextTrackType.ID3.type -> ID3CueImpl(this)
        else -> BridgedCue(this)
    }
}
