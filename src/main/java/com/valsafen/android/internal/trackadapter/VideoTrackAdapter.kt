/*
 * Wraps one MediaPlayer video track as a VideoTrackImpl whose adapter is this object, so enable
 * queries and selection go to the MediaPlayerProxy by the track's uid. The quality setters have
 * empty bodies, and setEnabled(false) does nothing.
 */
package com.valsafen.android.internal.trackadapter

import android.media.MediaPlayer
import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality
import com.valsafen.android.internal.player.progressive.mediatrack.MediaPlayerProxy
import com.valsafen.android.internal.player.track.mediatrack.MediaTrackImpl
import com.valsafen.android.internal.player.track.mediatrack.VideoTrackImpl

class VideoTrackAdapter(
    private val mediaPlayer: MediaPlayerProxy,
    index: Int,
    trackInfo: MediaPlayer.TrackInfo
) : MediaTrackImpl.Adapter<VideoQuality> {
    /**
     * The track counts as enabled only when the proxy's selected video track equals this track's
     * uid.
     */
    override fun isEnabled(): Boolean = videoTrack.uid == mediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO)

    override fun setEnabled(enabled: Boolean) {
        if (enabled) {
            mediaPlayer.selectTrack(videoTrack.uid)
        }
    }

    override fun setTargetQualities(qualities: List<VideoQuality?>?) {
    }

    override fun setTargetQuality(quality: VideoQuality?) {
    }

    /**
     * This is built during construction and receives this as its adapter. It takes the shared
     * VideoTrackIdCounter value before incrementing, so each adapter gets the next id, and
     * trackInfo.language fills two arguments.
     */
    private val videoTrack = VideoTrackImpl(
        VideoTrackIdCounter.trackId++.toString(),
        index,
        trackInfo.language,
        trackInfo.language,
        "",
        adapter = this
    )

    fun getVideoTrack() = videoTrack
}
