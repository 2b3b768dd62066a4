/*
 * Connects one Media3 text track group to the player's TextTrackImpl. The constructor reads the
 * group's first format to work out kind, type and label, creates the track with itself as adapter,
 * and listens for cue removals. Decoded cues arrive through onCues, which closes open-ended cues
 * and then merges or adds each cue through addCue and findCue. setMode pushes mode changes to the
 * player as a text selection override, and assigning trackGroup pulls the player's selection back
 * into currentMode.
 */
package com.valsafen.android.internal.texttrack2

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.extractor.text.CuesWithTiming
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.track.texttrack.RemoveCueEvent
import com.valsafen.android.api.event.track.texttrack.TextTrackEventTypes
import com.valsafen.android.api.player.track.texttrack.TextTrackKind
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.TextTrackMode.DISABLED
import com.valsafen.android.api.player.track.texttrack.TextTrackMode.SHOWING
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.internal.caption.CaptionCue
import com.valsafen.android.internal.cue.AbstractTextCue
import com.valsafen.android.internal.cue.TextCueImpl
import com.valsafen.android.internal.datasource.Media3Player
import com.valsafen.android.internal.datasource.entries
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl
import com.valsafen.android.internal.h.MutationTracker
import com.valsafen.android.internal.uid.IdGenerator
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class MediaTextTrack(private val player: Media3Player, trackGroup: Tracks.Group) :
  TextTrackImpl.Adapter {
  private var currentMode = TextTrackMode.DISABLED
  private val unfinishedCues = HashSet<AbstractTextCue>()
  /**
   * Removals reported during finishUnfinishedCues are held here, because removing from
   * unfinishedCues while its removeAll is iterating would break that iteration.
   */
  private val unfinishedCuesToRemove = LinkedHashSet<AbstractTextCue>()
  private var isUpdatingUnfinishedCues = false
  /**
   * Assigning a new group recomputes currentMode from its selection state, but mediaTrackGroup
   * stays the group that was given to the constructor.
   */
  var trackGroup: Tracks.Group = trackGroup
    set(value) {
    field = value
    updateMode()
  }

  val mediaTrackGroup = trackGroup.mediaTrackGroup

  val track: TextTrackImpl

  init {
    val format = mediaTrackGroup.getFormat(0)
    val trackMetadata =
      format.metadata?.entries?.filterIsInstance<TextTrackMetadata>()?.firstOrNull()
    // Kind from attached TextTrackMetadata wins; otherwise the role flags are checked in this
    // order, so a format flagged as both subtitle and caption becomes SUBTITLES.
    val kind = trackMetadata?.kind
      ?: when {
        format.roleFlags and C.ROLE_FLAG_SUBTITLE != 0 -> TextTrackKind.SUBTITLES
        format.roleFlags and C.ROLE_FLAG_CAPTION != 0 -> TextTrackKind.CAPTIONS
        format.roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO != 0 -> TextTrackKind.DESCRIPTIONS
        format.roleFlags and C.ROLE_FLAG_TRICK_PLAY != 0 -> TextTrackKind.METADATA
        format.roleFlags and C.ROLE_FLAG_SUPPLEMENTARY != 0 -> TextTrackKind.METADATA
        MimeTypes.isText(format.sampleMimeType) -> TextTrackKind.SUBTITLES
        else -> TextTrackKind.METADATA
      }

    // The sample MIME type and each space-separated codecs entry are matched against these cases;
    // for example, sampleMimeType text/vtt gives WEBVTT.
    val codecs = listOf(format.sampleMimeType) + (format.codecs?.split(' ') ?: listOf())
    val type = when {
      "text/vtt" in codecs ||
      "application/x-mp4-vtt" in codecs -> TextTrackType.WEBVTT
      "application/x-subrip" in codecs -> TextTrackType.SRT
      "application/cea-608" in codecs ||
      "application/cea-708" in codecs ||
      "application/x-mp4-cea-608" in codecs -> TextTrackType.CEA608
      "application/ttml+xml" in codecs -> TextTrackType.TTML
      format.sampleMimeType == MimeTypes.APPLICATION_MEDIA3_CUES -> TextTrackType.WEBVTT
      else -> TextTrackType.NONE
    }

    val label = format.label
      ?: format.language
      ?: when (type) {
        // Accessibility channel 2 gives CC2, and an unset channel falls back to CC1.
        TextTrackType.CEA608 -> "CC${format.accessibilityChannel.takeIf { it != Format.NO_VALUE } ?: 1}"
        else -> null
      }

    val id = format.id

    track = TextTrackImpl(
      id,
      IdGenerator.nextTrackUid(),
      label,
      format.language,
      kind.type,
      "",
      TextTrackReadyState.NONE,
      type,
      trackMetadata?.source?.toString(),
      format.selectionFlags and C.SELECTION_FLAG_FORCED != 0,
      this,
    )
    track.addEventListener(TextTrackEventTypes.REMOVECUE,
      EventListener { event -> onRemoveCue(event as RemoveCueEvent) })
    currentMode = DISABLED
    // If the group is already selected, the mode switches to SHOWING and track.change() fires.
    updateMode()
  }

  fun onCues(cuesWithTiming: CuesWithTiming, startPosition: Duration) {
    // For startPosition 10 s and durationUs 2000000 the end is 12 s. An unset duration makes the
    // end infinite, so addCue records the cue as unfinished.
    val endPosition =
      if (cuesWithTiming.durationUs != C.TIME_UNSET) startPosition + cuesWithTiming.durationUs.toDuration(DurationUnit.MICROSECONDS)
      else Duration.INFINITE
    // Open-ended cues from earlier batches end where this batch starts, before the new cues are
    // added.
    finishUnfinishedCues(startPosition.toDouble(DurationUnit.SECONDS))
    for (cue in cuesWithTiming.cues) {
      addCue(startPosition.toDouble(DurationUnit.SECONDS),
        endPosition.toDouble(DurationUnit.SECONDS),
        cue.toCaptionCue())
    }
    if (track.readyState < TextTrackReadyState.LOADED) {
      track.setReadyState(TextTrackReadyState.LOADED)
    }
  }

  override fun setMode(mode: TextTrackMode) {
    // Setting the same mode again neither touches the player selection nor fires a change.
    if (currentMode == mode) return
    currentMode = mode
    applySelection()
    track.change()
  }

  override fun getMode(): TextTrackMode {
    return currentMode
  }

  fun getFormat(): Format {
    return mediaTrackGroup.getFormat(0)
  }

  private fun updateMode() {
    val prevMode = currentMode
    // A selected group forces SHOWING, while an unselected group only demotes SHOWING, so other
    // non-DISABLED modes are kept.
    if (trackGroup.isSelected) {
      currentMode = SHOWING
    } else if (currentMode == SHOWING) {
      currentMode = DISABLED
    }
    if (currentMode != prevMode) {
      track.change()
    }
  }

  fun addCue(startTime: Double, endTime: Double, cue: CaptionCue) {
    // Cues with neither text nor bitmap are dropped, and null text counts as empty.
    if (cue.text?.isEmpty() != false && cue.bitmap == null) {
      return
    }
    val foundCue = findCue(startTime, endTime, cue)
    // A matching cue that overlaps is widened instead of duplicated: an existing 1.0–3.0 cue and a
    // new 2.5–4.0 cue become one cue spanning 1.0–4.0.
    val addedCue = if (foundCue != null) {
      foundCue.apply {
        update(
          foundCue.startTime.coerceAtMost(startTime),
          foundCue.endTime.coerceAtLeast(endTime)
        )
      }
    } else {
      TextCueImpl("", IdGenerator.nextCueUid(), startTime, endTime, cue).also {
        track.addCue(it)
      }
    }
    if (addedCue.endTime == Double.POSITIVE_INFINITY) {
      unfinishedCues.add(addedCue)
    }
  }

  fun findCue(startTime: Double, endTime: Double, cue: CaptionCue): AbstractTextCue? {
    for (trackCue in track.cues.asList()) {
      val textCue = trackCue as? TextCueImpl ?: continue
      // The loop stops at the first cue starting after endTime, which treats track.cues as ordered
      // by start time. A match needs overlapping times and an equal CaptionCue.
      if (textCue.startTime > endTime) break
      if (startTime <= textCue.endTime && textCue.cue == cue) {
        return textCue
      }
    }
    return null
  }

  private fun applySelection() {
    // Any non-DISABLED mode selects this group's first track. DISABLED clears text only when this
    // group is the one selected, so it leaves another track's selection alone.
    if (currentMode != DISABLED) {
      try {
        // The counter is raised before the player writes and lowered through MutationTracker in
        // finally, which keeps it balanced even if a write throws.
        player.pendingTrackSelectionMutations++
        player.textEnabled = true
        player.textSelectionOverride = TrackSelectionOverride(mediaTrackGroup, 0)
      } finally {
        MutationTracker.adjustPendingMutations(player, -1, player)
      }
    } else if (isTrackSelected()) {
      try {
        player.pendingTrackSelectionMutations++
        player.textEnabled = false
        player.textSelectionOverride = null
      } finally {
        MutationTracker.adjustPendingMutations(player, -1, player)
      }
    }
  }

  fun isTrackSelected(): Boolean {
    // An active override decides by comparing its group with mediaTrackGroup; without an override,
    // Media3's selection state of trackGroup is used.
    return player.textSelectionOverride?.let { it.mediaTrackGroup == mediaTrackGroup } ?: trackGroup.isSelected
  }

  fun onRemoveCue(event: RemoveCueEvent) {
    val cue = event.cue as AbstractTextCue
    if (isUpdatingUnfinishedCues) {
      unfinishedCuesToRemove.add(cue)
    } else {
      unfinishedCues.remove(cue)
    }
  }

  fun finishUnfinishedCues(startTimeOfNewCue: Double) {
    // Cues removed while updating are collected in unfinishedCuesToRemove and dropped afterwards
    check(!isUpdatingUnfinishedCues)
    isUpdatingUnfinishedCues = true
    // Take a cue that starts at 5.0 with an infinite end: a new start of 7.0 sets its end to 7.0
    // and drops it, while a new start of 3.0 keeps it open. Cues whose end is already finite are
    // dropped.
    unfinishedCues.removeAll { unfinishedCue ->
      if (unfinishedCue.endTime == Double.POSITIVE_INFINITY) {
        if (startTimeOfNewCue >= unfinishedCue.startTime) {
          unfinishedCue.endTime = startTimeOfNewCue
        } else {
          return@removeAll false
        }
      }
      true
    }
    unfinishedCues.removeAll(unfinishedCuesToRemove)
    unfinishedCuesToRemove.clear()
    isUpdatingUnfinishedCues = false
  }
}
