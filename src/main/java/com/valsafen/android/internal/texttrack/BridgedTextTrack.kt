/*
 * Builds a text track from a track bridge and keeps its cues in step with the bridge. Construction
 * copies the track's fields, loads every existing cue and then the active ones, and only then
 * subscribes to bridge events. Each later cue event is matched to a local cue by uid. Mode reads
 * and writes go straight to the bridge through the adapter.
 */
package com.valsafen.android.internal.texttrack

import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.core.player.track.texttrack.TextTrackBridge
import com.valsafen.android.core.player.track.texttrack.TextTrackCueBridge
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl

class BridgedTextTrack(
    private val textTrackBridge: TextTrackBridge
) : TextTrackImpl(
    id = textTrackBridge.id,
    uid = textTrackBridge.uid,
    label = textTrackBridge.label,
    language = textTrackBridge.language,
    kind = textTrackBridge.kind,
    inBandMetadataTrackDispatchType = textTrackBridge.inBandMetadataTrackDispatchType,
    readyState = TextTrackReadyState.from(textTrackBridge.readyState)!!,
    type = TextTrackType.from(textTrackBridge.type),
    source = textTrackBridge.source,
    isForced = textTrackBridge.isForced,
    adapter = BridgeAdapter(textTrackBridge)),
    TextTrackBridge.EventsListener {

    init {
        // Prepopulate Cue list
        val trackCues = textTrackBridge.cues
        for (trackCue in trackCues) {
            onAddCue(trackCue!!)
        }
        // Prepopulate activeCues list for initial onEnter
        val activeCues = textTrackBridge.activeCues
        // This runs after every cue has been added, because onEnterCue looks each cue up by uid
        // and throws on a miss.
        for (cue in activeCues) {
           onEnterCue(cue!!)
        }
        // register to track bridge events
        textTrackBridge.eventsListener = this
    }

    /**
     * The bridge stores the mode as the enum constant name. getMode converts it back and throws if
     * the stored text maps to no mode.
     */
    class BridgeAdapter(private val textTrackBridge: TextTrackBridge): TextTrackImpl.Adapter {

        override fun setMode(mode: TextTrackMode) {
            textTrackBridge.mode = mode.name
        }

        override fun getMode(): TextTrackMode {
            return TextTrackMode.from(textTrackBridge.mode)!!
        }

    }

    override fun onAddCue(cueBridge: TextTrackCueBridge) {
        addCue(CueFactory.run { cueBridge.create() })
    }

    override fun onEnterCue(cueBridge: TextTrackCueBridge) {
        // Every per-cue event after add expects the uid to have been registered by onAddCue. An
        // unknown uid throws here and in the handlers below.
        val cue = getCueByUid(cueBridge.uid)!!
        enterCue(cue)
    }

    override fun onExitCue(cueBridge: TextTrackCueBridge) {
        val cue = getCueByUid(cueBridge.uid)!!
        exitCue(cue)
    }

    override fun onRemoveCue(cueBridge: TextTrackCueBridge) {
        val cue = getCueByUid(cueBridge.uid)!!
        removeCue(cue)
    }

    override fun onUpdateCue(cueBridge: TextTrackCueBridge) {
        val cue = getCueByUid(cueBridge.uid)!!
        updateCue(cue)
    }

    override fun onCueChange() {
        cueChange()
    }

    override fun onChange() {
        change()
    }

}
