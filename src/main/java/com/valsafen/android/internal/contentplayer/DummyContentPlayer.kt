/*
 * Implements a ContentPlayer that renders nothing: it keeps playback settings in plain fields and
 * dispatches the matching player events when callers change them. Buffered, played and seekable
 * ranges are always empty, the ready state is always HAVE_NOTHING, and the video size is always
 * 0x0. Reset runs synchronously, clearing the playback position, error and source before it calls
 * back. setSource and destroy both run reset first and then finish their own work inside its
 * callback. The nested factory creates instances of this player but reports that it cannot play
 * any source.
 */
package com.valsafen.android.internal.contentplayer

import android.content.Context
import android.view.Surface

import com.valsafen.android.api.Integration
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.hesp.HespApi
import com.valsafen.android.api.latency.LatencyManager
import com.valsafen.android.api.metrics.Metrics
import com.valsafen.android.api.player.AspectRatio
import com.valsafen.android.api.player.PreloadType
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.api.player.RenderingTarget
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.timerange.TimeRanges
import com.valsafen.android.internal.texttrack.TextTrackList
import com.valsafen.android.internal.metrics.MetricsImpl
import com.valsafen.android.internal.event.ErrorEvent
import com.valsafen.android.internal.event.PauseEvent2
import com.valsafen.android.internal.event.PlayEvent2
import com.valsafen.android.internal.event.RateChangeEvent
import com.valsafen.android.internal.event.SeekingEvent2
import com.valsafen.android.internal.event.SourceChangeEventImpl
import com.valsafen.android.internal.event.VolumeChangeEvent
import com.valsafen.android.internal.h.DefaultAbr
import com.valsafen.android.internal.lifecycle.AppLifecycleTracker
import com.valsafen.android.internal.livelatency.LatencyManagerImpl
import com.valsafen.android.internal.network.DefaultNetwork
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.ContentPlayerFactory
import com.valsafen.android.internal.ranges.TimeRangesConverter
import com.valsafen.android.internal.hesp2.NoOpHespApi
import com.valsafen.android.internal.surface.VideoSurfaceController
import com.valsafen.android.internal.mediatrack.AudioTrackList
import com.valsafen.android.internal.mediatrack.VideoTrackList
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.dispatcher.EventDispatcher2

import java.util.Date

public open class DummyContentPlayer : EventDispatcher2<PlayerEvent<*>>(), ContentPlayer {

    // region STATE

    private val _abr: Abr = DefaultAbr()
    /**
     * Starts as NaN and is set back to NaN by reset; no other code here assigns it, so the
     * duration stays NaN.
     */
    private var _duration: Double = Double.NaN
    private val _hesp: HespApi = NoOpHespApi()
    private val _metrics: Metrics = MetricsImpl()
    private val _latencyManager: LatencyManager = LatencyManagerImpl()
    /**
     * Starts as paused, so the first play() call goes through its guard and dispatches a play
     * event.
     */
    private var _paused: Boolean = true
    private var _playbackRate: Double = 1.0
    private var _preload: PreloadType = PreloadType.NONE
    private var _volume: Double = 1.0

    // endregion

    // region SOURCE

    private var _source: SourceDescription? = null

    /**
     * Resets the player and then sets the given source.
     */
    override fun setSource(description: SourceDescription?, config: ValsaFenConfig, callback: ResultCallback<Void>?) {
        // Reset calls its callback synchronously, so the source is cleared first and the new
        // description is stored afterwards, followed by a SourceChangeEvent. A null description
        // leaves the player with no source.
        reset {
            finishSetSource(this, description, callback, it)
        }
    }

    /**
     * Preloading is not supported; the source is ignored.
     */
    override fun preloadSource(source: SourceDescription, config: ValsaFenConfig) = Unit

    override fun switchToPreloaded() = Unit

    override fun getSource() = _source

    // endregion

    // region TRACKS

    private val audioTracks = AudioTrackList()
    private val videoTracks = VideoTrackList()
    private val textTracks = TextTrackList()

    override fun getAudioTracks() = audioTracks

    override fun getVideoTracks() = videoTracks

    override fun getTextTracks() = textTracks

    // endregion

    // region INVALIDATION

    private var invalid = false

    override fun isInvalid(): Boolean {
        return invalid
    }

    /**
     * The player is marked invalid and the error is stored before the ErrorEvent is dispatched.
     * Listeners that read isInvalid() or getError() during the event therefore see the new state.
     */
    override fun invalidatePlayer(exception: ValsaFenException) {
        setInvalid(true)
        _error = exception
        dispatchEvent(ErrorEvent(Date(), exception))
    }

    // endregion

    // region PRELOAD

    public override fun getPreload(): PreloadType {
        return _preload
    }

    public override fun setPreload(preload: PreloadType) {
        _preload = preload
    }

    // endregion

    // region PLAYBACK

    override fun play() {
        // Play events are dispatched only when the state changes. A second play() call while
        // playing does nothing, and pause() behaves the same way.
        if (!_paused) {
            return
        }
        _paused = false

        dispatchEvent(PlayEvent2(Date(), currentTime))
    }

    override fun pause() {
        if (_paused) {
            return
        }
        _paused = true

        dispatchEvent(PauseEvent2(Date(), currentTime))
    }

    override fun isPaused(): Boolean {
        return _paused
    }

    override fun isEnded(): Boolean {
        return false
    }

    private var _currentTime = 0.0

    override fun getCurrentTime(): Double = _currentTime

    /**
     * Any value is stored as given. Seeking stays true until setSeeking(false) or reset is called,
     * because nothing here ever completes a seek.
     */
    override fun setCurrentTime(time: Double) {
        _currentTime = time
        _seeking = true
        dispatchEvent(SeekingEvent2(Date(), time))
    }

    private var _currentProgramDateTime: Date? = null

    /**
     * The stored date does not change the current time. The seeking event reports the current time
     * as it was before the call.
     */
    override fun setCurrentProgramDateTime(date: Date?) {
        _currentProgramDateTime = date
        _seeking = true
        dispatchEvent(SeekingEvent2(Date(), currentTime))
    }

    override fun getCurrentProgramDateTime(): Date? {
        return _currentProgramDateTime
    }

    override fun getDuration(): Double = _duration

    override fun getReadyState(): ReadyState = ReadyState.HAVE_NOTHING

    /**
     * Returns a new empty range set on each call, just like played and seekable.
     */
    override fun getBuffered(): TimeRanges {
        return TimeRangesConverter.empty()
    }

    override fun getPlayed(): TimeRanges {
        return TimeRangesConverter.empty()
    }

    override fun getSeekable(): TimeRanges {
        return TimeRangesConverter.empty()
    }

    private var _seeking = false
    val seeking: Boolean get() = _seeking

    /**
     * This is the only way, apart from reset, to clear the seeking flag that setCurrentTime and
     * setCurrentProgramDateTime set.
     */
    fun setSeeking(seeking: Boolean) {
        _seeking = seeking
    }

    override fun getPlaybackRate(): Double {
        return _playbackRate
    }

    override fun setPlaybackRate(rate: Double) {
        _playbackRate = rate

        dispatchEvent(RateChangeEvent(Date(), currentTime, rate))
    }

    override fun getVolume() = _volume

    override fun setVolume(volume: Double) {
        _volume = volume
        dispatchEvent(VolumeChangeEvent(Date(), currentTime, volume))
    }

    override fun isMuted(): Boolean {
        return _muted
    }

    private var _muted: Boolean = false

    /**
     * The volume event carries the unchanged volume. Muting is reported through the same event
     * type as a volume change.
     */
    override fun setMuted(muted: Boolean) {
        _muted = muted
        dispatchEvent(VolumeChangeEvent(Date(), currentTime, volume))
    }

    override fun getAbr() = _abr

    // endregion

    // region HESP

    override fun setAspectRatio(aspectRatio: AspectRatio) = Unit

    override fun getHespApi(): HespApi = _hesp

    // endregion

    // region INTEGRATION

    override fun getIntegration(integrationType: IntegrationType): Integration? = null

    override fun addIntegration(integration: Integration) = Unit

    override fun removeIntegration(integration: Integration) = Unit

    // endregion

    // region ERROR

    private var _error: ValsaFenException? = null

    /**
     * Exposes only the message of the exception stored by invalidatePlayer. It is null after reset
     * or if the exception has no message.
     */
    override fun getError(): String? {
        return _error?.message
    }

    // endregion

    // region RESET / DESTROY

    override fun reset(callback: ResultCallback<Void>?) {
        // Volume, mute state, playback rate, preload, the invalid flag and the surface are not
        // cleared here; they survive reset, setSource and destroy.
        _currentTime = 0.0
        _currentProgramDateTime = null
        _duration = Double.NaN
        _error = null
        _paused = true
        _seeking = false
        _source = null

        callback?.onResult(null)
    }

    /**
     * Runs reset first, then removes every listener inside the reset callback, and only after that
     * notifies the caller.
     */
    override fun destroy(callback: ResultCallback<Void>?) {
        reset {
            finishDestroy(this, callback, it)
        }
    }

    // endregion

    // region SURFACE / METRICS / LATENCY

    override fun setRenderingTarget(renderingTarget: RenderingTarget) = Unit

    override fun getRenderingTarget(): RenderingTarget = RenderingTarget.SURFACE_VIEW

    override fun getMetrics(): Metrics = _metrics

    override fun getLatencyManager(): LatencyManager = _latencyManager

    // endregion

    // region ACCESSORS

    public var currentTimeValue: Double
        get() = _currentTime
        set(value) {
            // Writes the position directly, without setting seeking or dispatching a SeekingEvent2
            // as setCurrentTime does.
            _currentTime = value
        }

    /**
     * invalidatePlayer calls this method, so an override also takes effect on that path.
     */
    public open fun setInvalid(value: Boolean) {
        invalid = value
    }

    // endregion

    // region DUMMIES

    override fun setSurface(surface: Surface?) = Unit

    /**
     * The width and height are ignored. Only this method changes what getSurface() returns,
     * because setSurface does nothing.
     */
    override fun setCustomSurface(surface: Surface?, width: Int, height: Int) {
        _surface = surface
    }

    private var _surface: Surface? = null

    override fun getSurface(): Surface? {
        return _surface
    }

    override fun getVideoWidth(): Int = 0

    override fun getVideoHeight(): Int = 0

    // endregion

    private companion object {
        /**
         * Listener removal comes after reset, so any events dispatched before this point would
         * still reach listeners. The caller's callback comes last.
         */
        private fun finishDestroy(player: DummyContentPlayer, callback: ResultCallback<Void>?, v: Void?) {
            player.removeAllEventListeners()
            callback?.onResult(null)
        }

        /**
         * Sets the private field from the companion object, which has access to the instance's
         * private members.
         */
        private fun finishSetSource(player: DummyContentPlayer, description: SourceDescription?, callback: ResultCallback<Void>?, v: Void?) {
            player._source = description
            player.dispatchEvent(SourceChangeEventImpl(Date(), description))
            callback?.onResult(null)
        }
    }

    object DummyContentPlayerFactory : ContentPlayerFactory {

        override fun getContentPlayerType(): ContentPlayerType =
            ContentPlayerType.DUMMY

        /**
         * Always returns false, so selection based on this check never picks this player for a
         * source.
         */
        override fun canPlaySource(source: SourceDescription): Boolean {
            return false
        }

        override fun createPlayer(
            context: Context,
            viewsHolder: VideoSurfaceController,
            config: ValsaFenConfig,
            lifecycleManager: AppLifecycleTracker,
            network: DefaultNetwork
        ): ContentPlayer {
            // The context, surface controller, config, lifecycle tracker and network are all
            // unused, and each call returns a new player.
            return DummyContentPlayer()
        }

    }

}
