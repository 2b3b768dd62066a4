/*
 * Specializes the shared media-track logic for video by turning the three change hooks of
 * MediaTrackImpl into video track events, each stamped with the current time and passed straight
 * to dispatchEventSync.
 */
package com.valsafen.android.internal.player.track.mediatrack

import com.valsafen.android.api.event.track.mediatrack.video.VideoTrackEventTypes
import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality
import com.valsafen.android.internal.quality2.QualityListImpl
import com.valsafen.android.internal.videotrackevent.VideoActiveQualityChangedEvent
import com.valsafen.android.internal.videotrackevent.VideoTargetQualityChangedEvent
import com.valsafen.android.internal.videotrackevent.VideoTrackChangedEvent
import java.util.Date

internal class VideoTrackImpl(
    id: String?,
    uid: Int,
    label: String?,
    language: String?,
    kind: String?,
    qualities: List<VideoQuality> = listOf(),
    targetQualities: List<VideoQuality> = listOf(),
    activeQuality: VideoQuality? = null,
    adapter: MediaTrackImpl.Adapter<VideoQuality>,
) : MediaTrackImpl<VideoQuality>(
    id, uid, label, language, kind, qualities, targetQualities, activeQuality, adapter
) {
    /**
     * The event carries the target quality list it is handed, under the video target-quality event
     * type.
     */
    override fun targetQualityChanged(qualities: QualityListImpl<VideoQuality>) {
        val event = VideoTargetQualityChangedEvent(
            VideoTrackEventTypes.TARGETQUALITYCHANGEDEVENT,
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
        val event = VideoTrackChangedEvent(Date(), this)
        dispatchEventSync(event)
    }

    /**
     * The active quality is stored before dispatch, so listeners calling getActiveQuality during
     * the event see the new value; null is stored and reported as is.
     */
    override fun activeQualityChanged(activeQuality: VideoQuality?) {
        setActiveQuality(activeQuality)
        val event = VideoActiveQualityChangedEvent(
            VideoTrackEventTypes.ACTIVEQUALITYCHANGEDEVENT,
            Date(),
            activeQuality
        )
        dispatchEventSync(event)
    }
}
