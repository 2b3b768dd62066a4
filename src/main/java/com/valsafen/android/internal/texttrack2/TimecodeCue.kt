/*
 * Builds a text cue for one timecode entry. The cue has empty text, starts and ends at the same
 * presentation time in seconds, and carries hours, minutes, seconds and frames as JSON content.
 */
package com.valsafen.android.internal.texttrack2

import com.valsafen.android.internal.cue.AbstractTextCue
import com.valsafen.android.internal.metadata2.TimeCode
import com.valsafen.android.internal.uid.IdGenerator

import org.json.JSONObject

import kotlin.time.Duration
import kotlin.time.DurationUnit

internal class TimecodeCue(presentationTime: Duration, timeCode: TimeCode) : AbstractTextCue(
    "",
    IdGenerator.nextCueUid(),
    presentationTime.toDouble(DurationUnit.SECONDS),
    presentationTime.toDouble(DurationUnit.SECONDS),
    JSONObject(mapOf(
        "hours" to timeCode.hours,
        "minutes" to timeCode.minutes,
        "seconds" to timeCode.seconds,
        "frames" to timeCode.frames,
    ))
)
