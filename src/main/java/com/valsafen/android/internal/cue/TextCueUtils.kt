package com.valsafen.android.internal.cue

import com.valsafen.android.api.player.track.texttrack.cue.TextTrackCue

/**
 * Returns _true_ when the cue is active at the given time.
 */
internal fun TextTrackCue.isActiveAt(timeInSeconds: Double) = startTime <= timeInSeconds && timeInSeconds < endTime
