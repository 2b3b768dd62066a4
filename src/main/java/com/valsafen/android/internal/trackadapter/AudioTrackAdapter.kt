/*
 * Wraps one MediaPlayer audio track as an AudioTrackImpl whose adapter is this object, so enable
 * queries and selection go to the MediaPlayerProxy by the track's uid. The quality setters have
 * empty bodies, and setEnabled(false) does nothing.
 */
package com.valsafen.android.internal.trackadapter

import android.media.MediaPlayer
import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality
import com.valsafen.android.internal.player.progressive.mediatrack.MediaPlayerProxy
import com.valsafen.android.internal.player.track.mediatrack.AudioTrackImpl
import com.valsafen.android.internal.player.track.mediatrack.MediaTrackImpl

class AudioTrackAdapter(
    private val mediaPlayer: MediaPlayerProxy,
    index: Int,
    trackInfo: MediaPlayer.TrackInfo
) : MediaTrackImpl.Adapter<AudioQuality> {
    /**
     * The track counts as enabled only when the proxy's selected audio track equals this track's
     * uid.
     */
    override fun isEnabled(): Boolean = audioTrack.uid == mediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)

    override fun setEnabled(enabled: Boolean) {
        if (enabled) {
            mediaPlayer.selectTrack(audioTrack.uid)
        }
    }

    override fun setTargetQualities(qualities: List<AudioQuality?>?) {
    }

    override fun setTargetQuality(quality: AudioQuality?) {
    }

    /**
     * This is built during construction and receives this as its adapter. It takes the shared
     * AudioTrackIdCounter value before incrementing, so each adapter gets the next id, and
     * trackInfo.language fills two arguments.
     */
    private val audioTrack = AudioTrackImpl(
        AudioTrackIdCounter.trackId++.toString(),
        index,
        trackInfo.language,
        trackInfo.language,
        "",
        adapter = this
    )

    fun getAudioTrack() = audioTrack
}
