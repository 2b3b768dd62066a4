/*
 * Exposes a Media3 audio track group as one AudioTrackImpl with one AudioQuality per format in the
 * group. The track's id, label, language and main or alternative role come from format 0, and the
 * qualities are refreshed by index from the formats whenever the enabled state is updated.
 * applySelection pushes the choice into the player: enabling sets an override on this group for
 * the target quality indices, and disabling clears the override only when the player's current
 * override is this group's.
 */
package com.valsafen.android.internal.texttrack2

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality
import com.valsafen.android.internal.datasource.Media3Player
import com.valsafen.android.internal.datasource.formats
import com.valsafen.android.internal.ids.IdGenerator
import com.valsafen.android.internal.player.track.mediatrack.AudioTrackImpl
import com.valsafen.android.internal.quality.AudioQualityImpl

internal class AudioTrackAdapter(
  player: Media3Player,
  trackGroup: Tracks.Group
) : QualityTrackAdapter<AudioQuality>(player, trackGroup) {
  private val track: AudioTrackImpl

  init {
    // Use main format for the track itself:
    val format = mediaTrackGroup.getFormat(0)
    val roleFlags = format.roleFlags
    val role = when {
      // The role is main only when the ROLE_FLAG_MAIN bit is set, even alongside other flags; a
      // format with no role flags gives alternative.
      roleFlags and C.ROLE_FLAG_MAIN != 0 -> "main"
      else -> "alternative"
    }

    // Create an audio quality object for each format
    val qualities = mediaTrackGroup.formats.map { f ->
      AudioQualityImpl(
        f.id ?: "",
        QualityIdGenerator.nextQualityId(),
        f.label,
        f.bitrate.toLong(),
        f.codecs,
        f.sampleRate.toLong(),
        f.sampleRate.toLong(),
      )
    }

    track = AudioTrackImpl(
      format.id,
      IdGenerator.nextTrackUid(),
      format.label,
      format.language,
      role,
      qualities,
      null,
      null,
      this
    )
  }

  override fun getTrack() = track

  override fun updateEnabledState() {
    super.updateEnabledState()
    // Quality i matches format i because init built the list in format order; a format without an
    // id keeps the quality's existing id.
    for ((qualityIdx, quality) in track.qualities.withIndex()) {
      val format = mediaTrackGroup.getFormat(qualityIdx)
      val qualityImpl = quality as AudioQualityImpl
      val id = format.id ?: qualityImpl.id
      val label = format.label
      val bitrate = format.bitrate.toLong()
      val codec = format.codecs
      val targetWidth = format.sampleRate.toLong()
      val targetHeight = format.sampleRate.toLong()
      qualityImpl.update(id, label, bitrate, codec, targetWidth, targetHeight)
    }
  }

  override fun applySelection() {
    if (isEnabled) {
      player.mutation {
        player.audioEnabled = true
        player.audioSelectionOverride = TrackSelectionOverride(
          mediaTrackGroup,
          targetQualityIndices,
        )
      }
    } else if (matchesOverride(player.audioSelectionOverride)) {
      // Checking matchesOverride first keeps a disabled adapter from clearing an override that
      // another audio group has set.
      player.mutation {
        player.audioEnabled = false
        player.audioSelectionOverride = null
      }
    }
  }
}
