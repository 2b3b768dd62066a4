/*
 * Represents a cue's entry or exit as an event placed at a point in time. dispatch updates the
 * cue's own state and then notifies its track, if it has one. The companion comparator sorts
 * events by time, then by track uid, then enter before exit, so events that tie on time and track
 * come out in a fixed order.
 */
package com.valsafen.android.internal.subtitle2

import com.valsafen.android.internal.cue.AbstractTextCue
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal sealed class TimedCueEvent (
    val cue: AbstractTextCue,
    val time: Duration
) {
    abstract fun dispatch()

    /**
     * startTime is read as seconds.
     */
    class EnterTimedCue(cue: AbstractTextCue) : TimedCueEvent(cue, (cue.startTime).toDuration(DurationUnit.SECONDS)) {
        override fun dispatch() {
            cue.enter()
            cue.track?.enterCue(cue)
        }
    }
    /**
     * maxOf keeps the exit from sorting before the enter: a cue with start 5 and end 3 exits at 5
     * seconds, not 3.
     */
    class ExitTimedCue(cue: AbstractTextCue) : TimedCueEvent(cue, maxOf(cue.endTime, cue.startTime).toDuration(DurationUnit.SECONDS)) {
        override fun dispatch() {
            cue.exit()
            cue.track?.exitCue(cue)
        }
    }

    companion object {
        private val timeComparator = compareBy<TimedCueEvent> { it.time }
        /**
         * Cues with no track sort as if their track uid were 0.
         */
        private val timeAndTrackComparator =  timeComparator.thenBy { it.cue.track?.uid ?: 0 }
        // Orders by time, then track, with enter events before exit events.
        val comparator: Comparator<TimedCueEvent> =
            timeAndTrackComparator.thenBy {
                // With equal time and track, enter sorts first: a cue with start = end = 2 s is
                // entered before it is exited.
                when(it) {
                    is EnterTimedCue -> 0
                    is ExitTimedCue -> 1
                }
            }
    }
}
