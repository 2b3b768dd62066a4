/*
 * Exposes a Media3 video track group as a video track with one quality per format that is not
 * trick-play. Changes to the enabled flag or the target qualities become a video selection
 * override on the player. When the group is replaced, the enabled flag and each quality's metadata
 * are refreshed in place.
 */
package com.valsafen.android.internal.texttrack2

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks

import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality
import com.valsafen.android.internal.datasource.Media3Player
import com.valsafen.android.internal.datasource.formats
import com.valsafen.android.internal.player.track.mediatrack.VideoTrackImpl
import com.valsafen.android.internal.quality.VideoQualityImpl
import com.valsafen.android.internal.uid.IdGenerator

internal class VideoTrackAdapter(
    player: Media3Player, trackGroup: Tracks.Group
) : QualityTrackAdapter<VideoQuality>(player, trackGroup) {

    override val track: VideoTrackImpl

    init {
        val formats = videoFormats
        // The first non-trick-play format names the track; a group with no such format throws
        // NoSuchElementException here.
        val activeFormat = formats.first()
        this.track = VideoTrackImpl(
            activeFormat.id, IdGenerator.nextTrackUid(), activeFormat.label, activeFormat.language,
            if (activeFormat.roleFlags and C.ROLE_FLAG_MAIN != 0) "main" else "alternative",
            formats.map { format ->
                VideoQualityImpl(
                    format.id ?: "", QualityIdGenerator.nextQualityId(), format.label, format.bitrate.toLong(),
                    format.codecs, format.width, format.height, format.frameRate.toDouble(), 0.0,
                )
            }, adapter = this,
        )
    }

    val videoFormats: List<Format>
        get() = mediaTrackGroup.formats.filter { it.roleFlags and C.ROLE_FLAG_TRICK_PLAY == 0 }

    override fun updateEnabledState() {
        super.updateEnabledState()

        val formats = videoFormats
        track.qualities.forEachIndexed { index, quality ->
            val format = formats[index]
            quality as VideoQualityImpl
            quality.update(
                format.id ?: quality.id, format.label, format.bitrate.toLong(), format.codecs,
                format.width, format.height, format.frameRate.toDouble(),
            )
        }
    }

    override fun applySelection() {
        if (isEnabled) {
            player.execTrackSelectionMutation {
                player.videoEnabled = true
                player.videoSelectionOverride = TrackSelectionOverride(mediaTrackGroup, getTargetQualityIndices())
            }
        } else {
            // When disabling, the player's override is cleared only if it belongs to this group,
            // so a selection made for another group is left alone.
            if (matchesOverride(player.videoSelectionOverride)) {
                player.execTrackSelectionMutation {
                    player.videoEnabled = false
                    player.videoSelectionOverride = null
                }
            }
        }
    }

}
