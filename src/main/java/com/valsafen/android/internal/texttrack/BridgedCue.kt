/*
 * Wraps a cue bridge as a text cue. The id, uid, times and content are copied into the base cue
 * once, at construction. After that, changes flow both ways: bridge enter, exit and update events
 * drive the cue's own enter, exit and update, and local time changes are written back to the
 * bridge.
 */
package com.valsafen.android.internal.texttrack

import com.valsafen.android.core.player.track.texttrack.TextTrackCueBridge
import com.valsafen.android.internal.cue.AbstractTextCue
import org.json.JSONException
import org.json.JSONObject

open class BridgedCue(
    private val textTrackCueBridge: TextTrackCueBridge
) : AbstractTextCue(
    textTrackCueBridge.id,
    textTrackCueBridge.uid,
    textTrackCueBridge.startTime,
    textTrackCueBridge.endTime,
    textTrackCueBridge.parseContent(),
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
        update(startTime = bridge.startTime, endTime = bridge.endTime)
    }

    /**
     * The base cue is updated first, then the same start and end are pushed to the bridge.
     */
    override fun setTimes(start: Double, end: Double) {
        super.setTimes(start, end)
        textTrackCueBridge.apply {
            startTime = start
            endTime = end
        }
    }

    companion object {
        /**
         * Content that is not valid JSON gives null content instead of failing construction.
         */
        fun TextTrackCueBridge.parseContent(): JSONObject? = try {
            JSONObject(content)
        } catch (e: JSONException) {
            null
        }
    }

}
