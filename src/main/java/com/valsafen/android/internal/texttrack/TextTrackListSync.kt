/*
 * Keeps a text track list in step with a track list bridge. At construction it wraps every
 * existing bridge track, then subscribes and wraps each added track. Removals and list changes are
 * resolved to existing tracks by uid.
 */
package com.valsafen.android.internal.texttrack

import com.valsafen.android.api.player.track.texttrack.TextTrack
import com.valsafen.android.core.player.track.texttrack.TextTrackBridge
import com.valsafen.android.core.player.track.texttrack.TextTrackListBridge
import com.valsafen.android.internal.tracklist.TextTrackList

class TextTrackListSync(
    private val textTrackListBridge: TextTrackListBridge,
    private val textTrackList: TextTrackList
) : TextTrackListBridge.EventsListener {

    /**
     * Indices run from 0 to length minus one, so an empty bridge list adds nothing before
     * registration.
     */
    init {
        // Prepopulate
        for(i in 0 until textTrackListBridge.length) {
            val textTrackBridge = textTrackListBridge.getItem(i)
            textTrackList.addTrack(BridgedTextTrack(textTrackBridge))
        }
        // register to events
        textTrackListBridge.eventsListener = this
    }

    override fun onAddTrack(textTrackBridge: TextTrackBridge) {
        textTrackList.addTrack(BridgedTextTrack(textTrackBridge))
    }

    override fun onRemoveTrack(textTrackBridge: TextTrackBridge) {
        textTrackList.removeTrack(findTrack(textTrackBridge.uid))
    }

    override fun onTrackListChange(textTrackBridge: TextTrackBridge) {
        textTrackList.trackListChange(findTrack(textTrackBridge.uid))
    }

    /**
     * A linear scan by uid that returns the first match, or null when no track has that uid.
     */
    fun findTrack(uid:Int): TextTrack? {
        for (track in textTrackList) {
            if (track.uid == uid) {
                return track
            }
        }
        return null
    }

}
