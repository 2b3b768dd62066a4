/*
 * Cue wrapping one ID3 frame, whose JSON content holds the id, the construction times and the
 * frame serialized by ValsaFenSerializer and parsed into a nested JSONObject. Equality therefore
 * depends on the frame's serialized form.
 */
package com.valsafen.android.internal.cue

import com.valsafen.android.api.player.track.texttrack.id3.ID3Cue
import com.valsafen.android.api.player.track.texttrack.id3.ID3Frame
import com.valsafen.android.internal.uid.IdGenerator
import com.valsafen.android.internal.util.gson.ValsaFenSerializer

import org.json.JSONObject

internal class ID3CueImpl(
    id: String,
    uid: Long = IdGenerator.nextCueUid(),
    startTime: Double,
    endTime: Double,
    override val frame: ID3Frame
) : AbstractTextCue(
    id,
    uid,
    startTime,
    endTime,
    JSONObject(
        mapOf(
            "id" to id,
            "startTime" to startTime,
            "endTime" to endTime,
            "content" to JSONObject(
                ValsaFenSerializer.toJson(frame)
            )
        )
    )
), ID3Cue
