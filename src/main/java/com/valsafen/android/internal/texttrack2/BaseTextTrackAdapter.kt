/*
 * Presents one or more Media3 metadata track groups as a single TextTrackImpl, with subclasses
 * turning each metadata entry into cues through onMetadata. The track's id, label and language
 * come from the first format of the first group. A later group whose media track group equals a
 * stored one replaces it; otherwise it is appended. The mode follows the player's selection,
 * HIDDEN while any stored group is selected and otherwise DISABLED, and setting the mode
 * explicitly sends overrides that select all formats or none for every stored group.
 */
package com.valsafen.android.internal.texttrack2

import androidx.media3.common.Metadata
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import com.valsafen.android.api.player.track.texttrack.TextTrackKind
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.internal.datasource.Media3Player
import com.valsafen.android.internal.ids.IdGenerator
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl
import kotlin.time.Duration

abstract class BaseTextTrackAdapter<TMetadata : Metadata.Entry>(
  private val player: Media3Player,
  trackGroup: Tracks.Group,
  private val trackType: TextTrackType,
) : TextTrackImpl.Adapter {
  val track: TextTrackImpl

  private var trackGroups = mutableListOf(trackGroup)
  val mediaTrackGroup: TrackGroup = trackGroup.mediaTrackGroup

  init {
    // Use the first format in the group to create a representative track.
    val format = mediaTrackGroup.getFormat(0)

    // Create a representative track
    track = TextTrackImpl(
      format.id,
      IdGenerator.nextTrackUid(),
      format.label,
      format.language,
      TextTrackKind.METADATA.type,
      "",
      TextTrackReadyState.NONE,
      trackType,
      null,
      false,
      this,
    )
  }

  private var _mode: TextTrackMode = TextTrackMode.DISABLED

  /**
   * Kotlin runs initializers in declaration order, so this block must follow _mode and track; it
   * sets HIDDEN at once if the initial group is already selected.
   */
  init {
    updateMode()
  }

  override var mode: TextTrackMode
    get() = _mode
    set(mode) {
      // An unchanged mode returns early, so no overrides are sent and no change is signalled.
      if (_mode == mode) {
        return
      }
      _mode = mode
      applyTrackSelections()
      track.change()
    }

  abstract fun onMetadata(entry: TMetadata, startTime: Duration)

  fun updateTrackGroup(trackGroup: Tracks.Group) {
    var foundAt = -1
    for (i in trackGroups.indices) {
      val otherGroup = trackGroups[i]
      // Groups are matched by their media track group, so an updated Tracks.Group with new
      // selection flags replaces the stale entry instead of duplicating it.
      if (otherGroup.mediaTrackGroup == trackGroup.mediaTrackGroup) {
        foundAt = i
        break
      }
    }
    if (foundAt < 0) {
      trackGroups.add(trackGroup)
    } else {
      trackGroups[foundAt] = trackGroup
    }
    updateMode()
  }

  fun updateMode() {
    val oldMode = _mode
    val isSelected = trackGroups.any(Tracks.Group::isSelected)
    if (isSelected) {
      // For metadata tracks always hidden if enabled so we don't set showing mode.
      _mode = TextTrackMode.HIDDEN
    } else if (oldMode != TextTrackMode.DISABLED) {
      _mode = TextTrackMode.DISABLED
    }

    if (_mode != oldMode) {
      track.change()
    }
  }

  fun applyTrackSelections() {
    val overrides: List<TrackSelectionOverride> =
      trackGroups.map { group ->
        val selected = if (_mode == TextTrackMode.DISABLED) {
          emptyList()
        } else {
          // For a group of length 3 this selects indices 0, 1 and 2; DISABLED gives an empty list,
          // which deselects the group.
          val indices = 0..(group.mediaTrackGroup.length - 1)
          indices.toList()
        }
        TrackSelectionOverride(
          group.mediaTrackGroup,
          selected
        )
      }
    player.updateMetadataTrackSelections(overrides)
  }
}
