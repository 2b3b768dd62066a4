/*
 * Exposes an ID3 cue whose frame is deserialized from the nested content object on first access,
 * then cached.
 */
package com.valsafen.android.internal.texttrack

import com.valsafen.android.api.player.track.texttrack.id3.ID3Cue
import com.valsafen.android.api.player.track.texttrack.id3.ID3Frame
import com.valsafen.android.core.player.track.texttrack.TextTrackCueBridge
import com.valsafen.android.internal.util.gson.ValsaFenSerializer

class ID3CueImpl(textTrackCueBridge: TextTrackCueBridge) : BridgedCue(textTrackCueBridge), ID3Cue {

    val lazyFrame: ID3Frame by lazy {
        // Throws when content is null, which happens when the bridge content was not valid JSON.
        ValsaFenSerializer.fromJson(content!!.getJSONObject("content").toString(), ID3Frame::class.java)
    }

    override fun getFrame() = lazyFrame
}
