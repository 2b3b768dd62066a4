/*
 * Abstract bridge between one Media3 track group and a quality-bearing media track. Subclasses
 * supply the track and applySelection, which pushes the enabled flag and target qualities to the
 * player. Calls to setEnabled, setTargetQuality and setTargetQualities all end in applySelection.
 * Assigning a new trackGroup re-reads the enabled flag from the group's selection state.
 * updateActiveQuality maps the format now playing back to one of the track's qualities and reports
 * it.
 */
package com.valsafen.android.internal.texttrack2

import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks

import com.valsafen.android.api.player.track.mediatrack.quality.Quality
import com.valsafen.android.internal.datasource.Media3Player
import com.valsafen.android.internal.player.track.mediatrack.MediaTrackImpl

internal abstract class QualityTrackAdapter<Q : Quality>(
    val player: Media3Player,
    trackGroup: Tracks.Group
) : MediaTrackImpl.Adapter<Q> {

    var trackGroup: Tracks.Group = trackGroup
        set(value) {
            field = value
            updateEnabledState()
        }
    /**
     * Taken from the group passed at construction; assigning trackGroup later does not change it.
     */
    val mediaTrackGroup: TrackGroup = trackGroup.mediaTrackGroup

    var isAvailable: Boolean = true
        set(value) {
            // Dropping the remembered format makes the next updateActiveQuality report a quality
            // even if it equals the current one.
            if (!value) {
                lastActiveFormat = null
            }
            field = value
        }

    private var enabled = false
    override fun isEnabled(): Boolean {
        return enabled
    }

    override fun setEnabled(value: Boolean) {
        enabled = value
        applySelection()
    }

    private var lastActiveFormat: Format? = null
    fun updateActiveQuality(format: Format) {
        // Falls back to a quality whose id ends with the format id and whose name equals the format label.
        val activeQuality = track.qualities.firstOrNull { it.id == format.id }
            ?: track.qualities.firstOrNull {
                it.id.endsWith(":${format.id}") && it.name == format.label
            } ?: return
        // Reports when the quality changed, or when nothing has been reported since construction
        // or since the adapter was marked unavailable.
        if (activeQuality != track.activeQuality || lastActiveFormat == null) {
            track.activeQualityChanged(activeQuality)
            lastActiveFormat = format
        }
    }

    override fun setTargetQuality(quality: Q) {
        applySelection()
    }

    override fun setTargetQualities(quality: List<Q>) {
        applySelection()
    }

    fun getTargetQualityIndices(): List<Int> {
        return if (!isEnabled) {
            emptyList()
        } else {
            val qualities = track.targetQualities
            // With no targets, every index in the group is returned, so a group of length 3 gives
            // [0, 1, 2] and the player may pick among them all.
            if (qualities.length() == 0) {
                (0 until trackGroup.length).toList()
            } else {
                qualities.map { indexOfQuality(it) }
            }
        }
    }

    fun indexOfQuality(quality: Q): Int {
        return track.qualities.indexOf(quality)
    }

    abstract val track: MediaTrackImpl<Q>
    abstract fun applySelection()

    open fun updateEnabledState() {
        val isEnabledSnapshot = enabled
        enabled = trackGroup.isSelected
        // Acts only on a false-to-true change, and re-applies only when targets are already
        // waiting.
        if (!isEnabledSnapshot && isEnabled) {
            if (track.targetQualities.length() > 0) {
                applySelection()
            }
        }
    }

    fun matchesOverride(selectionOverride: TrackSelectionOverride?): Boolean {
        // True when the override names this group, or when there is no override and this group is
        // selected.
        return selectionOverride?.mediaTrackGroup == mediaTrackGroup || (selectionOverride == null && trackGroup.isSelected)
    }


}
