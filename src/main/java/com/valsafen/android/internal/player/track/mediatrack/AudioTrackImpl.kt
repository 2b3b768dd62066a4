/*
 * Specializes the shared media-track logic for audio by turning the three change hooks of
 * MediaTrackImpl into audio track events, each stamped with the current time and passed straight
 * to dispatchEventSync.
 */
package com.valsafen.android.internal.player.track.mediatrack

import com.valsafen.android.api.event.track.mediatrack.audio.AudioTrackEventTypes
import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality
import com.valsafen.android.internal.audiotrackevent.AudioActiveQualityChangedEvent
import com.valsafen.android.internal.audiotrackevent.AudioTargetQualityChangedEvent
import com.valsafen.android.internal.audiotrackevent.AudioTrackChangedEvent
import com.valsafen.android.internal.quality2.QualityListImpl
import java.util.Date

internal class AudioTrackImpl(
    id: String?,
    uid: Int,
    label: String?,
    language: String?,
    kind: String?,
    qualities: List<AudioQuality> = listOf(),
    targetQualities: List<AudioQuality> = listOf(),
    activeQuality: AudioQuality? = null,
    adapter: MediaTrackImpl.Adapter<AudioQuality>,
) : MediaTrackImpl<AudioQuality>(
    id, uid, label, language, kind, qualities, targetQualities, activeQuality, adapter
) {
    /**
     * The event carries the target quality list it is handed, under the audio target-quality event
     * type.
     */
    override fun targetQualityChanged(qualities: QualityListImpl<AudioQuality>) {
        val event = AudioTargetQualityChangedEvent(
            AudioTrackEventTypes.TARGETQUALITYCHANGEDEVENT,
            Date(),
            qualities
        )
        dispatchEventSync(event)
    }

    /**
     * MediaTrackImpl.setEnabled calls this only when the adapter's enabled state actually flipped;
     * the event carries this track itself.
     */
    override fun trackChanged() {
        val event = AudioTrackChangedEvent(Date(), this)
        dispatchEventSync(event)
    }

    /**
     * The stored active quality is updated before dispatch, so listeners calling getActiveQuality
     * during the event see the new value; null is stored and reported as is.
     */
    override fun activeQualityChanged(activeQuality: AudioQuality?) {
        setActiveQuality(activeQuality)
        val event = AudioActiveQualityChangedEvent(
            AudioTrackEventTypes.ACTIVEQUALITYCHANGEDEVENT,
            Date(),
            activeQuality
        )
        dispatchEventSync(event)
    }
}
