/*
 * Builds a date-range cue from a date-range bridge, using the converter helpers to turn timestamps
 * into dates, SCTE-35 strings into bytes and the attribute JSON into a map. It subscribes to the
 * bridge so enter, exit and update events reach the cue. Local start or end time changes are
 * pushed back to the bridge.
 */
package com.valsafen.android.internal.texttrack

import com.valsafen.android.core.player.track.texttrack.DateRangeCueBridge
import com.valsafen.android.core.player.track.texttrack.TextTrackCueBridge
import com.valsafen.android.internal.cue.DateRangeCueImpl as CueDateRangeCueImpl
import com.valsafen.android.internal.texttrack.CueConverter.decodeBase64
import com.valsafen.android.internal.texttrack.CueConverter.toAttributes
import com.valsafen.android.internal.texttrack.CueConverter.toDate

class DateRangeCueImpl(
    private val textTrackCueBridge: DateRangeCueBridge
) : CueDateRangeCueImpl(
    textTrackCueBridge.id,
    textTrackCueBridge.uid,
    textTrackCueBridge.startTime,
    textTrackCueBridge.endTime,
    textTrackCueBridge.attributeClass,
    checkNotNull(textTrackCueBridge.startDate.toDate()),
    textTrackCueBridge.endDate.toDate(),
    textTrackCueBridge.duration,
    textTrackCueBridge.plannedDuration,
    textTrackCueBridge.isEndOnNext,
    textTrackCueBridge.scte35Cmd.decodeBase64(),
    textTrackCueBridge.scte35Out.decodeBase64(),
    textTrackCueBridge.scte35In.decodeBase64(),
    textTrackCueBridge.toAttributes()
), TextTrackCueBridge.EventsListener {

    init {
        textTrackCueBridge.eventsListener = this
    }

    override fun onEnterEvent(bridge: TextTrackCueBridge) {
        enter()
    }

    override fun onExitEvent(bridge: TextTrackCueBridge) {
        exit()
    }

    override fun onUpdateEvent(bridge: TextTrackCueBridge) {
        // Values are reread from the stored bridge, not the event argument, and the start-date
        // rule from construction applies again here.
        update(
            startTime = textTrackCueBridge.startTime,
            endTime = textTrackCueBridge.endTime,
            duration = textTrackCueBridge.duration,
            plannedDuration = textTrackCueBridge.plannedDuration,
            startDate = checkNotNull(textTrackCueBridge.startDate.toDate()),
            endDate = textTrackCueBridge.endDate.toDate(),
        )
    }

    override fun setStartTime(startTime: Double) {
        // The local value is set first, then the bridge; each setter touches only its own field.
        this.startTime = startTime
        textTrackCueBridge.startTime = startTime
    }

    override fun setEndTime(endTime: Double) {
        this.endTime = endTime
        textTrackCueBridge.endTime = endTime
    }
}
