/*
 * Turns ID3 frames into cues that start open-ended, then closes earlier cues at the next cue's
 * start so that cues sharing a start time end together. Frames that toTheo maps to null are
 * dropped. insertCue runs before the new cue is added and treats the existing cue list as ordered
 * by start time: it caps the new cue at the following start and ends the group of equal-start cues
 * just before it at the new start.
 */
package com.valsafen.android.internal.texttrack2

import androidx.media3.common.Tracks
import androidx.media3.extractor.metadata.id3.Id3Frame
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.internal.id3.toTheo
import com.valsafen.android.internal.cue.AbstractTextCue
import com.valsafen.android.internal.cue.ID3CueImpl
import com.valsafen.android.internal.datasource.Media3Player
import com.valsafen.android.internal.ids.IdGenerator
import kotlin.time.Duration
import kotlin.time.DurationUnit

class Id3TextTrackAdapter(
  player: Media3Player,
  trackGroup: Tracks.Group
) : BaseTextTrackAdapter<Id3Frame>(
  player,
  trackGroup,
  TextTrackType.ID3,
) {
  override fun onMetadata(entry: Id3Frame, startTime: Duration) {
    val startTimeSeconds = startTime.toDouble(DurationUnit.SECONDS)
    val frame = entry.toTheo() ?: return
    val cue = ID3CueImpl(
      "",
      IdGenerator.nextCueUid(),
      startTimeSeconds,
      Double.POSITIVE_INFINITY,
      frame,
    )
    insertCue(cue)
    track.addCue(cue)

    if (track.readyState < TextTrackReadyState.LOADED) {
      track.readyState = TextTrackReadyState.LOADED;
    }
  }

  fun setEndTimesFrom(cues: List<AbstractTextCue>, divider: Int, endTimeSeconds: Double) {
    // Walks backwards from divider while cues share its start time; with starts 1, 3, 3, divider 2
    // and end 5, both cues at 3 end at 5 and the first is untouched.
    val cueStartTime = cues[divider].startTime
    var i = divider
    while (i > -1) {
      val cue = cues[i]
      if (cue.startTime != cueStartTime) {
        break
      }
      cue.endTime = endTimeSeconds
      --i
    }
  }

  fun insertCue(cue: AbstractTextCue) {
    val cueList = track.cues
    val cueArray = cueList.asList()

    if (cueArray.isEmpty()) {
      return // No other cues to adjust
    }
    val lastArrayCue = cueList.last()
    // Check last cue for quick early exit before searching the list.
    if (lastArrayCue.startTime < cue.startTime) {
      setEndTimesFrom(cueArray, cueArray.lastIndex, cue.startTime)
      return
    }
    val firstArrayCue = cueArray.first()
    // If cue is before the first cue in the list, just set the endTime.
    if (firstArrayCue.startTime > cue.startTime) {
      cue.endTime = firstArrayCue.startTime
      return
    }
    // Only check for the duplicate after the quick exits above.
    val searchIndex = cueList.findCueIndex(cue)
    // Early exit if this startTime is already found
    if (searchIndex >= 0) {
      return
    }
    // A missing cue yields -(insertion point) - 1, so a result of -3 means insertion at 2 with the
    // preceding cue at index 1.
    val insertionIndex = -(searchIndex + 1)
    val divider = insertionIndex - 1
    val cueAbove = cueArray.getOrNull(insertionIndex)
    if (cueAbove != null) {
      cue.endTime = cueAbove.startTime
    }
    val cueBelow = cueArray.getOrNull(divider)
    if (cueBelow != null && cueBelow.startTime < cue.startTime) {
      setEndTimesFrom(cueArray, divider, cue.startTime)
    }
  }
}
