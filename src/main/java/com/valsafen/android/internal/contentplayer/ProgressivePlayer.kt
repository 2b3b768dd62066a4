/*
 * Plays one progressive source through Android's MediaPlayer and turns its callbacks into player
 * events and state. setSource first asks persistent storage for a stored path through
 * SourcePathCallback, which then calls loadSource. loadSource configures the MediaPlayer, either
 * directly or for remote MP3 through ProgressiveMediaDataSource, and starts asynchronous
 * preparation. onPrepared, onInfo, onSeekComplete, onCompletion and onError update the shared
 * flags (isPrepared, isPlaying, isSeeking, isEnded) and dispatch events, while a 200 ms Timer
 * polls the position to emit progress and playing events. Play, seek, rate, volume and scaling
 * requests made before preparation are stored and applied from onPrepared.
 */
package com.valsafen.android.internal.contentplayer

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Surface
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.hesp.HespApi
import com.valsafen.android.api.latency.LatencyManager
import com.valsafen.android.api.metrics.BufferedSegments
import com.valsafen.android.api.metrics.Metrics
import com.valsafen.android.api.player.AspectRatio
import com.valsafen.android.api.player.PreloadType
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.source.PlaybackPipeline
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.timerange.TimeRanges
import com.valsafen.android.core.jsenv.AppContextHelper
import com.valsafen.android.internal.commonutils.SourceTypeDetector
import com.valsafen.android.internal.commonutils.TagLogger
import com.valsafen.android.internal.commonutils.TimeConverter
import com.valsafen.android.internal.metrics.ReadonlyBufferedSegments
import com.valsafen.android.internal.event.DurationChangeEvent2
import com.valsafen.android.internal.event.EndedEvent2
import com.valsafen.android.internal.event.ErrorEvent
import com.valsafen.android.internal.event.PauseEvent2
import com.valsafen.android.internal.event.PlayEvent2
import com.valsafen.android.internal.event.PlayingEvent2
import com.valsafen.android.internal.event.ProgressEvent
import com.valsafen.android.internal.event.ProgressEvent2
import com.valsafen.android.internal.event.ResizeEvent
import com.valsafen.android.internal.event.SeekedEvent2
import com.valsafen.android.internal.event.SeekingEvent2
import com.valsafen.android.internal.event.SourceChangeEventImpl
import com.valsafen.android.internal.event.VolumeChangeEvent
import com.valsafen.android.internal.event.WaitingEvent2
import com.valsafen.android.internal.h.DefaultAbr
import com.valsafen.android.internal.hesp2.NoOpHespApi
import com.valsafen.android.internal.lifecycle.AppLifecycleTracker
import com.valsafen.android.internal.livelatency.LatencyManagerImpl
import com.valsafen.android.internal.network.DefaultNetwork
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.ContentPlayerFactory
import com.valsafen.android.internal.player.progressive.ProgressiveMediaDataSource
import com.valsafen.android.internal.player.progressive.mediatrack.MediaPlayerProxy
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl
import com.valsafen.android.internal.ranges.DoubleRange
import com.valsafen.android.internal.ranges.TimeRangesConverter
import com.valsafen.android.internal.sideload.MediaPlayerTextTrackAdapter
import com.valsafen.android.internal.sideload.SideloadedTextTrack
import com.valsafen.android.internal.surface.VideoSurfaceController
import com.valsafen.android.internal.trackadapter.AudioTrackAdapter
import com.valsafen.android.internal.trackadapter.VideoTrackAdapter
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.util.lifecycle.LifeCycleListener
import java.io.IOException
import java.util.ArrayList
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 *
 * Player that can play progressive sources, using the underlying MediaPlayer from the Android SDK.
 *
 */
class ProgressivePlayer(
    context: Context,
    private val network: DefaultNetwork,
    private val lifecycleManager: AppLifecycleTracker,
    private val viewsHolder: VideoSurfaceController
) : AbstractContentPlayer(),
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnInfoListener,
    MediaPlayer.OnSeekCompleteListener,
    MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnVideoSizeChangedListener,
    LifeCycleListener,
    MediaPlayerProxy {

    /**
     * Keeps the application context, which outlives any single Activity; it is used for
     * setDataSource and the MP3 data source.
     */
    private val context: Context = context.applicationContext

    /**
     * Null only after resetPlayer releases the player without recreating it, which happens in
     * destroy.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set only for remote MP3 sources in loadSource; while it exists, onPrepared leaves the ready
     * state to the data source's callbacks.
     */
    private var dataSource: ProgressiveMediaDataSource? = null
    /**
     * Sideloaded text tracks built from the source description; each one is destroyed in
     * destroy().
     */
    private val textTrackAdapters = ArrayList<SideloadedTextTrack>()
    /**
     * Progress poller; startTimer replaces it and stopTimer cancels it.
     */
    private var timer: Timer? = null
    /**
     * Last surface handed in, kept even after destroy so getSurface still reports it.
     */
    private var surface: Surface? = null
    private var source: SourceDescription? = null
    private val abr: Abr = DefaultAbr()
    private val hesp = NoOpHespApi()
    private val latencyManager: LatencyManager = LatencyManagerImpl()
    /**
     * Set when the Activity pauses; setSurface reads and clears it, and skips the re-seek if the
     * player kept playing across that pause.
     */
    private var needsToHandleMoveToBackground = false

    private var isDestroyed: Boolean = false
    /**
     * True from onPrepared until stop, reset or an error; most native calls are guarded by it
     * because MediaPlayer throws IllegalStateException in states where a call is not valid.
     */
    private var isPrepared: Boolean = false
    /**
     * The requested play state, not MediaPlayer's own: play() sets it before preparation, and
     * onPrepared and onSeekComplete act on it later.
     */
    private var isPlaying: Boolean = false
    /**
     * True from a native seek until onSeekComplete; position reads and the buffered and played
     * ranges are suppressed in between.
     */
    private var isSeeking: Boolean = false
    /**
     * Whether the last timer tick saw the position move; a change from false to true is the only
     * point where PlayingEvent2 can fire.
     */
    private var isProgressing = false
    private var isEnded: Boolean = false
    private var isMuted: Boolean = false
    private var volume: Float = 1f
    /**
     * Last known position in milliseconds; it also holds a seek target requested before
     * preparation, which onPrepared replays through seekTo.
     */
    private var currentTimeMs: Int = 0
    private var playbackRate = 1.0
    /**
     * Latest value from onBufferingUpdate, 0 to 100; getBuffered scales the duration by it.
     */
    private var bufferPercentage: Int = 0
    private var videoScalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT
    private var error: String? = null
    private var preload = PreloadType.NONE

    /**
     * Allows one PlayingEvent2 per start of playback. The event clears it, as do pause and
     * buffering start; play, buffering end and seek completion set it again.
     */
    private var sendPlayingEvent: Boolean = true

    init {
        if (TagLogger.isTagEnabled(LOG_TAG)) {
            Log.v(LOG_TAG, "Creating Progressive player.")
            TagLogger.dispatchLog(Log.VERBOSE, LOG_TAG, "Creating Progressive player.")
        }
        // The MediaPlayer exists from construction on, so loadSource can configure it at once; the
        // lifecycle listener sets needsToHandleMoveToBackground.
        createMediaPlayer()
        lifecycleManager.addListener(this)
    }

    /**
     * Called from the constructor and from resetPlayer(true). It registers this object as every
     * listener, marks the player unprepared and allows the next playing event.
     */
    fun createMediaPlayer() {
        isPrepared = false
        sendPlayingEvent = true

        mediaPlayer = MediaPlayer().apply {
            setOnSeekCompleteListener(this@ProgressivePlayer)
            setOnBufferingUpdateListener(this@ProgressivePlayer)
            setOnVideoSizeChangedListener(this@ProgressivePlayer)
            setOnCompletionListener(this@ProgressivePlayer)
            setOnErrorListener(this@ProgressivePlayer)
            setOnPreparedListener(this@ProgressivePlayer)
            setOnInfoListener(this@ProgressivePlayer)
        }
    }

    /**
     * Pushes the stored rate, volume or mute, and scaling mode onto the MediaPlayer, and runs from
     * onPrepared. Speed is applied only when isPlaying, because setting PlaybackParams changes the
     * play state (see setPlaybackRate). Failures such as an unsupported speed are swallowed.
     */
    fun applyPlaybackSettings() {
        val myMediaPlayer = mediaPlayer ?: return
        if (isPlaying) {
            try {
                val playbackParams = PlaybackParams().setSpeed(playbackRate.toFloat())
                myMediaPlayer.playbackParams = playbackParams
            } catch (e: Exception) {
                // Just ignore this error.
            }
        }
        // Mute wins over volume: muted sets 0 on both channels, while the stored volume is kept
        // for unmuting.
        if (isMuted()) {
            myMediaPlayer.setVolume(0f, 0f)
        } else {
            myMediaPlayer.setVolume(volume, volume)
        }

        myMediaPlayer.setVideoScalingMode(videoScalingMode);
    }


    /**
     * Only stored and returned; loadSource starts preparation whatever this value is.
     */
    override fun getPreload(): PreloadType {
        return preload
    }

    override fun setPreload(preload: PreloadType) {
        this.preload = preload
    }

    override fun setAspectRatio(aspectRatio: AspectRatio) {
        if (TagLogger.isTagEnabled(LOG_TAG)) {
            val message = "setAspectRatio: $aspectRatio"
            Log.v(LOG_TAG, message)
            TagLogger.dispatchLog(Log.VERBOSE, LOG_TAG, message)
        }
        // Any aspect ratio other than FIT maps to scale-to-fit-with-cropping.
        videoScalingMode = if (aspectRatio === AspectRatio.FIT) {
            MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT
        } else {
            MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
        }
        // Before preparation the mode is only stored; applyPlaybackSettings applies it in
        // onPrepared.
        if (isPrepared) {
            mediaPlayer!!.setVideoScalingMode(videoScalingMode)
        }
    }

    /**
     * A null source completes the callback and announces a change to no source, without touching
     * the MediaPlayer. Otherwise only the first typed source is used. Persistent storage is asked
     * for a path keyed by its src, and SourcePathCallback continues in loadSource whether or not a
     * path is found.
     */
    override fun setSource(
        source: SourceDescription?,
        config: ValsaFenConfig,
        callback: ResultCallback<Void?>?
    ) {
        if (TagLogger.isTagEnabled(LOG_TAG)) {
            Log.v(LOG_TAG, "setSource")
            TagLogger.dispatchLog(Log.VERBOSE, LOG_TAG, "setSource")
        }

        // Stored before the lookup, so getSource returns the new description while the path is
        // still being resolved.
        this.source = source;
        if (source == null) {
            callback?.onResult(null)
            dispatchEvent(SourceChangeEventImpl(Date(), this.source, PlaybackPipeline.LEGACY))
            return;
        }

        val typedSource = source.sources[0]
        AppContextHelper.getSingleTon()
            .persistentStorage.progressives.getPathWithKey(
                typedSource.src,
                SourcePathCallback(typedSource, source, this, callback)
            )
    }

    override fun getSource(): SourceDescription? {
        return source
    }

    /**
     * Second half of setSource, called from SourcePathCallback; pathResolved is true when src was
     * replaced by a stored path. It sets audio attributes, builds sideloaded text tracks, picks
     * the data-source route, dispatches SourceChangeEventImpl and completes the callback. Load
     * failures do not fail the callback; they are reported through onError instead. After destroy
     * it returns at once and leaves the callback uncalled.
     */
    fun loadSource(
        description: SourceDescription,
        pathResolved: Boolean,
        callback: ResultCallback<Void?>?
    ) {
        if (isDestroyed) {
            return
        }

        val typedSource = description.sources[0]
        val src = typedSource.src
        val type = typedSource.type
        val headers = typedSource.headers

        // Throws IllegalStateException when no MediaPlayer exists.
        val player = mediaPlayer ?: error("Required value was null.")

        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
        )

        // Apply any initial source configuration.
        for (trackDescription in description.textTracks) {
            try {
                // Each sideloaded track registers itself into the shared textTracks list. A track
                // that throws RuntimeException is logged and skipped, and the remaining tracks and
                // the media still load.
                val adapter = SideloadedTextTrack(this, network, trackDescription, textTracks)
                textTrackAdapters.add(adapter)
            } catch (e: RuntimeException) {
                if (TagLogger.isTagEnabled(LOG_TAG)) {
                    val message = "Failed to parse text track: " + e.message
                    Log.w(LOG_TAG, message)
                    TagLogger.dispatchLog(Log.WARN, LOG_TAG, message)
                }
            }
        }

        try {
            val uri = Uri.parse(src)
            // Only http or https MP3 URLs that were not replaced by a stored path take the custom
            // data-source route. A resolved path, a non-http URI or any other type goes to
            // MediaPlayer directly.
            val isHttp = "http" == uri.scheme || "https" == uri.scheme

            // Remote MP3 sources are streamed through a custom data source.
            if (type === SourceType.MP3 && !pathResolved && isHttp) {
                // The listener maps the data source's events onto this player's own MediaPlayer
                // callbacks, so MP3 streaming goes through the same error, buffering and
                // ready-state handling as native playback.
                dataSource = ProgressiveMediaDataSource(
                    this.context,
                    network,
                    uri!!,
                    headers,
                    object : ProgressiveMediaDataSource.OnReadyListener {
                        override fun onError(exception: Exception) {
                            // Reported as server-died with an IO extra, which onError turns into
                            // NETWORK_ERROR.
                            this@ProgressivePlayer.onError(player, MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_IO)
                        }

                        override fun onBufferingStart() {
                            onInfo(
                                player,
                                MediaPlayer.MEDIA_INFO_BUFFERING_START,
                                0
                            )
                        }

                        override fun onBufferingEnd() {
                            onInfo(
                                player,
                                MediaPlayer.MEDIA_INFO_BUFFERING_END,
                                0
                            )
                        }

                        override fun onHasFutureData() {
                            // Preparation waits until the data source has some data, unlike the
                            // direct route, which prepares at once.
                            player.prepareAsync()
                        }

                        override fun onHasEnoughData() {
                            // Only this callback raises HAVE_ENOUGH_DATA in this class.
                            setReadyState(ReadyState.HAVE_ENOUGH_DATA)
                        }
                    })
                try {
                    player.setDataSource(dataSource!!)
                    // Fetching starts at byte 0; an IOException here is reported as a network
                    // error.
                    dataSource!!.fetchFrom(0)
                } catch (e: IOException) {
                    onError(player, MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_IO)
                }
            } else {
                // prepareAsync returns at once; onPrepared or onError follows later.
                player.setDataSource(context, uri, headers)
                player.prepareAsync()
            }
            dispatchEvent(SourceChangeEventImpl(Date(), description, PlaybackPipeline.LEGACY))
        } catch (e: Exception) {
            // Any setup exception skips the source-change event and reports onError(0, 0), which
            // falls through to MEDIA_LOAD_ERROR because neither code matches a known value.
            onError(player, 0, 0)
        }

        // Reached even when loading failed, so the caller learns of a failure only through the
        // error event.
        callback?.onResult(null)
    }

    /**
     * Text tracks and the lifecycle listener are dropped on every call, but the MediaPlayer is
     * released only once, guarded by isDestroyed; resetPlayer(false) leaves mediaPlayer null.
     * Volume and mute go back to their defaults before the parent destroy runs.
     */
    override fun destroy(callback: ResultCallback<Void?>?) {
        if (TagLogger.isTagEnabled(LOG_TAG)) {
            Log.v(LOG_TAG, "destroy")
            TagLogger.dispatchLog(Log.VERBOSE, LOG_TAG, "destroy")
        }

        for (textTrack in textTrackAdapters) {
            textTrack.destroy()
        }
        lifecycleManager.removeListener(this)
        if (!isDestroyed) {
            resetPlayer(false, null);
            isDestroyed = true;
        }
        isMuted = false;
        volume = 1f;
        super.destroy(callback)
    }

    /**
     * Reads the native position only when prepared and not seeking; otherwise it returns the
     * cache, so during a seek the target set by seekTo is reported. A native 0 is ignored and the
     * cache kept: a cache of 5000 with a native 0 still yields 5000. An IllegalStateException also
     * falls back to the cache. Reading it updates currentTimeMs as a side effect.
     */
    private val currentPositionMs: Int
        get() {
            if (isPrepared && !isSeeking) {
                try {
                    val curMs = mediaPlayer!!.currentPosition
                    if (curMs != 0) {
                        currentTimeMs = curMs
                    }
                } catch (e: IllegalStateException) {
                }
            }
            return currentTimeMs
        }

    override fun getCurrentTime(): Double {
        // Converts milliseconds to seconds, e.g. 12500 ms gives 12.5.
        return currentPositionMs / 1000.0
    }

    override fun getCurrentProgramDateTime(): Date? {
        return null
    }

    override fun setCurrentProgramDateTime(date: Date?) {
        // no op
    }

    /**
     * 0.0 before preparation; afterwards the MediaPlayer duration in ms is converted to seconds.
     */
    override fun getDuration(): Double {
        return if (isPrepared) {
            TimeConverter.msToSeconds(mediaPlayer!!.duration)
        } else 0.0
    }

    /**
     * MediaPlayer reports a duration of -1 when none is available; seekTo treats such sources as
     * unseekable.
     */
    fun isLive(): Boolean {
        return mediaPlayer != null && mediaPlayer!!.duration == -1
    }

    /**
     * Returns a new view on each call; its values are read from the current mediaPlayer when
     * queried.
     */
    override fun getMetrics(): Metrics? {
        return PlayerMetrics()
    }

    /**
     * Before preparation the rate is only stored, and onPrepared applies it. After preparation,
     * setting the params changes the play state, so start or pause is issued again to match
     * isPlaying.
     */
    override fun setPlaybackRate(playbackRate: Double) {
        this.playbackRate = playbackRate
        if (!isPrepared) {
            return
        }
        try {
            if (mediaPlayer != null) {
                // Setting playback params to a non-default value will change the playback state to PLAYING.
                val playbackParams = PlaybackParams().setSpeed(playbackRate.toFloat())
                mediaPlayer!!.playbackParams = playbackParams
                if (isPlaying) {
                    mediaPlayer!!.start()
                } else {
                    mediaPlayer!!.pause()
                }
            }
        } catch (e: Exception) {
            // Just ignore this error.
        }
    }

    override fun getPlaybackRate(): Double {
        return playbackRate
    }

    /**
     * Before preparation, or while muted, the level is only stored. The change event is
     * dispatched either way.
     */
    override fun setVolume(level: Double) {
        volume = level.toFloat()
        if (isPrepared && !isMuted) {
            mediaPlayer!!.setVolume(volume, volume)
        }
        // The event carries the Double as passed, while volume holds its Float narrowing.
        dispatchEvent(VolumeChangeEvent(Date(), currentTime, level))
    }

    override fun getVolume(): Double {
        return volume.toDouble()
    }

    /**
     * Unlike setVolume, this reaches the MediaPlayer even before preparation and dispatches no
     * event; unmuting restores the stored volume.
     */
    override fun setMuted(muted: Boolean) {
        isMuted = muted
        val player = mediaPlayer
        if (player != null) {
            if (muted) {
                player.setVolume(0f, 0f)
            } else {
                player.setVolume(volume, volume)
            }
        }
    }

    override fun isMuted(): Boolean {
        return isMuted
    }

    override fun isSeeking(): Boolean {
        return isSeeking
    }

    override fun isPaused(): Boolean {
        // Reflects the requested state, so after a play() issued before preparation this already
        // reports not paused.
        return !isPlaying
    }

    override fun isEnded(): Boolean {
        return isEnded
    }

    /**
     * Approximates one range from 0 to the duration times the buffered percentage, e.g. 40% of a
     * 120 s file gives [0, 48]. The list is empty while unprepared, while seeking, or when that
     * product is 0.
     */
    override fun getBuffered(): TimeRanges {
        val ranges = buildList {
            if (isPrepared && !isSeeking) {
                val ratio = bufferPercentage / 100.0
                val bufferTime = duration * ratio
                val stop = bufferTime
                if (stop > 0) {
                    add(DoubleRange(0.0, stop))
                }
            }
        }
        return TimeRangesConverter(ranges)
    }

    /**
     * Approximates played time as the single range from 0 to the current time; the list is empty
     * while unprepared or seeking.
     */
    override fun getPlayed(): TimeRanges {
        val ranges = buildList {
            if (isPrepared && !isSeeking) {
                add(DoubleRange(0.0, currentTime, true, true))
            }
        }
        return TimeRangesConverter(ranges)
    }

    /**
     * Covers the whole duration, which is 0.0 before preparation, so the range is [0, 0] until
     * then.
     */
    override fun getSeekable(): TimeRanges {
        val ranges = buildList {
            add(DoubleRange(0.0, duration, true, true))
        }
        return TimeRangesConverter(ranges)
    }

    override fun getVideoWidth(): Int {
        // 0 until prepared, because the native size is only queried after preparation.
        return if (mediaPlayer != null && isPrepared) {
            mediaPlayer!!.videoWidth
        } else 0
    }

    override fun getVideoHeight(): Int {
        return if (mediaPlayer != null && isPrepared) {
            mediaPlayer!!.videoHeight
        } else 0
    }

    override fun getAbr(): Abr {
        return abr
    }

    override fun getHespApi(): HespApi {
        return hesp
    }

    override fun reset(callback: ResultCallback<Void?>?) {
        if (TagLogger.isTagEnabled(LOG_TAG)) {
            Log.v(LOG_TAG, "reset")
            TagLogger.dispatchLog(Log.VERBOSE, LOG_TAG, "reset")
        }
        // Releases the MediaPlayer and creates a new one, so another source can be set on the same
        // instance.
        resetPlayer(true, callback)
    }

    /**
     * The order matters: stop only a prepared player, stop polling, close the MP3 data source,
     * then reset and release the native player. Playback flags, the cached position and the buffer
     * percentage are cleared, but volume, mute, rate and scaling mode are kept for the next
     * source. With recreate false, as in destroy, no new MediaPlayer is made.
     */
    private fun resetPlayer(recreate: Boolean, callback: ResultCallback<Void?>?) {
        if (isPrepared) {
            isPrepared = false
            if (mediaPlayer != null) {
                // stop() is only valid once the player has been prepared, hence the isPrepared
                // guard.
                mediaPlayer!!.stop()
            }
        }
        stopTimer()

        dataSource?.close()
        dataSource = null

        if (mediaPlayer != null) {
            mediaPlayer!!.reset()
            mediaPlayer!!.release()
            mediaPlayer = null
        }

        viewsHolder.clearSurface()
        error = null
        isPlaying = false
        isSeeking = false
        isEnded = false
        currentTimeMs = 0
        bufferPercentage = 0

        if (recreate) {
            createMediaPlayer()
        }

        super.reset(callback)
    }

    override fun getError(): String? {
        return error
    }

    /**
     * Runs from onPrepared. Each native track becomes an adapter in the matching list, with its
     * position in trackInfo as nativeIndex so selectTrack and getSelectedTrack can address it. The
     * index advances for every entry, including unknown types, so it stays aligned with
     * MediaPlayer's numbering. Subtitle, timed-text and metadata tracks all become text tracks.
     * Nothing happens when there is no player or trackInfo is empty.
     */
    fun updateTracks() {
        val trackInfo = mediaPlayer?.trackInfo?.takeIf { it.isNotEmpty() } ?: return
        var nativeIndex = 0
        for (track in trackInfo) {
            val type = track.trackType
            when (type) {
                MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO -> {
                    val internal = VideoTrackAdapter(this, nativeIndex, track).videoTrack
                    videoTracks.addTrack(internal)
                }
                MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO -> {
                    val internal = AudioTrackAdapter(this, nativeIndex, track).audioTrack
                    audioTracks.addTrack(internal)
                }
                MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE,
                MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT,
                MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_METADATA -> {
                    val internal = MediaPlayerTextTrackAdapter(
                        mediaPlayer,
                        nativeIndex,
                        track
                    ).getTextTrack()
                    textTracks.addTrack(internal)
                }
            }
            nativeIndex++
        }
    }

    /**
     * Returns -1 when there is no player or the query throws.
     */
    override fun getSelectedTrack(type: Int): Int {
        val myMediaPlayer = mediaPlayer ?: return -1
        return try {
            myMediaPlayer.getSelectedTrack(type)
        } catch (e: Exception) {
            if (TagLogger.isTagEnabled(LOG_TAG)) {
                val message = "Failed to query selected track: " + e.message
                Log.w(LOG_TAG, message)
                TagLogger.dispatchLog(Log.WARN, LOG_TAG, message)
            }
            -1
        }
    }

    /**
     * Failures are logged and swallowed, since the method has no result to report them with.
     */
    override fun selectTrack(index: Int) {
        val myMediaPlayer = mediaPlayer ?: return
        try {
            myMediaPlayer.selectTrack(index)
        } catch (e: Exception) {
            if (TagLogger.isTagEnabled(LOG_TAG)) {
                val message = "Failed to select track: " + e.message
                Log.w(LOG_TAG, message)
                TagLogger.dispatchLog(Log.WARN, LOG_TAG, message)
            }
        }
    }

    /**
     * Any previous timer is stopped first, so at most one poller runs. Starting at once and then
     * every 200 ms, it compares the position with the cached one; an unchanged position marks it
     * not progressing and emits nothing. The first moving tick after a stall may dispatch
     * PlayingEvent2, and every moving tick dispatches a ProgressEvent. It runs on the Timer's own
     * thread, not on the caller's.
     */
    fun startTimer() {
        stopTimer()
        timer = Timer().also {
            it.schedule(object : TimerTask() {
                override fun run() {
                    // Captured before currentPositionMs is read, because that getter overwrites
                    // currentTimeMs.
                    val previousTime = currentTimeMs
                    val newTime = currentPositionMs
                    val wasProgressing = isProgressing
                    isProgressing = newTime != previousTime

                    if (!isProgressing) {
                        return
                    }
                    currentTimeMs = newTime

                    if (!wasProgressing) {
                        // Skipped during a seek or once already sent; after pause and then play,
                        // sendPlayingEvent is true again, so the next moving tick emits it.
                        if (!isSeeking && sendPlayingEvent) {
                            sendPlayingEvent = false
                            dispatchEvent(PlayingEvent2(Date(), currentTime))
                        }
                    }

                    dispatchEvent(ProgressEvent(Date(), currentTime, null))
                }
            }, 0, 200)
        }
    }

    fun stopTimer() {
        timer?.cancel()
        timer = null
        // Clearing this makes the first moving tick of the next timer count as a restart.
        isProgressing = false
    }

    /**
     * Empties the cues of every enabled text track before a seek, so cues from the old position
     * are dropped; disabled tracks are skipped. Each track is cast to TextTrackImpl, and the cast
     * throws for any other type.
     */
    fun clearTextTrackCues() {
        for (track in textTracks) {
            val t = track as TextTrackImpl
            if (t.mode == TextTrackMode.DISABLED) {
                continue
            }
            t.getCues().clear()
        }
    }

    override fun getSurface(): Surface? {
        return surface
    }

    /**
     * The surface is stored even after destroy but only attached before it. A null or unchanged
     * surface stops there. A new surface makes the player re-seek to the cached position, unless
     * the Activity had paused and the player is still playing; in that case only the flag is
     * cleared.
     */
    override fun setSurface(surface: Surface?) {
        val oldSurface = this.surface
        this.surface = surface

        if (isDestroyed) {
            return
        }

        mediaPlayer?.setSurface(surface)
        if (surface == null || surface === oldSurface) {
            return
        }

        if (mediaPlayer != null && mediaPlayer!!.isPlaying && needsToHandleMoveToBackground) {
            needsToHandleMoveToBackground = false
            return;
        }
        needsToHandleMoveToBackground = false
        seekTo(currentTimeMs)
    }

    // -----------------------------
    //  Activity Lifecycle Listener
    // -----------------------------

    override fun onTPVActivityResume() {
        if (TagLogger.isTagEnabled(LOG_TAG)) {
            Log.v(LOG_TAG, "Activity Resume")
            TagLogger.dispatchLog(Log.VERBOSE, LOG_TAG, "Activity Resume")
        }
    }

    override fun onTPVActivityPause() {
        if (TagLogger.isTagEnabled(LOG_TAG)) {
            Log.v(LOG_TAG, "Activity Pause")
            TagLogger.dispatchLog(Log.VERBOSE, LOG_TAG, "Activity Pause")
        }
        // Read by the next setSurface call.
        needsToHandleMoveToBackground = true
    }

    override fun getLatencyManager(): LatencyManager {
        return latencyManager
    }

    /**
     * PauseEvent2 is dispatched before the native pause, and even when nothing was playing. The
     * native call is skipped before preparation, during a seek (onSeekComplete pauses instead),
     * and when MediaPlayer is not playing.
     */
    override fun pause() {
        if (TagLogger.isTagEnabled(LOG_TAG)) {
            Log.v(LOG_TAG, "Pause")
            TagLogger.dispatchLog(Log.VERBOSE, LOG_TAG, "Pause")
        }

        sendPlayingEvent = false
        isPlaying = false
        dispatchEvent(PauseEvent2(Date(), currentTime))

        if (isPrepared && !isSeeking
            && mediaPlayer!!.isPlaying
        ) {
            mediaPlayer!!.pause()
        }
        stopTimer()
    }

    /**
     * Allows the playing event only when moving from paused to playing, so repeated play() calls
     * do not emit it twice. If unprepared or seeking, only isPlaying is recorded. For non-live
     * sources, onSeekComplete starts the player later, reached after a seek or after the seek that
     * onPrepared issues.
     */
    override fun play() {
        if (TagLogger.isTagEnabled(LOG_TAG)) {
            Log.v(LOG_TAG, "Play")
            TagLogger.dispatchLog(Log.VERBOSE, LOG_TAG, "Play")
        }

        sendPlayingEvent = !isPlaying
        isPlaying = true
        dispatchEvent(PlayEvent2(Date(), currentTime))

        if (isPrepared && !isSeeking) {
            mediaPlayer!!.start()
            startTimer()
        }
    }

    /**
     * SeekingEvent2 carries the position before the seek. The target is then cached in ms,
     * truncated, e.g. 3.0007 s becomes 3000 ms.
     */
    override fun setCurrentTime(time: Double) {
        if (TagLogger.isTagEnabled(LOG_TAG)) {
            val message = "setCurrentTime: $time"
            Log.v(LOG_TAG, message)
            TagLogger.dispatchLog(Log.VERBOSE, LOG_TAG, message)
        }
        clearTextTrackCues()
        isEnded = false
        dispatchEvent(SeekingEvent2(Date(), currentTime))
        currentTimeMs = (1000 * time).toInt()
        seekTo(currentTimeMs)
    }

    /**
     * For a prepared non-live source it stops polling, sets isSeeking and issues the native seek.
     * From API 26, SEEK_CLOSEST lands on the closest frame rather than a nearby sync frame. Before
     * preparation only the target is cached, and onPrepared replays it. For a prepared live source
     * no seek is sent and the timer keeps running.
     */
    private fun seekTo(positionMs: Int) {
        if (TagLogger.isTagEnabled(LOG_TAG)) {
            val message = "seekTo: $positionMs"
            Log.v(LOG_TAG, message)
            TagLogger.dispatchLog(Log.VERBOSE, LOG_TAG, message)
        }
        isEnded = false
        if (!isPrepared || !isLive()) {
            // stop the timer while seeking
            stopTimer()
        }
        if (isPrepared && !isLive()) {
            isSeeking = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaPlayer!!.seekTo(
                    positionMs.toLong(),
                    MediaPlayer.SEEK_CLOSEST
                )
            } else {
                mediaPlayer!!.seekTo(positionMs)
            }
        }
        // Cached even when no native seek is issued, so getCurrentTime reports the target until
        // the seek completes.
        currentTimeMs = positionMs
    }


    // ---------------
    //  Player Listeners
    // ---------------

    override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {
        // A repeated percentage is dropped, so progress events fire only when the value changes.
        if (bufferPercentage == percent) {
            return
        }
        bufferPercentage = percent
        dispatchEvent(ProgressEvent2(PlayerEventTypes.PROGRESS, Date(), currentTime))
    }

    /**
     * Polling stops first so no timer progress follows; the final progress and ended events share
     * one time read.
     */
    override fun onCompletion(mp: MediaPlayer) {
        // Stop timer.
        stopTimer()

        isPlaying = false
        isEnded = true
        val currentTime = currentTime
        dispatchEvent(ProgressEvent(Date(), currentTime, null))
        dispatchEvent(EndedEvent2(Date(), currentTime))
    }

    /**
     * what picks a base code, then a recognised extra overrides it. For example, (SERVER_DIED,
     * MEDIA_ERROR_IO) yields NETWORK_ERROR, while (SERVER_DIED, 0) stays MEDIA_LOAD_ERROR.
     * loadSource and the MP3 data source also call this directly with chosen codes.
     */
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        var code: ErrorCode
        var message: String
        when (what) {
            MediaPlayer.MEDIA_ERROR_SERVER_DIED -> {
                code = ErrorCode.MEDIA_LOAD_ERROR
                message = "Media Load Error"
            }
            MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK -> {
                code = ErrorCode.MEDIA_NOT_SUPPORTED
                message = "Media Not Supported"
            }
            MediaPlayer.MEDIA_ERROR_UNKNOWN -> {
                code = ErrorCode.MEDIA_LOAD_ERROR
                message = "Media Load Error"
            }
            else -> {
                code = ErrorCode.MEDIA_LOAD_ERROR
                message = "Media Load Error"
            }
        }

        when (extra) {
            MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> {
                code = ErrorCode.MEDIA_NOT_SUPPORTED
                message = "Media Not Supported"
            }
            MediaPlayer.MEDIA_ERROR_IO -> {
                code = ErrorCode.NETWORK_ERROR
                message = "Network Error"
            }
            MediaPlayer.MEDIA_ERROR_MALFORMED -> {
                code = ErrorCode.MEDIA_DECODE_ERROR
                message = "Media Decode Error"
            }
            MediaPlayer.MEDIA_ERROR_TIMED_OUT -> {
                code = ErrorCode.NETWORK_TIMEOUT
                message = "Network Timeout"
            }
        }
        error = message

        dispatchEvent(
            ErrorEvent(
                Date(),
                ValsaFenException(code, message)
            )
        )

        // Clears isPrepared so later guarded calls skip the native player; returning false makes
        // MediaPlayer also call onCompletion.
        isPrepared = false;
        return false
    }

    /**
     * Buffering start drops the ready state to HAVE_METADATA, emits a waiting event and stops
     * polling. Buffering end restores HAVE_FUTURE_DATA and restarts polling, allowing the playing
     * event only if playback was requested. The first rendered video frame removes the shutter.
     * Every case returns false.
     */
    override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        when (what) {
            MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                if (TagLogger.isTagEnabled(LOG_TAG)) {
                    Log.v(LOG_TAG, "MEDIA_INFO_BUFFERING_START")
                    TagLogger.dispatchLog(Log.VERBOSE, LOG_TAG, "MEDIA_INFO_BUFFERING_START")
                }
                sendPlayingEvent = false
                setReadyState(ReadyState.HAVE_METADATA)
                dispatchEvent(WaitingEvent2(Date(), currentTime))
                stopTimer()
            }
            MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                if (TagLogger.isTagEnabled(LOG_TAG)) {
                    Log.v(LOG_TAG, "MEDIA_INFO_BUFFERING_END")
                    TagLogger.dispatchLog(Log.VERBOSE, LOG_TAG, "MEDIA_INFO_BUFFERING_END")
                }
                sendPlayingEvent = isPlaying
                setReadyState(ReadyState.HAVE_FUTURE_DATA)
                // Polling restarts even while paused; it emits nothing while the position does not
                // move.
                startTimer()
            }
            MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                if (TagLogger.isTagEnabled(LOG_TAG)) {
                    Log.v(LOG_TAG, "MEDIA_INFO_VIDEO_RENDERING_START")
                    TagLogger.dispatchLog(Log.VERBOSE, LOG_TAG, "MEDIA_INFO_VIDEO_RENDERING_START")
                }
                viewsHolder.removeShutter()
                setReadyState(ReadyState.HAVE_FUTURE_DATA)
            }
            MediaPlayer.MEDIA_INFO_METADATA_UPDATE -> {
                if (TagLogger.isTagEnabled(LOG_TAG)) {
                    Log.v(LOG_TAG, "MEDIA_INFO_METADATA_UPDATE")
                    TagLogger.dispatchLog(Log.VERBOSE, LOG_TAG, "MEDIA_INFO_METADATA_UPDATE")
                }
            }
        }
        return false
    }

    /**
     * Applies the stored settings, registers the tracks, starts polling if play was requested, and
     * sets HAVE_METADATA unless the MP3 data source drives the ready state. The trailing seekTo
     * replays any position cached before preparation, 0 included. For non-live sources, the
     * completion of that seek is what starts playback.
     */
    override fun onPrepared(mp: MediaPlayer) {
        if (!isPrepared) {
            isPrepared = true
            applyPlaybackSettings()
            updateTracks()

            if (isPlaying) {
                startTimer()
            }
            if (dataSource == null) {
                setReadyState(ReadyState.HAVE_METADATA)
            }

            dispatchEvent(DurationChangeEvent2(PlayerEventTypes.DURATIONCHANGE, Date(), duration))
        }
        seekTo(currentTimeMs)
    }

    /**
     * Acts on the requested state. When playing, it allows the playing event and starts both
     * MediaPlayer and polling. Otherwise it pauses the native player if it is running.
     */
    override fun onSeekComplete(mp: MediaPlayer) {
        if (TagLogger.isTagEnabled(LOG_TAG)) {
            Log.v(LOG_TAG, "onSeekComplete")
            TagLogger.dispatchLog(Log.VERBOSE, LOG_TAG, "onSeekComplete")
        }
        isSeeking = false

        dispatchEvent(SeekedEvent2(Date(), currentTime))
        if (isPlaying) {
            sendPlayingEvent = true
            mp.start()
            startTimer()
            return
        }
        sendPlayingEvent = false
        if (mp.isPlaying) {
            mp.pause()
        }
    }

    override fun onVideoSizeChanged(mp: MediaPlayer, width: Int, height: Int) {
        // The native size goes to the surface controller before listeners are notified.
        viewsHolder.setSize(width, height)
        dispatchEvent(ResizeEvent(Date(), currentTime, width, height))
    }

    // ---------------
    //  Player helper classes
    // ---------------

    inner class PlayerMetrics : Metrics {
        /**
         * No segments are reported for progressive playback; both values are 0.
         */
        override fun getBufferedSegments(): BufferedSegments {
            return ReadonlyBufferedSegments(0L, 0L)
        }

        /**
         * Read from MediaPlayer's metrics bundle, available from API 26; the result is 0 below
         * that level, with no player, or when the key is absent.
         */
        override fun getDroppedVideoFrames(): Long {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val metrics = mediaPlayer?.metrics
                return metrics?.getLong("android.media.mediaplayer.dropped") ?: 0L
            }
            return 0L
        }

        override fun getCorruptedVideoFrames(): Long {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val metrics = mediaPlayer?.metrics
                return metrics?.getLong("android.media.mediaplayer.err") ?: 0L
            }
            return 0L
        }

        override fun getTotalVideoFrames(): Long {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val metrics = mediaPlayer?.metrics
                return metrics?.getLong("android.media.mediaplayer.frames") ?: 0L
            }
            return 0L
        }

        /**
         * Bandwidth and byte counts are not tracked here, so both always read 0.
         */
        override fun getCurrentBandwidthEstimate(): Double {
            return 0.0
        }

        override fun getTotalBytesLoaded(): Long {
            return 0L
        }
    }

    object ProgressivePlayerFactory : ContentPlayerFactory {

        /**
         * Accepts a source only when its first typed source exists, is not routed to the MEDIA3
         * pipeline, and is detected as progressive; an empty source list is rejected.
         */
        override fun canPlaySource(source: SourceDescription): Boolean {
            val typedSource = source.sources.firstOrNull() ?: return false
            if (typedSource.getPlaybackPipeline() === PlaybackPipeline.MEDIA3) {
                return false
            }

            return SourceTypeDetector.isProgressiveSource(typedSource)
        }

        override fun getContentPlayerType(): ContentPlayerType? {
            return ContentPlayerType.MEDIA_PLAYER
        }

        override fun createPlayer(
            context: Context,
            viewsHolder: VideoSurfaceController,
            config: ValsaFenConfig,
            lifecycleManager: AppLifecycleTracker,
            network: DefaultNetwork
        ): ContentPlayer {
            return ProgressivePlayer(context, network, lifecycleManager, viewsHolder)
        }
    }

    companion object {
        private const val LOG_TAG = "THEO_ContentPlayer"
    }
}
