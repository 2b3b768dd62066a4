/*
 * Turns each EventMessage from a metadata group into a cue on the shared text track that spans its
 * start time plus the message duration, copying the message fields into a JSON content object. The
 * first cue raises the track's ready state to LOADED.
 */
package com.valsafen.android.internal.texttrack2

import androidx.media3.common.Tracks
import androidx.media3.extractor.metadata.emsg.EventMessage
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.internal.cue.AbstractTextCue
import com.valsafen.android.internal.datasource.Media3Player
import com.valsafen.android.internal.ids.IdGenerator
import org.json.JSONArray
import org.json.JSONObject
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit

class EmsgTextTrackAdapter(
  player: Media3Player,
  trackGroup: Tracks.Group
) : BaseTextTrackAdapter<EventMessage>(
  player,
  trackGroup,
  TextTrackType.EMSG,
) {
  override fun onMetadata(entry: EventMessage, startTime: Duration) {
    // For example, a start of 10 s with durationMs 2500 gives an end of 12.5 s; both times are
    // stored in seconds.
    val endTime = startTime + entry.durationMs.milliseconds
    track.addCue(
      AbstractTextCue(
        "",
        IdGenerator.nextCueUid(),
        startTime.toDouble(DurationUnit.SECONDS),
        endTime.toDouble(DurationUnit.SECONDS),
        JSONObject(mapOf(
          "id" to "",
          "startTime" to startTime.toDouble(DurationUnit.SECONDS),
          "endTime" to endTime.toDouble(DurationUnit.SECONDS),
          "schemeIDURI" to entry.schemeIdUri,
          "value" to entry.value,
          "emsgID" to entry.id,
          "content" to JSONArray(entry.messageData),
        ))
      )
    )
    // readyState only moves up to LOADED here and never drops back from a higher state.
    if (track.readyState < TextTrackReadyState.LOADED) {
      track.readyState = TextTrackReadyState.LOADED;
    }
  }
}
