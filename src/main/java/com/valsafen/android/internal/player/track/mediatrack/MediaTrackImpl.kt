/*
 * Holds the quality state shared by audio and video tracks: the full quality list, the target
 * qualities chosen from it, and the active quality, while the enabled flag lives in the Adapter.
 * The target setters validate against the known qualities, update the local list, then forward the
 * result to the adapter. setEnabled raises trackChanged only when the adapter's state really
 * changes. Subclasses supply the three hooks that turn state changes into events.
 */
package com.valsafen.android.internal.player.track.mediatrack

import com.valsafen.android.api.player.track.mediatrack.MediaTrack
import com.valsafen.android.api.player.track.mediatrack.quality.Quality
import com.valsafen.android.api.player.track.mediatrack.quality.QualityList
import com.valsafen.android.internal.quality2.QualityListImpl
import com.valsafen.android.internal.track.InternalTrack

/**
 * Abstract class containing the common logic and properties for video and audio tracks.
 */
internal abstract class MediaTrackImpl<Q : Quality> internal constructor(
    id: String?,
    uid: Int,
    label: String?,
    language: String?,
    kind: String?,
    qualities: List<Q>,
    targetQualities: List<Q>,
    activeQuality: Q?,
    private val adapter: Adapter<Q>,
) : InternalTrack(id, uid, label, language, kind), MediaTrack {
    /**
     * Adapter to the underlying track that holds the enabled state and receives the target qualities.
     */
    interface Adapter<Q : Quality> {
        /**
         * Read back after each write in setEnabled, so the adapter's own value decides whether a
         * change happened.
         */
        var isEnabled: Boolean
        fun setTargetQualities(targetQualities: List<Q>?)
        fun setTargetQuality(quality: Q?)
    }

    private var activeQuality: Q? = activeQuality
    private val qualities: QualityListImpl<Q> = QualityListImpl(qualities)
    private val _targetQualities = QualityListImpl(targetQualities)

    override fun getActiveQuality(): Q? = activeQuality
    override fun getQualities(): QualityList<Q> = qualities
    override fun getTargetQualities(): QualityList<Q> = _targetQualities
    /**
     * The first target counts as the single target quality; null when no targets are set.
     */
    override fun getTargetQuality(): Q? = _targetQualities.asList().firstOrNull()
    override fun isEnabled(): Boolean = adapter.isEnabled

    override fun setEnabled(enabled: Boolean) {
        val wasEnabled = isEnabled()
        adapter.isEnabled = enabled
        // Comparing with the value read back from the adapter, not the requested one, means a
        // repeated or refused write raises no trackChanged.
        if (wasEnabled != isEnabled()) {
            trackChanged()
        }
    }

    fun setActiveQuality(quality: Q?) {
        activeQuality = quality
    }

    fun setQualities(qualities: List<Q>) {
        this.qualities.replace(qualities)
    }

    @Suppress("UNCHECKED_CAST")
    override fun setTargetQuality(quality: Quality?) {
        if (quality == null) {
            _targetQualities.clear()
        } else {
            // A quality outside the known list throws IllegalArgumentException before any state or
            // the adapter is touched.
            require(qualities.contains(quality as Q)) { "Invalid quality" }
            _targetQualities.replace(listOf(quality))
        }
        // For null this forwards null, matching the cleared local target list.
        adapter.setTargetQuality(quality as Q?)
    }

    @Suppress("UNCHECKED_CAST")
    override fun setTargetQualities(qualities: List<Quality>?) {
        if (qualities == null) {
            _targetQualities.clear()
            adapter.setTargetQualities(null)
        } else {
            // An empty list passes validation, so targets become empty and the adapter receives an
            // empty list rather than null.
            if (qualities.isNotEmpty()) {
                for (q in qualities) {
                    require(this.qualities.contains(q as Q)) { "Invalid quality" }
                }
            }
            // Every element is checked before replacing, so one invalid entry leaves the previous
            // targets unchanged.
            _targetQualities.replace(qualities as List<Q>)
            adapter.setTargetQualities(_targetQualities.asList())
        }
    }

    abstract fun trackChanged()

    abstract fun activeQualityChanged(activeQuality: Q?)

    abstract fun targetQualityChanged(targetQualities: QualityListImpl<Q>)
}
