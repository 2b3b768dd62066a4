/*
 * Adapts a core player that is driven through a bridge object to the content player interface, so
 * that playback commands, state queries and track lists all go through one bridge instance. The
 * constructor must run on the main thread: it starts the shared runtime, builds the bridge with
 * the network client and media controller factory, registers itself as the bridge's event
 * listener, and wraps the bridge's track, metrics and ABR sub-bridges. Commands such as play,
 * seek, volume and source changes are forwarded to the bridge. The bridge calls back through the
 * listener methods, and each callback is turned into a timestamped player event and dispatched
 * through the base class. Reset and destroy wait for the core to finish before running the base
 * class teardown.
 */
package com.valsafen.android.internal.contentplayer

import android.content.Context
import android.view.Surface
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.error.ContentProtectionException
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.hesp.HespApi
import com.valsafen.android.api.latency.LatencyManager
import com.valsafen.android.api.metrics.Metrics
import com.valsafen.android.api.player.AspectRatio
import com.valsafen.android.api.player.PreloadType
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.api.source.PlaybackPipeline
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.timerange.TimeRanges
import com.valsafen.android.core.jsenv.http.HttpClientBridge
import com.valsafen.android.core.player.Callback
import com.valsafen.android.core.player.CoreContentPlayer
import com.valsafen.android.core.player.configuration.PlayerConfiguration
import com.valsafen.android.core.player.track.MediaPlayerContainer
import com.valsafen.android.core.sbggen.player.CoreContentPlayerBridge
import com.valsafen.android.internal.texttracks.TextTrackList
import com.valsafen.android.internal.metrics.MetricsAdapter
import com.valsafen.android.internal.commonutils.SourceTypeDetector
import com.valsafen.android.internal.commonutils.ThreadUtil
import com.valsafen.android.internal.core.ValsaFenGlobalImpl
import com.valsafen.android.internal.event.CanPlayEvent
import com.valsafen.android.internal.event.CanPlayThroughEvent
import com.valsafen.android.internal.event.ContentProtectionErrorDispatch
import com.valsafen.android.internal.event.ContentProtectionSuccessEvent
import com.valsafen.android.internal.event.DurationChangeEvent2
import com.valsafen.android.internal.event.EncryptedEvent
import com.valsafen.android.internal.event.EndedEvent2
import com.valsafen.android.internal.event.ErrorEvent
import com.valsafen.android.internal.event.LoadStartEvent
import com.valsafen.android.internal.event.LoadedDataEvent
import com.valsafen.android.internal.event.LoadedMetadataEvent
import com.valsafen.android.internal.event.NoSupportedRepresentationEvent
import com.valsafen.android.internal.event.PauseEvent2
import com.valsafen.android.internal.event.PlayEvent2
import com.valsafen.android.internal.event.PlayingEvent2
import com.valsafen.android.internal.event.ProgressEvent
import com.valsafen.android.internal.event.ProgressEvent2
import com.valsafen.android.internal.event.RateChangeEvent
import com.valsafen.android.internal.event.ReadyStateChangeEvent
import com.valsafen.android.internal.event.ResizeEvent
import com.valsafen.android.internal.event.SeekedEvent2
import com.valsafen.android.internal.event.SeekingEvent2
import com.valsafen.android.internal.event.SegmentNotFoundEvent
import com.valsafen.android.internal.event.SourceChangeEventImpl
import com.valsafen.android.internal.event.VolumeChangeEvent
import com.valsafen.android.internal.event.WaitingEvent2
import com.valsafen.android.internal.h.AbrControllerAdapter
import com.valsafen.android.internal.lifecycle.AppLifecycleTracker
import com.valsafen.android.internal.trackadapter.AudioTrackListAdapter
import com.valsafen.android.internal.trackadapter.VideoTrackListAdapter
import com.valsafen.android.internal.network.DefaultNetwork
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.ContentPlayerFactory
import com.valsafen.android.internal.ranges.TimeRangesConverter
import com.valsafen.android.internal.surface.VideoSurfaceController
import com.valsafen.android.internal.mediatracks.AudioTrackList
import com.valsafen.android.internal.mediatracks.VideoTrackList
import com.valsafen.android.internal.texttrack.TextTrackListSync
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.util.gson.ValsaFenSerializer
import com.valsafen.mediacodec.bridge.MediaControllerFactory
import java.util.Date
import java.util.Locale

/**
 * Acts as both the media player container handed to the bridge during initialisation and the
 * listener for its events, so the bridge holds a reference to this object for its whole life.
 */
internal class BridgeContentPlayer(
    context: Context,
    config: ValsaFenConfig,
    network: DefaultNetwork,
    private val viewsHolder: VideoSurfaceController,
    lifecycleManager: AppLifecycleTracker,
) : AbstractContentPlayer(), MediaPlayerContainer, CoreContentPlayer.EventsListener {
    /**
     * Holds the message of the most recent error reported through onError and is cleared by reset;
     * content protection errors do not set it.
     */
    override var error: String? = null
        private set

    /**
     * Holds the description given to the last setSource call, so that onSourceChange can include
     * it in the source change event.
     */
    override var source: SourceDescription? = null
        private set

    /**
     * Media Controller Factory owned by the Content Player.
     */
    private val mediaControllerFactory: MediaControllerFactory

    /**
     * Built from the injected network and passed into the bridge, so the core's HTTP traffic goes
     * through that network.
     */
    private val httpClientBridge: HttpClientBridge

    /**
     * The public track lists are filled by the adapters built in the constructor, which link each
     * list to the matching sub-bridge of the core player.
     */
    override val audioTracks: AudioTrackList = AudioTrackList(false)

    override val videoTracks: VideoTrackList = VideoTrackList(false)

    override val textTracks: TextTrackList = TextTrackList(false)

    private val coreContentPlayerBridge: CoreContentPlayer

    private val textTrackListAdapter: TextTrackListSync

    private val videoTrackListAdapter: VideoTrackListAdapter

    private val audioTrackListAdapter: AudioTrackListAdapter

    /**
     * Unlike metrics and abr, which are wrapped in adapters, this and latencyManager are the
     * bridge's own objects passed through unchanged.
     */
    override val hespApi: HespApi

    override val metrics: Metrics

    override val abr: Abr

    override val latencyManager: LatencyManager

    init {
        // Construction is only allowed on the main thread; the assertion is made before any
        // runtime or bridge work starts.
        ThreadUtil.assertMainThread()
        val applicationContext: Context = context.applicationContext
        // The shared runtime is initialised before the bridge is created, because initJs below
        // needs the runtime to be running.
        ValsaFenGlobalImpl.getSharedInstance(applicationContext).initRuntime()
        mediaControllerFactory = MediaControllerFactory(lifecycleManager)
        httpClientBridge = HttpClientBridge(network)
        coreContentPlayerBridge = CoreContentPlayerBridge().apply {
            // The network configuration from the player config, this container, the HTTP bridge
            // and the controller factory are all handed to the core in one initialisation call.
            initJs(
                PlayerConfiguration(config.networkConfiguration),
                this@BridgeContentPlayer,
                httpClientBridge,
                mediaControllerFactory,
            )
            // Registering the listener right after initialisation means callbacks such as onError
            // or onLoadStart arrive at this object from then on.
            setEventsListener(this@BridgeContentPlayer)
        }

        // Each adapter takes a sub-bridge that only exists once the bridge has been initialised,
        // so these lines must stay after the bridge is built.
        textTrackListAdapter = TextTrackListSync(coreContentPlayerBridge.textTrackListBridge, textTracks)
        videoTrackListAdapter = VideoTrackListAdapter(coreContentPlayerBridge.videoTrackListBridge, videoTracks)
        audioTrackListAdapter = AudioTrackListAdapter(coreContentPlayerBridge.audioTrackListBridge, audioTracks)
        hespApi = coreContentPlayerBridge.hespApi
        metrics = MetricsAdapter(coreContentPlayerBridge.metricsBridge)
        abr = AbrControllerAdapter(coreContentPlayerBridge.abrControllerBridge)
        latencyManager = coreContentPlayerBridge.latencyManagerBridge
    }

    /**
     * A new TimeRanges object is converted from the core's ranges on every call, so callers get a
     * snapshot rather than a live view; the same holds for getPlayed and getSeekable.
     */
    override fun getBuffered(): TimeRanges {
        return TimeRangesConverter.fromCoreTimeRanges(coreContentPlayerBridge.bufferedBridge)
    }

    override fun getPlayed(): TimeRanges {
        return TimeRangesConverter.fromCoreTimeRanges(coreContentPlayerBridge.playedBridge)
    }

    override fun getSeekable(): TimeRanges {
        return TimeRangesConverter.fromCoreTimeRanges(coreContentPlayerBridge.seekableBridge)
    }

    override fun onContentProtectionError(
        errorId: Int,
        errorMessage: String,
        url: String,
        statusCode: Int,
        statusText: String,
        response: String,
        subCode: Int,
    ) {
        // All of the core's failure details, including HTTP status, response body and subcode, are
        // packed into a single exception, and the numeric id is mapped to an ErrorCode.
        val error = ContentProtectionException(
            ErrorCode.fromId(errorId),
            errorMessage,
            url,
            statusCode,
            statusText,
            response,
            subCode,
        )
        dispatchEvent(ContentProtectionErrorDispatch(PlayerEventTypes.CONTENTPROTECTIONERROR, Date(), error))
    }

    override fun onError(errorId: Int, errorMessage: String) {
        // The event is built first, but the error field is set before dispatch, so listeners that
        // read error while handling the event see the new message.
        val e = ErrorEvent(Date(), ValsaFenException(ErrorCode.fromId(errorId), errorMessage))
        error = errorMessage
        dispatchEvent(e)
    }

    /**
     * The current time is read from the bridge when the event is built, not passed in by the core.
     */
    override fun onMediaEncrypted(initDataType: String, initData: String) {
        dispatchEvent(
            EncryptedEvent(
                PlayerEventTypes.ENCRYPTED,
                Date(),
                currentTime,
                initDataType,
                initData,
            ),
        )
    }

    override fun onSegmentNotFound(time: Double, error: String, index: Int) {
        dispatchEvent(
            SegmentNotFoundEvent(
                PlayerEventTypes.SEGMENTNOTFOUND,
                Date(),
                time,
                error,
                index,
            ),
        )
    }

    override fun setAspectRatio(aspectRatio: AspectRatio) {
        // no-op
    }

    override fun getPreload(): PreloadType {
        // The core reports preload as a string that is upper-cased and looked up by enum constant
        // name; for example "metadata" is looked up as METADATA, and valueOf throws if no constant
        // matches.
        return PreloadType.valueOf(coreContentPlayerBridge.preloadString.uppercase(Locale.getDefault()))
    }

    override fun setPreload(preload: PreloadType) {
        coreContentPlayerBridge.setPreloadString(preload.type)
    }

    /**
     * The source is stored before the core is asked to load it, so it is kept even if loading
     * fails; both source and config go to the core as JSON.
     */
    override fun setSource(source: SourceDescription?, config: ValsaFenConfig, callback: ResultCallback<Void>?) {
        this.source = source
        coreContentPlayerBridge.setSource(
            ValsaFenSerializer.toJson(source),
            ValsaFenSerializer.toJson(config),
            ResultCallbackAdapter(callback),
        )
    }

    /**
     * Width and height come from the view holder, which onResize updates, while videoWidth and
     * videoHeight below are read from the core.
     */
    override val width: Int
        get() = viewsHolder.width

    override val height: Int
        get() = viewsHolder.height;

    override fun play() {
        coreContentPlayerBridge.play()
    }

    override fun pause() {
        coreContentPlayerBridge.pause()
    }

    override fun getCurrentTime(): Double {
        return coreContentPlayerBridge.currentTime
    }

    override fun setCurrentTime(time: Double) {
        coreContentPlayerBridge.setCurrentTime(time)
    }

    override fun getCurrentProgramDateTime(): Date? {
        // The core returns a nullable epoch value that is truncated to a whole number of
        // milliseconds for Date; for example 1500.9 becomes Date(1500).
        val time = coreContentPlayerBridge.currentProgramDateTimeEpoch
        return if (time != null) {
            Date(time.toLong())
        } else {
            null
        }
    }

    override fun setCurrentProgramDateTime(date: Date?) {
        // A null date is ignored, so the player's program date time is left as it was.
        date?.let {
            coreContentPlayerBridge.setCurrentProgramDateTimeEpoch(it.time)
        }
    }

    override fun getDuration(): Double {
        return coreContentPlayerBridge.duration
    }

    override fun getPlaybackRate(): Double {
        return coreContentPlayerBridge.playbackRate
    }

    override fun setPlaybackRate(rate: Double) {
        coreContentPlayerBridge.setPlaybackRate(rate)
    }

    override fun getVolume(): Double {
        return coreContentPlayerBridge.volume
    }

    override fun setVolume(volume: Double) {
        coreContentPlayerBridge.setVolume(volume)
    }

    override fun isMuted(): Boolean {
        return coreContentPlayerBridge.isMuted
    }

    override fun setMuted(muted: Boolean) {
        coreContentPlayerBridge.setMuted(muted)
    }

    override fun isSeeking(): Boolean {
        return coreContentPlayerBridge.isSeeking
    }

    override fun isPaused(): Boolean {
        return coreContentPlayerBridge.isPaused
    }

    override fun isEnded(): Boolean {
        return coreContentPlayerBridge.isEnded
    }

    override fun getReadyState(): ReadyState {
        // The core reports ready state as an integer, and ReadyState.from turns it into the enum.
        return ReadyState.from(coreContentPlayerBridge.readyStateNum)
    }

    override val videoWidth: Int
        get() {
            return coreContentPlayerBridge.videoWidth
        }

    override val videoHeight: Int
        get() {
            return coreContentPlayerBridge.videoHeight
        }

    override fun getSurface(): Surface? {
        // The surface is read from the view holder, while setSurface hands the surface only to the
        // core, so the value returned here is not necessarily the last one set.
        return viewsHolder.surface
    }

    override fun setSurface(surface: Surface?) {
        coreContentPlayerBridge.setSurface(surface)
    }

    override fun reset(callback: ResultCallback<Void>?) {
        // The error is cleared at once, before the core finishes its asynchronous reset.
        error = null

        // The surface is cleared and the base class reset runs in both outcomes, so a failed core
        // reset still resets the Kotlin side and still invokes the caller's callback.
        coreContentPlayerBridge.reset(
            object : Callback<String?> {
                override fun onError(errorCode: ErrorCode, message: String) {
                    viewsHolder.clearSurface()

                    super@BridgeContentPlayer.reset(callback)
                }

                override fun onSuccess(result: String?) {
                    viewsHolder.clearSurface()

                    super@BridgeContentPlayer.reset(callback)
                }
            },
        )
    }

    override fun destroy(callback: ResultCallback<Void>?) {
        // The base class destroy and the caller's callback run only after the core reports back,
        // whether it succeeded or failed.
        coreContentPlayerBridge.destroy(
            object : Callback<String?> {
                override fun onError(errorCode: ErrorCode, message: String) {
                    super@BridgeContentPlayer.destroy(callback)
                }

                override fun onSuccess(result: String?) {
                    super@BridgeContentPlayer.destroy(callback)
                }
            },
        )
    }

    override fun onCanPlay() {
        // Lifecycle callbacks from the core become timestamped events, with the position read from
        // the bridge when the event is built.
        dispatchEvent(CanPlayEvent(PlayerEventTypes.CANPLAY, Date(), currentTime))
    }

    override fun onCanPlayThrough() {
        dispatchEvent(CanPlayThroughEvent(PlayerEventTypes.CANPLAYTHROUGH, Date(), currentTime))
    }

    override fun onContentProtectionSuccess() {
        dispatchEvent(ContentProtectionSuccessEvent(PlayerEventTypes.CONTENTPROTECTIONSUCCESS, Date(), ""))
    }

    override fun onDurationChange(newDuration: Double) {
        dispatchEvent(DurationChangeEvent2(PlayerEventTypes.DURATIONCHANGE, Date(), newDuration))
    }

    override fun onEnded() {
        dispatchEvent(EndedEvent2(Date(), currentTime))
    }

    override fun onLoadedData() {
        dispatchEvent(LoadedDataEvent(PlayerEventTypes.LOADEDDATA, Date(), currentTime))
    }

    override fun onLoadedMetadata() {
        dispatchEvent(LoadedMetadataEvent(PlayerEventTypes.LOADEDMETADATA, Date(), currentTime))
    }

    override fun onLoadStart() {
        dispatchEvent(LoadStartEvent(PlayerEventTypes.LOADSTART, Date()))
    }

    override fun onNoSupportedRepresentationFound() {
        dispatchEvent(
            NoSupportedRepresentationEvent(
                PlayerEventTypes.NOSUPPORTEDREPRESENTATIONFOUND,
                Date(),
            ),
        )
    }

    override fun onPause() {
        dispatchEvent(PauseEvent2(Date(), currentTime))
    }

    override fun onPlay() {
        dispatchEvent(PlayEvent2(Date(), currentTime))
    }

    override fun onPlaying() {
        // The shutter is removed before the playing event is dispatched, so listeners get the
        // event after the video is already uncovered.
        val event = PlayingEvent2(Date(), currentTime)
        viewsHolder.removeShutter()
        dispatchEvent(event)
    }

    override fun onProgress() {
        dispatchEvent(ProgressEvent2(PlayerEventTypes.PROGRESS, Date(), currentTime))
    }

    override fun onRateChange(rate: Double) {
        // The rate in the event is read back from the bridge through playbackRate, not taken from
        // the rate argument.
        dispatchEvent(RateChangeEvent(Date(), currentTime, playbackRate))
    }

    override fun onReadyStateChange(time: Double, readyStateNum: Int) {
        // The readyStateNum from the core is converted the same way as in getReadyState, but the
        // time comes from the currentTime getter and not from the time argument.
        dispatchEvent(ReadyStateChangeEvent(Date(), currentTime, ReadyState.from(readyStateNum)))
    }

    override fun onResize(width: Int, height: Int) {
        // The view holder gets the new size before the resize event goes out, so any
        // size-dependent view work is done before listeners run.
        viewsHolder.setSize(width, height)
        dispatchEvent(ResizeEvent(Date(), currentTime, width, height))
    }

    override fun onSeeked(time: Double) {
        // TODO: is "time" coming from JS expected to be passed along instead of currentTime?
        dispatchEvent(SeekedEvent2(Date(), currentTime))
    }

    override fun onSeeking(time: Double) {
        // TODO: is "time" coming from JS expected to be passed along instead of currentTime?
        dispatchEvent(SeekingEvent2(Date(), currentTime))
    }

    override fun onSourceChange() {
        // The event carries the source stored by setSource and always marks the pipeline as
        // LEGACY.
        dispatchEvent(SourceChangeEventImpl(Date(), source, PlaybackPipeline.LEGACY))
    }

    override fun onTimeUpdate(time: Double) {
        // Each time update becomes a progress event that carries the current program date time,
        // which is null when the core reports none.
        dispatchEvent(ProgressEvent(Date(), currentTime, currentProgramDateTime))
    }

    override fun onVolumeChange(time: Double, muted: Boolean) {
        // The volume is read back from the bridge, and the muted argument is not placed in the
        // event.
        dispatchEvent(VolumeChangeEvent(Date(), currentTime, volume))
    }

    override fun onWaiting() {
        dispatchEvent(WaitingEvent2(Date(), currentTime))
    }

    /**
     * Turns the core's string callback into the API's result callback. Success and error both call
     * onResult with null, so the caller only learns that the operation finished; the error code
     * and message are not passed on.
     */
    private class ResultCallbackAdapter(private val callback: ResultCallback<Void>?) : Callback<String?> {
        override fun onError(errorCode: ErrorCode, message: String) {
            if (callback != null) {
                callback.onResult(null)
            }
        }

        override fun onSuccess(result: String?) {
            if (callback != null) {
                callback.onResult(null)
            }
        }
    }

    object Factory : ContentPlayerFactory {
        /**
         * Only the first entry of the source list is checked, and an empty list cannot be played.
         * If that entry asks for the MEDIA3 pipeline, the answer is false. If it has no type, the
         * type is guessed from its URL. Progressive types and MILLICAST are rejected, and anything
         * else is accepted.
         */
        override fun canPlaySource(source: SourceDescription): Boolean {
            // This Content Player cannot play when 'playback pipeline' is explicitly set to Media3.
            val src = source.sources.firstOrNull() ?: return false
            if (src.playbackPipeline == PlaybackPipeline.MEDIA3) {
                return false
            }
            val sourceType = src.type ?: SourceTypeDetector.guessSourceTypeFromUrl(src.src)
            // Progressive and Millicast sources are not handled by this player.
            return !SourceTypeDetector.isProgressiveSourceType(sourceType) && sourceType != SourceType.MILLICAST
        }

        /**
         * The factory keeps no state and returns a new player on each call, so the main-thread
         * rule of the constructor applies to every createPlayer call.
         */
        override fun createPlayer(
            context: Context,
            viewsHolder: VideoSurfaceController,
            config: ValsaFenConfig,
            lifecycleManager: AppLifecycleTracker,
            network: DefaultNetwork,
        ): ContentPlayer {
            return BridgeContentPlayer(
                context,
                config,
                network,
                viewsHolder,
                lifecycleManager,
            )
        }

        /**
         * Players made by this factory are reported as the FMP4 content player type.
         */
        override fun getContentPlayerType(): ContentPlayerType {
            return ContentPlayerType.FMP4
        }
    }

    companion object {
        // Empty static methods without a body.
        @JvmStatic
        fun placeholderOne() {}

        @JvmStatic
        fun placeholderTwo() {}

        @JvmStatic
        fun placeholderThree() {}
    }
}
