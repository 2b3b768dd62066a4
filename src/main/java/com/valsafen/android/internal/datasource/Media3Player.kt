/*
 * Adapts a Media3 ExoPlayer to the content player interface, building it with a read-only cache
 * data source chain, an offline-capable DRM session provider, a network load error policy, a
 * custom track selector, an ABR-driven load control and a live speed controller. Public calls such
 * as play, seek and preload set local flags and then forward to the ExoPlayer. Its listener and
 * analytics callbacks flow back into the SDK's events, track lists and cues. Timeline callbacks
 * keep a window offset, seekable range and duration that every reported time is built from. Track
 * selection is always rebuilt whole in updateTrackSelection, and a mutation counter makes nested
 * changes apply once. All track types stay disabled until rendering is requested, and a play
 * request made before that waits until the next tracks change.
 */
package com.valsafen.android.internal.datasource

import android.content.Context
import android.util.Base64
import android.util.Log
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.DrmInitData
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.dash.manifest.Period
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.drm.DrmUtil
import androidx.media3.exoplayer.drm.MediaDrmCallbackException
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId
import androidx.media3.exoplayer.util.EventLogger
import androidx.media3.extractor.metadata.emsg.EventMessage
import androidx.media3.extractor.metadata.id3.Id3Frame
import androidx.media3.extractor.text.CuesWithTiming
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.cache.CacheStorageType
import com.valsafen.android.api.error.ContentProtectionException
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.hesp.HespApi
import com.valsafen.android.api.latency.LatencyConfiguration
import com.valsafen.android.api.latency.LatencyManager
import com.valsafen.android.api.metrics.Metrics
import com.valsafen.android.api.player.AspectRatio
import com.valsafen.android.api.player.PreloadType
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrack
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.api.source.PlaybackPipeline
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.timerange.TimeRanges
import com.valsafen.android.core.jsenv.AppContextHelper
import com.valsafen.android.internal.h.DefaultAbr
import com.valsafen.android.internal.h.PlayerAbr
import com.valsafen.android.internal.abrcache.CacheAwareTrackSelection
import com.valsafen.android.internal.abrcache.TrackSelector
import com.valsafen.android.internal.bandwidth.AdaptiveBandwidthMeter
import com.valsafen.android.internal.bandwidth.NetworkLoadErrorHandlingPolicy
import com.valsafen.android.internal.cache.media3.MediaCacheHolder
import com.valsafen.android.internal.cache2.CachingDataSource
import com.valsafen.android.internal.commonutils.SourceTypeDetector
import com.valsafen.android.internal.commonutils.TagLogger
import com.valsafen.android.internal.contentplayer.AbstractContentPlayer
import com.valsafen.android.internal.contentplayer.ContentPlayerDefaults
import com.valsafen.android.internal.contentplayer.ContentPlayerType
import com.valsafen.android.internal.core.ValsaFenGlobalImpl
import com.valsafen.android.internal.downloads.findBySource
import com.valsafen.android.internal.drm.ContentProtectionIntegrationRegistry
import com.valsafen.android.internal.drm3.OfflineDrmSessionProvider
import com.valsafen.android.internal.event.ContentProtectionErrorDispatch
import com.valsafen.android.internal.event.ContentProtectionSuccessEvent
import com.valsafen.android.internal.event.DurationChangeEvent2
import com.valsafen.android.internal.event.EncryptedEvent
import com.valsafen.android.internal.event.EndedEvent2
import com.valsafen.android.internal.event.ErrorEvent
import com.valsafen.android.internal.event.LoadStartEvent
import com.valsafen.android.internal.event.PauseEvent2
import com.valsafen.android.internal.event.PlayEvent2
import com.valsafen.android.internal.event.PlayingEvent2
import com.valsafen.android.internal.event.ProgressEvent
import com.valsafen.android.internal.event.ProgressEvent2
import com.valsafen.android.internal.event.RateChangeEvent
import com.valsafen.android.internal.event.ResizeEvent
import com.valsafen.android.internal.event.SeekedEvent2
import com.valsafen.android.internal.event.SeekingEvent2
import com.valsafen.android.internal.event.SourceChangeEventImpl
import com.valsafen.android.internal.event.VolumeChangeEvent
import com.valsafen.android.internal.event.WaitingEvent2
import com.valsafen.android.internal.hesp2.LatencyHespApi
import com.valsafen.android.internal.hls.HlsDateRangeExtractor
import com.valsafen.android.internal.lifecycle.AppLifecycleTracker
import com.valsafen.android.internal.livelatency.DEFAULT_HESP_LATENCY_CONFIGURATION
import com.valsafen.android.internal.livelatency.LiveLatencyController
import com.valsafen.android.internal.metadata.PeriodMetadata
import com.valsafen.android.internal.metrics.ExoPlayerMetrics
import com.valsafen.android.internal.network.DefaultNetwork
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.ContentPlayerFactory
import com.valsafen.android.internal.ranges.DoubleRange
import com.valsafen.android.internal.ranges.TimeRangesConverter
import com.valsafen.android.internal.subtitle2.CueTimeline
import com.valsafen.android.internal.subtitle2.isVisibleTextTrackKind
import com.valsafen.android.internal.surface.VideoSurfaceController
import com.valsafen.android.internal.text.CustomRenderersFactory
import com.valsafen.android.internal.texttrack2.AudioTrackAdapter
import com.valsafen.android.internal.texttrack2.BaseTextTrackAdapter
import com.valsafen.android.internal.texttrack2.EmsgTextTrackAdapter
import com.valsafen.android.internal.texttrack2.Id3TextTrackAdapter
import com.valsafen.android.internal.texttrack2.MediaTextTrack
import com.valsafen.android.internal.texttrack2.ThumbnailTrackController
import com.valsafen.android.internal.texttrack2.TimecodeTrackAdapter
import com.valsafen.android.internal.texttrack2.VideoTrackAdapter
import com.valsafen.android.internal.metadata2.CueMetadataEntry
import com.valsafen.android.internal.metadata2.TimeCodeEntry
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.util.TagEnabledListener
import java.util.Date
import kotlin.math.abs
import kotlin.time.Duration
import kotlin.time.Duration.Companion.microseconds
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Tag that gates the event logger: Media3Logger only writes while it is enabled, and
 * Media3TagListener attaches or detaches the logger when the tag is switched at runtime.
 */
private const val LOG_TAG = "THEO_Media3"

/**
 * Built through Media3PlayerFactory; init creates and wires the ExoPlayer, and destroy releases
 * it, after which no other member should be called.
 */
class Media3Player(
    private val context: Context,
    private val viewsHolder: VideoSurfaceController,
    private val config: ValsaFenConfig,
    private val network: DefaultNetwork,
    private val contentProtectionIntegrationInitProvider: ContentProtectionIntegrationRegistry,
) : AbstractContentPlayer() {
    /**
     * Assigned once in init after all listeners are attached; every playback call and every getter
     * reads its position and state relative to the current window.
     */
    internal val exoplayer: ExoPlayer
    /**
     * Main-dispatcher scope for the time update loop, errorTextTrack and the tag listener's
     * attach/detach; destroy cancels it, which also stops any running time update loop.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private val trackSelector: TrackSelector
    /**
     * Kept so destroy can unregister the same listener instance from TagLogger.
     */
    private val logTagWatcher: TagEnabledListener

    /**
     * The whole description as given to setSource; only its first typed source is ever played, and
     * null means no source, which makes preload and prepare do nothing.
     */
    private var source: SourceDescription? = null
    /**
     * First entry of source, read by handleTimelineChanged to decide whether HLS date range cues
     * are extracted.
     */
    private var typedSource: TypedSource? = null
    private var surface: Surface? = null

    // Information about the current window. A window is the range in the timeline that is visible to
    // the user. For VOD, it's simply the entire duration. For live, it's limited to the sliding window.
    private var window = Timeline.Window().apply {
        // Starts as a placeholder, so getWindowStartTimeMs returns null and program date time
        // calls do nothing until a real timeline arrives; reset restores the placeholder.
        isPlaceholder = true
    }

    // Absolute position of the start of the current window, in milliseconds.
    private var windowAbsolutePositionMs = 0L

    // Reused when looking up periods in the timeline.
    private var scratchPeriod = Timeline.Period()

    /**
     * NONE leaves the player idle until play or a seek; METADATA prepares only; AUTO prepares and,
     * once the duration is known and finite, also enables rendering.
     */
    private var preload = PreloadType.NONE

    /**
     * A play request that arrived while rendering was pending; onRenderingReady turns it into
     * exoplayer.play(), pause clears it, and while it is set isPaused reports false.
     */
    private var playWhenRendering = false
    /**
     * Set by ensureRenderingEnabled and cleared by onRenderingReady on the next tracks change;
     * while set, buffered reports nothing, ready state stays at HAVE_METADATA and isEnded is
     * false.
     */
    private var enableRenderingRequested = false
    /**
     * While false, updateTrackSelection disables audio, video, text and metadata, so the player
     * can load the timeline without selecting or decoding any track.
     */
    private var renderingEnabled: Boolean = false
    /**
     * Set on the first non-empty Tracks and only cleared by reset; together with a known duration
     * it lifts the ready state above HAVE_NOTHING.
     */
    private var hasTracks = false
    /**
     * Limits selectInitialTracks to the first tracks change after a source is set; reset clears it
     * for the next source.
     */
    private var initialTracksSelected = false

    /**
     * Set by onSeekStart on a seek discontinuity and cleared by endSeeking once the ready state
     * reaches HAVE_FUTURE_DATA or playback starts.
     */
    private var seeking = false
    /**
     * True when the ExoPlayer paused itself at the end of a media item, which happens when a
     * preloaded item follows; isEnded then reports true though the state is not ENDED.
     */
    private var isPausedAfterEnd = false

    /**
     * Last buffered position, in window-relative milliseconds, that a progress event was sent for;
     * a new event needs a move of more than 100 ms.
     */
    private var lastBufferedPosition = 0L
    /**
     * Start, in seconds, of the played range still open; getPlayedRanges closes it at the current
     * time.
     */
    private var lastSeekTime = 0.0
    /**
     * Seekable start of the previous timeline, so cues are only pruned when the start moves
     * forward.
     */
    private var lastSeekableStart = 0.0
    /**
     * NaN compares unequal to every value, so the first time update after construction or reset is
     * always dispatched.
     */
    private var lastTimeUpdate = Double.NaN
    /**
     * Last DRM init data an encrypted event was sent for; the same data arriving again with the
     * next format change sends nothing.
     */
    private var lastDrmInitData: DrmInitData? = null
    /**
     * Starts true so that no PAUSE event is sent before the first play; dispatchPauseChange only
     * emits on a change of this value.
     */
    private var lastPaused = true
    /**
     * Only its message is exposed, through getError; reset clears it.
     */
    private var lastError: ValsaFenException? = null

    /**
     * NaN until the first non-placeholder timeline, positive infinity for live or unknown
     * durations, otherwise the window duration in seconds.
     */
    private var duration = Double.NaN
    /**
     * Closed played ranges; the range still being played is added on demand by getPlayedRanges.
     */
    private var playedRanges: TimeRangesConverter = TimeRangesConverter.empty()
    /**
     * One range built from the latest timeline; while empty, setCurrentTime seeks without
     * clipping.
     */
    private var seekableRanges: TimeRangesConverter = TimeRangesConverter.empty()
    /**
     * Kept apart from the ExoPlayer volume because muting sets the player to 0 while this value is
     * retained for unmuting.
     */
    private var volume = 1.0
    private var muted = false

    // Number of open track selection mutations; the selection is applied once it drops back to zero.
    @JvmField
    var pendingTrackSelectionMutations: Int = 0

    /**
     * Adapters keyed by TrackGroup and created with getOrPut, so a group that disappears and comes
     * back reuses its adapter; entries are only removed by reset.
     */
    private val audioTrackMap = mutableMapOf<TrackGroup, AudioTrackAdapter>()
    private val videoTrackMap = mutableMapOf<TrackGroup, VideoTrackAdapter>()
    private val textTrackMap = mutableMapOf<TrackGroup, MediaTextTrack>()

    /**
     * Formats seen for periods being read ahead of the current one; onTracksChanged applies the
     * entry when its period becomes current, and timeline changes drop entries for periods that
     * left.
     */
    private val readingVideoFormat = mutableMapOf<MediaPeriodId, Format>()
    private val readingAudioFormat = mutableMapOf<MediaPeriodId, Format>()
    /**
     * At most one adapter each for ID3, EMSG and timecode, shared by every metadata group of that
     * kind.
     */
    private val metadataTrackMap = mutableMapOf<TextTrackType, BaseTextTrackAdapter<out Metadata.Entry>>()
    /**
     * Single thumbnail controller, created by the first image group and destroyed by reset.
     */
    private var thumbnailTrack: ThumbnailTrackController? = null

    private val playerMetrics: ExoPlayerMetrics

    // The active selection overrides. Each change is applied as a track selection mutation.
    var audioSelectionOverride: TrackSelectionOverride? = null
        set(value) {
            // The counter is raised before assigning, so nothing applies during the assignment;
            // the finally block lowers it and calls updateTrackSelection, which returns early
            // while an outer mutation is still open. For example, reset sets six of these fields
            // inside its own batch and the selection is rebuilt once.
            try {
                pendingTrackSelectionMutations++
                field = value
            } finally {
                pendingTrackSelectionMutations--
                updateTrackSelection()
            }
        }

    /**
     * Applied only while rendering is enabled; until then the value is stored and takes effect on
     * the next rebuild after rendering turns on.
     */
    var videoSelectionOverride: TrackSelectionOverride? = null
        set(value) {
            try {
                pendingTrackSelectionMutations++
                field = value
            } finally {
                pendingTrackSelectionMutations--
                updateTrackSelection()
            }
        }

    var textSelectionOverride: TrackSelectionOverride? = null
        set(value) {
            try {
                pendingTrackSelectionMutations++
                field = value
            } finally {
                pendingTrackSelectionMutations--
                updateTrackSelection()
            }
        }

    // The selection enabled states, used to switch any selection on / off.
    // Each change is applied as a track selection mutation.
    var audioEnabled: Boolean = true
        set(value) {
            try {
                pendingTrackSelectionMutations++
                field = value
            } finally {
                pendingTrackSelectionMutations--
                updateTrackSelection()
            }
        }

    /**
     * False disables the video track type in the selector even while rendering is enabled.
     */
    var videoEnabled: Boolean = true
        set(value) {
            try {
                pendingTrackSelectionMutations++
                field = value
            } finally {
                pendingTrackSelectionMutations--
                updateTrackSelection()
            }
        }

    /**
     * False does not disable the text type; it makes the selector ignore every selection flag
     * except forced, so only forced text tracks can still be picked.
     */
    var textEnabled: Boolean = true
        set(value) {
            try {
                pendingTrackSelectionMutations++
                field = value
            } finally {
                pendingTrackSelectionMutations--
                updateTrackSelection()
            }
        }

    /**
     * Network factory at the bottom of the cache chain; applySource sets the source's headers as
     * default request properties and reset clears them.
     */
    private val httpDataSourceFactory = NetworkDataSource.Factory(network)

    /**
     * One value caps both audio and video bitrate; it comes from the source's ABR settings and is
     * overwritten by a caching task's bandwidth when one is found.
     */
    private var maxBitrate: Long? = null

    // setting the metadata track selection, mostly similar to the selection overrides but there can be multiple
    private val metadataSelectionOverrides = ArrayList<TrackSelectionOverride>();

    /**
     * Filled from a caching task's preferred selection and passed to the selector; empty arrays
     * set no preference.
     */
    private var preferredAudioLanguages: Array<String> = arrayOf()
    private var preferredTextLanguages: Array<String> = arrayOf()

    /**
     * Every text, metadata and thumbnail track added to textTracks is also registered here, and
     * handleCues calls timeMarchesOn after non-empty caption cues.
     */
    private val textTrackCueUpdater = CueTimeline(this)
    /**
     * Fed from the current window by handleTimelineChanged when the typed source has
     * isHlsDateRange set; its track is pruned together with the others when the live window
     * slides.
     */
    private val dateRangeExtractor = HlsDateRangeExtractor(textTracks, textTrackCueUpdater)

    /**
     * The same object supplies the ABR strategy to updateTrackSelection and drives AbrLoadControl,
     * and getAbr returns it.
     */
    private val playerAbr = PlayerAbr(this, DefaultAbr())
    /**
     * Installed as the ExoPlayer's live playback speed control, given the player after build,
     * configured per source in applySource and returned as the latency manager.
     */
    private val liveLatencyController = LiveLatencyController()
    private val hesp = LatencyHespApi(this, liveLatencyController)
    /**
     * Passed to the ExoPlayer builder, switched per source type in applySource and reset when a
     * resume turns out to be stalled.
     */
    private val bandwidthMeter =
        AdaptiveBandwidthMeter(context)

    /**
     * Tells the player registry which sources this class accepts and constructs instances for
     * them.
     */
    object Media3PlayerFactory : ContentPlayerFactory {
        override val contentPlayerType: ContentPlayerType
            get() = ContentPlayerType.MEDIA3

        // Only the first typed source is checked; a LEGACY playback pipeline is always refused,
        // and a missing type is guessed from the URL.
        override fun canPlaySource(source: SourceDescription): Boolean {
            val typedSource = source.sources.firstOrNull() ?: return false
            if (typedSource.playbackPipeline == PlaybackPipeline.LEGACY) {
                return false
            }
            val sourceType = typedSource.type
                ?: SourceTypeDetector.guessSourceTypeFromUrl(typedSource.src)
            // Used as an expression over an enum, so the compiler requires every SourceType to be
            // listed here; the two types after HESP are refused.
            return when (sourceType) {
                SourceType.MP4,
                SourceType.DASH,
                SourceType.HLS,
                SourceType.HLSX,
                SourceType.WAV,
                SourceType.MP3,
                SourceType.MKV,
                SourceType.AAC,
                SourceType.HESP -> true
                SourceType.MILLICAST -> false
                SourceType.THEOLIVE -> false
            }
        }

        // The content protection registry comes from the shared global instance rather than from
        // the caller.
        override fun createPlayer(
            context: Context,
            viewsHolder: VideoSurfaceController,
            config: ValsaFenConfig,
            lifecycleManager: AppLifecycleTracker,
            network: DefaultNetwork,
        ): ContentPlayer {
            return Media3Player(
                context,
                viewsHolder,
                config,
                network,
                ValsaFenGlobalImpl.getSharedInstance(context).contentProtectionIntegrationInitProvider,
            )
        }
    }

    init {
        // Tracks whose sample MIME type is this string are classed as metadata tracks;
        // addMetadataTrackGroup matches the same literal to create the timecode adapter.
        MimeTypes.registerCustomMimeType("application/timecode", "application/timecode", C.TRACK_TYPE_METADATA)
        val valsaFenGlobal = ValsaFenGlobal.getSharedInstance(context)
        val theoCache = valsaFenGlobal.cache

        // The same cache instance backs the data source chain and the cache-aware track selection
        // below.
        val cache = MediaCacheHolder.getCache(context)
        val persistentStorage = AppContextHelper.getSingleTon().persistentStorage

        // Reads are served from the cache where present; misses go upstream through
        // CachingDataSource, which wraps the network factory.
        val cacheDataSourceFactory = CacheDataSource.Factory().apply {
            setCache(cache)
            setCacheWriteDataSinkFactory(null) // read-only: nothing is written to the cache here
            setUpstreamDataSourceFactory(
                CachingDataSource.Factory(
                    persistentStorage,
                    httpDataSourceFactory,
                )
            )
        }

        // DefaultDataSource handles local URI schemes itself and passes network URIs to the cache
        // chain.
        val dataSourceFactory = DefaultDataSource.Factory(context, cacheDataSourceFactory)
        // The load error policy receives this player and the network configuration, and DRM
        // sessions come from OfflineDrmSessionProvider with the global cache.
        val mediaSourceFactory =
            MediaSourceFactory(dataSourceFactory)
                .setDrmSessionManagerProvider(
                    OfflineDrmSessionProvider(network, theoCache, contentProtectionIntegrationInitProvider)
                )
                .setLoadErrorHandlingPolicy(
                    NetworkLoadErrorHandlingPolicy(
                        this,
                        config.networkConfiguration,
                    )
                )

        // Receives the same cache and cache key factory as the data source chain.
        val trackSelectionFactory = CacheAwareTrackSelection.Factory(
            cache,
            MediaCacheHolder.cacheKeyFactory,
            persistentStorage
        )
        trackSelector = TrackSelector(
            context,
            trackSelectionFactory,
        )
        val renderersFactory = CustomRenderersFactory(context, true)
        // Shares playerAbr with the selection parameters, so both read the same ABR object.
        val loadControl = AbrLoadControl(playerAbr)
        val builder = ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .setTrackSelector(trackSelector)
            .setBandwidthMeter(bandwidthMeter)
            .setRenderersFactory(renderersFactory)
            .setLoadControl(loadControl)
            .setLivePlaybackSpeedControl(liveLatencyController)
        // The listeners are added right after build, before any media item is set, so no callback
        // is missed.
        val player = builder.build()

        val listener = Media3PlayerListener()
        player.addListener(listener)

        player.addAnalyticsListener(Media3AnalyticsListener())

        // The logger is created in every case but only attached when the tag is already enabled;
        // otherwise Media3TagListener attaches it later.
        val logger = Media3Logger()
        if (TagLogger.isTagEnabled(LOG_TAG)) {
            player.addAnalyticsListener(logger)
        }

        logTagWatcher = Media3TagListener(logger)
        TagLogger.addTagEnabledListener(logTagWatcher)

        // exoplayer has to be assigned before the latency controller, metrics and
        // updateTrackSelection use it.
        exoplayer = player
        liveLatencyController.setPlayer(exoplayer)
        playerMetrics = ExoPlayerMetrics(exoplayer)
        // renderingEnabled is false here, so the first parameters disable every track type until
        // rendering is requested.
        updateTrackSelection()
    }

    // Marks the text track with the given format as errored and disables it.
    internal fun errorTextTrack(trackFormat: Format): Job =
        scope.launch {
            // Runs on the main dispatcher, so the track change happens on the main thread whoever
            // calls; only the first adapter whose format equals the given one is changed, and none
            // matching means no change.
            textTrackMap.values
                .firstOrNull { it.format == trackFormat }
                ?.track?.apply {
                    readyState = TextTrackReadyState.ERROR
                    mode = TextTrackMode.DISABLED
                }
        }

    // Batches track selection changes: the selection is applied once the outermost mutation ends.
    internal fun mutateTrackSelection(block: () -> Unit): Unit {
        // Each nested call raises the counter; for example an outer call makes it 1, a setter
        // inside goes to 2 and back to 1 and skips the update, and the outer finally drops it to 0
        // and applies once, even if the block throws.
        try {
            pendingTrackSelectionMutations++
            block()
        } finally {
            pendingTrackSelectionMutations--
            updateTrackSelection()
        }
    }

    /**
     * With no current source the description simply becomes the source; otherwise its first entry
     * is appended as the next media item with no latency configuration, and switchToPreloaded
     * later moves to it.
     */
    override fun preloadSource(source: SourceDescription, config: ValsaFenConfig) {
        if (this.source == null) {
            setSource(source, config, ResultCallback<Void> { })
        } else {
            val firstSource = source.sources.first()
            // pause when the current item ends instead of continuing with the preloaded one
            exoplayer.setPauseAtEndOfMediaItems(true)
            exoplayer.addMediaItem(
                buildMediaItem(
                    firstSource,
                    firstSource.type ?: SourceTypeDetector.guessSourceTypeFromUrl(firstSource.src),
                    null,
                    source,
                )
            )
        }
    }

    override fun getSurface(): Surface? {
        return surface
    }

    /**
     * The surface is kept so getSurface returns the last value passed in, including null.
     */
    override fun setSurface(surface: Surface?) {
        this.surface = surface
        exoplayer.setVideoSurface(surface)
    }

    override fun getSource(): SourceDescription? {
        return source
    }

    /**
     * A null source or one without entries stops the player, but a source change event and a
     * success callback are still sent in both cases.
     */
    override fun setSource(source: SourceDescription?, config: ValsaFenConfig, callback: ResultCallback<Void>?) {
        this.source = source

        val firstSource: TypedSource? = source?.sources?.firstOrNull()
        if (firstSource != null && source != null) {
            this.typedSource = firstSource
            applySource(firstSource, source)
        } else {
            stopIfIdle()
        }
        dispatchEvent(SourceChangeEventImpl(Date(), source, PlaybackPipeline.MEDIA3))
        callback?.onResult(null)
    }

    override fun setAspectRatio(aspectRatio: AspectRatio) {
    }

    override fun getPreload(): PreloadType {
        return preload
    }

    override fun setPreload(preload: PreloadType) {
        this.preload = preload
        updatePreload()
    }

    /**
     * Runs after setPreload, after every duration change and at the end of applySource, so AUTO
     * enables rendering as soon as a finite duration is known; NONE does nothing.
     */
    internal fun updatePreload() {
        if (source == null) {
            return
        }
        when (preload) {
            PreloadType.AUTO -> {
                if (!duration.isInfinite() && !duration.isNaN()) {
                    // rendering is only enabled ahead of play once the duration is known
                    ensureRenderingEnabled()
                }
                prepareIfIdle()
            }
            PreloadType.METADATA -> {
                prepareIfIdle()
            }
            else -> {}
        }
    }

    /**
     * LOADSTART is sent only on the move out of idle, so repeated calls while loading send
     * nothing.
     */
    private fun prepareIfIdle() {
        if (source != null && exoplayer.playbackState == Player.STATE_IDLE) {
            exoplayer.prepare()
            dispatchEvent(LoadStartEvent(PlayerEventTypes.LOADSTART, Date()))
        }
    }

    override fun getVolume(): Double {
        return volume
    }

    override fun setVolume(volume: Double) {
        this.volume = volume
        applyVolume()
    }

    override fun isMuted(): Boolean {
        return muted
    }

    override fun setMuted(muted: Boolean) {
        this.muted = muted
        applyVolume()
    }

    /**
     * For example volume 0.8 muted gives 0.0 on the player, and unmuting restores 0.8.
     */
    private fun applyVolume() {
        exoplayer.volume = if (muted) 0.0f else volume.toFloat()
    }

    /**
     * On a fresh source rendering is off, so ensureRenderingEnabled leaves it pending and the
     * request is stored; isPaused turns false at once because of playWhenRendering, so PLAY is
     * sent before the player actually starts.
     */
    override fun play() {
        ensureRenderingEnabled()
        prepareIfIdle()

        // An ended item restarts from its default position instead of staying at the end.
        if (isEnded()) {
            exoplayer.seekToDefaultPosition()
        }

        if (isRenderingPending()) {
            playWhenRendering = true
        } else {
            exoplayer.play()
        }
        dispatchPauseChange()
    }

    private fun ensureReadyToPlay() {
        ensureRenderingEnabled()
        prepareIfIdle()
    }

    /**
     * True from the moment rendering is requested until the tracks change that follows, not only
     * while rendering is disabled.
     */
    private fun isRenderingPending(): Boolean {
        return !renderingEnabled || enableRenderingRequested
    }

    /**
     * Enabling goes through setRenderingEnabled, which rebuilds the selection so the track types
     * become selectable.
     */
    private fun ensureRenderingEnabled() {
        if (!renderingEnabled) {
            enableRenderingRequested = true
            setRenderingEnabled(true)
        }
    }

    // Called once the tracks are known; resumes a play request that waited for rendering.
    private fun onRenderingReady() {
        // Called on every tracks change but only acts while a request is open and rendering is on;
        // the refreshed state then reports buffering and ready state without the pending cap
        // before the stored play request is carried out.
        if (enableRenderingRequested && renderingEnabled) {
            enableRenderingRequested = false
            check(!isRenderingPending())
            onPlaybackStateUpdate()
            if (playWhenRendering) {
                playWhenRendering = false
                exoplayer.play()
            }
        }
    }

    /**
     * Used by applySource when preload is not AUTO, so a new source starts with all track types
     * disabled until play or a seek.
     */
    private fun releaseRenderingRequest() {
        enableRenderingRequested = false
        setRenderingEnabled(false)
    }

    /**
     * The played range is saved first, while isPlaying is still true, so it is closed at the pause
     * time.
     */
    override fun pause() {
        updatePlayed()
        playWhenRendering = false
        exoplayer.pause()
        dispatchPauseChange()
    }

    /**
     * Seeks into the next item and then removes index 0, leaving the preloaded item as the only
     * one; with no next item nothing happens.
     */
    override fun switchToPreloaded() {
        if (exoplayer.hasNextMediaItem()) {
            isPausedAfterEnd = false
            exoplayer.seekToNextMediaItem()
            exoplayer.removeMediaItem(0)
        }
    }

    /**
     * Window-relative milliseconds plus the window offset, in seconds; for example position 5_000
     * with offset 10_000 gives 15.0.
     */
    override fun getCurrentTime(): Double {
        return (exoplayer.currentPosition + windowAbsolutePositionMs).milliseconds.toDouble(DurationUnit.SECONDS)
    }

    override fun setCurrentTime(time: Double) {
        updatePlayed()
        val currentSeekable = seekableRanges
        // On a known, finite duration an infinite target becomes the end (positive) or 0.0
        // (negative). Infinity only reaches the default position when the duration is infinite or
        // still unknown.
        var to = if (time.isInfinite() && !duration.isInfinite() && !duration.isNaN()) {
            if (time > 0) duration else 0.0
        } else {
            time
        }
        // The target passes through clipToNearest of the seekable ranges only once a timeline has
        // produced them; before that the raw value is used.
        if (currentSeekable.isNotEmpty()) {
            to = currentSeekable.clipToNearest(to)
        }
        // Infinity or NaN becomes C.TIME_UNSET, which makes the ExoPlayer seek to the default
        // position, the live edge for live streams.
        val absoluteTo = if (to.isInfinite() || to.isNaN()) {
            C.TIME_UNSET
        } else {
            // Converted back to window-relative milliseconds; for example 15.0 s with an offset of
            // 10_000 ms seeks to 5_000.
            to.seconds.inWholeMilliseconds - windowAbsolutePositionMs
        }
        // Rendering and preparation are started first so a seek from an idle player also starts
        // loading.
        ensureRenderingEnabled()
        prepareIfIdle()
        exoplayer.seekTo(absoluteTo)
    }

    /**
     * Wall-clock time of the window start plus the position; null while the window is a
     * placeholder or has no start time.
     */
    override fun getCurrentProgramDateTime(): Date? {
        val programStart = getWindowStartTimeMs() ?: return null
        return Date(programStart + exoplayer.currentPosition)
    }

    override fun setCurrentProgramDateTime(programDateTime: Date?) {
        if (programDateTime == null) {
            return
        }
        val epochMs = programDateTime.time
        // For example window start 1_000_000 and a target of 1_030_000 seeks to 30_000; without a
        // window start time the call returns without seeking.
        val dvrTimeMs = epochMs - (getWindowStartTimeMs() ?: return)
        ensureRenderingEnabled()
        prepareIfIdle()
        // Targets before the window start are clamped to its beginning.
        exoplayer.seekTo(maxOf(dvrTimeMs, 0L))
    }

    private fun getWindowStartTimeMs(): Long? {
        return if (window.isPlaceholder || window.windowStartTimeMs == C.TIME_UNSET) {
            null
        } else {
            window.windowStartTimeMs
        }
    }

    override fun getPlaybackRate(): Double {
        return exoplayer.playbackParameters.speed.toDouble()
    }

    /**
     * Zero and negative rates are ignored; withSpeed keeps the current pitch.
     */
    override fun setPlaybackRate(playbackRate: Double) {
        if (playbackRate <= 0) {
            return
        }
        exoplayer.playbackParameters = exoplayer.playbackParameters.withSpeed(playbackRate.toFloat())
    }

    override fun isSeeking(): Boolean {
        return seeking
    }

    /**
     * Idle and ended always count as paused; otherwise the player is playing when playWhenReady is
     * set or a play request is waiting for rendering.
     */
    override fun isPaused(): Boolean {
        val isPaused =
            when (exoplayer.playbackState) {
                Player.STATE_IDLE,
                Player.STATE_ENDED,
                -> true
                else -> !exoplayer.playWhenReady && !playWhenRendering
            }
        return isPaused
    }

    /**
     * A pending rendering request keeps ENDED from counting, so a play that seeks back from the
     * end is not reported as ended again.
     */
    override fun isEnded(): Boolean {
        return if (isPausedAfterEnd) {
            true
        } else {
            val isEnded = exoplayer.playbackState == Player.STATE_ENDED
                            && source != null
                            && !isRenderingPending()
            isEnded
        }
    }

    /**
     * True when playback is wanted, not ended and error-free but the player is not playing, which
     * is how buffering during playback shows.
     */
    private fun isStalled(): Boolean {
        return !isPaused() && !isEnded() && exoplayer.playerError == null && !exoplayer.isPlaying
    }

    override fun getDuration(): Double {
        return duration
    }

    /**
     * Idle or missing duration or tracks gives HAVE_NOTHING; buffering or pending rendering gives
     * HAVE_METADATA; ready or ended gives HAVE_FUTURE_DATA.
     */
    private fun updateReadyState() {
        val playbackState = exoplayer.playbackState
        val newReadyState = when {
            playbackState == Player.STATE_IDLE || !hasMediaInfo() -> ReadyState.HAVE_NOTHING
            playbackState == Player.STATE_BUFFERING -> ReadyState.HAVE_METADATA
            // While rendering is pending no track is selected, so a READY state does not mean
            // decodable data.
            isRenderingPending() -> ReadyState.HAVE_METADATA
            playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED -> ReadyState.HAVE_FUTURE_DATA
            else -> ReadyState.HAVE_NOTHING
        }
        changeReadyState(newReadyState)
        // Reaching HAVE_FUTURE_DATA is what finishes a seek while paused.
        if (getReadyState() >= ReadyState.HAVE_FUTURE_DATA) {
            endSeeking()
        }
    }

    private fun hasMediaInfo(): Boolean {
        return !duration.isNaN() && hasTracks
    }

    /**
     * Ended playback is paused first, which saves the played range and sends PAUSE, and only then
     * is ENDED sent.
     */
    private fun onPlaybackStateUpdate() {
        updateReadyState()
        dispatchProgressIfChanged()
        if (isEnded()) {
            pause()
            dispatchEvent(EndedEvent2(Date(), currentTime))
        }
    }

    /**
     * Buffered position counts as 0 while rendering is pending, so progress reflects only loading
     * with tracks selected.
     */
    private fun dispatchProgressIfChanged() {
        val bufferedPosition = if (isRenderingPending()) {
            0L
        } else {
            exoplayer.bufferedPosition
        }
        val newBufferedPosition = bufferedPosition
        // For example 4_950 to 5_040 ms is a move of 90 and sends nothing, while 5_060 moves 110
        // and sends an event.
        if (abs(lastBufferedPosition - newBufferedPosition) > 100) {
            lastBufferedPosition = newBufferedPosition
            dispatchEvent(ProgressEvent2(
                PlayerEventTypes.PROGRESS,
                Date(),
                currentTime,
            ))
        }
    }

    /**
     * Includes the open range up to now while playing.
     */
    override fun getPlayed(): TimeRanges {
        return getPlayedRanges(exoplayer.isPlaying)
    }

    /**
     * Sends PAUSE or PLAY only when the paused state differs from the last one sent.
     */
    private fun dispatchPauseChange() {
        val paused = isPaused()
        if (lastPaused != paused) {
            lastPaused = paused
            if (paused) {
                dispatchEvent(PauseEvent2(Date(), currentTime))
            } else {
                dispatchEvent(PlayEvent2(Date(), currentTime))
                // After PLAY the stall check may add a WAITING event.
                onPlaybackResumed()
            }
        }
    }

    override fun getSeekable(): TimeRanges {
        return seekableRanges
    }

    override fun getVideoWidth(): Int {
        return exoplayer.videoSize.width
    }

    override fun getVideoHeight(): Int {
        return exoplayer.videoSize.height
    }

    override fun getAbr(): Abr {
        return playerAbr
    }

    override fun getHespApi(): HespApi {
        return hesp;
    }

    override fun getMetrics(): Metrics = playerMetrics

    override fun getLatencyManager(): LatencyManager = liveLatencyController

    override fun getError(): String? {
        return lastError?.message
    }

    /**
     * A repeated seek discontinuity at the same time while already seeking is ignored; a different
     * target while seeking sends another SEEKING.
     */
    private fun onSeekStart() {
        val currentTime = currentTime
        if (!seeking || lastSeekTime != currentTime) {
            updatePlayed()
            seeking = true
            lastSeekTime = currentTime
            dispatchEvent(SeekingEvent2(Date(), currentTime))
        }
    }

    /**
     * Does nothing unless a seek is open; otherwise sends SEEKED and a time update.
     */
    private fun endSeeking() {
        if (seeking) {
            val currentTime = currentTime
            seeking = false
            // The played range restarts at the landing point.
            lastSeekTime = currentTime
            dispatchEvent(SeekedEvent2(Date(), currentTime))
            dispatchTimeUpdate()
        }
    }

    /**
     * Sent with the program date time, which is null without a wall-clock window.
     */
    private fun dispatchTimeUpdate() {
        val newTime = currentTime
        if (lastTimeUpdate != newTime) {
            lastTimeUpdate = newTime
            dispatchEvent(ProgressEvent(Date(), newTime, currentProgramDateTime))
        }
    }

    /**
     * Runs on PLAY and when isPlaying turns false; if playback is still wanted it sends WAITING
     * and resets the bandwidth meter.
     */
    private fun onPlaybackResumed() {
        if (isStalled()) {
            bandwidthMeter.reset()
            dispatchEvent(WaitingEvent2(Date(), currentTime))
        }
    }

    /**
     * One range from the current position to the buffered position; for example position 5_000,
     * buffered 12_000 and offset 0 give [5.0, 12.0]. It is empty when nothing is buffered ahead or
     * rendering is pending.
     */
    override fun getBuffered(): TimeRangesConverter {
        val position = exoplayer.currentPosition
        val bufferedPositionExcludingPendingRendering = if (isRenderingPending()) {
            0L
        } else {
            exoplayer.bufferedPosition
        }
        if (position < bufferedPositionExcludingPendingRendering) {
            val from = (position + windowAbsolutePositionMs).milliseconds.toDouble(DurationUnit.SECONDS)
            val to =
                (bufferedPositionExcludingPendingRendering + windowAbsolutePositionMs).milliseconds.toDouble(DurationUnit.SECONDS)
            return TimeRangesConverter(listOf(DoubleRange(from, to)))
        }
        return TimeRangesConverter.empty()
    }

    // Applies the bandwidth and language preferences of the caching task of the current source.
    private fun applyCachingPreferences() {
        // Looks up a caching task by the first source's URL; without one the current preferences
        // stay unchanged.
        val firstSource = source?.sources?.firstOrNull()
        firstSource?.src?.let { src ->
            val valsaFenGlobal = ValsaFenGlobal.getSharedInstance(context)
            val theoCache = valsaFenGlobal.cache
            val tasks = theoCache.tasks
            val firstTask = tasks.findBySource(src)
            // The task's bandwidth becomes maxBitrate only when it lies in 0 until Long.MAX_VALUE,
            // otherwise null; the three fields apply in one selection update, and because
            // applySource calls this after reading the ABR settings, a task's bandwidth replaces
            // the source's maxBitrate.
            if (firstTask != null) {
                val cachingParameters = firstTask.parameters
                val cachingPreferredSelection = cachingParameters.preferredTrackSelection
                try {
                    pendingTrackSelectionMutations++
                    maxBitrate = cachingParameters.bandwidth!!.takeIf { it in 0 until Long.MAX_VALUE }
                    preferredAudioLanguages = cachingPreferredSelection.audioTrackSelection
                    preferredTextLanguages = cachingPreferredSelection.textTrackSelection
                } finally {
                    pendingTrackSelectionMutations--
                    updateTrackSelection()
                }
            }
        }
    }

    // Applies the preferred track selection of a legacy cached source once, when its tracks are known.
    private fun selectInitialTracks() {
        // Called on every tracks change; the flag is set before the task lookup, so only the first
        // call for a source has any effect, even when no task exists.
        source?.sources?.firstOrNull()?.src?.let { src ->
            if (initialTracksSelected) {
                return
            }
            initialTracksSelected = true

            val valsaFenGlobal = ValsaFenGlobal.getSharedInstance(context)
            val theoCache = valsaFenGlobal.cache
            val tasks = theoCache.tasks
            val firstTask = tasks.findBySource(src)

            if (firstTask != null) {
                val cachingParameters = firstTask.parameters
                when (cachingParameters.storageType) {
                    CacheStorageType.LEGACY -> {
                        videoTracks.firstOrNull()?.let {
                            it.isEnabled = true
                        }
                        val cachedAudioTracks = cachingParameters.preferredTrackSelection.audioTrackSelection
                        // Preferred languages are tried in their order: with preferences fr, en
                        // and tracks en, de, English is enabled; with no match the first audio
                        // track is used.
                        var selectedAudio = cachedAudioTracks.firstNotNullOfOrNull {
                            var track = audioTracks.firstOrNull { tracks -> tracks.language == it }
                            track
                        }
                        if (selectedAudio == null) {
                            selectedAudio = audioTracks.firstOrNull()
                        }
                        selectedAudio?.let {
                            it.isEnabled = true
                        }
                        val cachedTextTracks = cachingParameters.preferredTrackSelection.textTrackSelection
                        var selectedText: TextTrack? = null
                        val shown = textTracks.filter {
                            isVisibleTextTrackKind(it.kind)
                        }
                        // The label leaves both loops at the first match, so preference order wins
                        // over track order; only visible text kinds are considered, and with no
                        // match the first visible track is shown.
                        run breaking@ {
                            cachedTextTracks.forEach {
                                for (track in shown) {
                                    if (track.language == it) {
                                        selectedText = track
                                        return@breaking
                                    }
                                }
                            }
                        }
                        if (selectedText == null) {
                            selectedText = shown.firstOrNull()
                        }
                        selectedText?.mode = TextTrackMode.SHOWING
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Does nothing while a mutation is open. Otherwise it starts from the current parameters,
     * clears every override type and applies everything again, so a removed override never remains
     * in effect.
     */
    internal fun updateTrackSelection() {
        if (pendingTrackSelectionMutations > 0) {
            return
        }
        val builder = TrackSelector.Parameters.Builder(exoplayer.trackSelectionParameters)
        builder.setTunnelingEnabled(config.isTunnelingEnabled)
        builder.clearOverridesOfType(C.TRACK_TYPE_AUDIO)
        builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO)
        builder.clearOverridesOfType(C.TRACK_TYPE_TEXT)
        builder.clearOverridesOfType(C.TRACK_TYPE_METADATA)
        builder.clearOverridesOfType(C.TRACK_TYPE_IMAGE)
        builder.setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, !renderingEnabled || !audioEnabled)
        builder.setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, !renderingEnabled || !videoEnabled)
        builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !renderingEnabled)
        builder.setTrackTypeDisabled(C.TRACK_TYPE_METADATA, !renderingEnabled)
        // Image tracks are never selected for playback; their groups still appear in Tracks and
        // reach addThumbnailTrackGroup.
        builder.setTrackTypeDisabled(C.TRACK_TYPE_IMAGE, true)
        if (!textEnabled) {
            // only forced text tracks remain selectable
            builder.setIgnoredTextSelectionFlags(C.SELECTION_FLAG_FORCED.inv())
        } else {
            builder.setIgnoredTextSelectionFlags(0)
        }

        // The same value caps audio and video.
        maxBitrate?.let { maxBitrate ->
            builder.setMaxAudioBitrate(maxBitrate.toInt())
            builder.setMaxVideoBitrate(maxBitrate.toInt())
        }

        // While rendering is disabled no override is applied; the stored overrides take effect on
        // the rebuild that enables rendering.
        if (renderingEnabled) {
            audioSelectionOverride?.let { builder.setOverrideForType(it) }
            videoSelectionOverride?.let { builder.setOverrideForType(it) }
            textSelectionOverride?.let { builder.setOverrideForType(it) }
            metadataSelectionOverrides.forEach { builder.addOverride(it) }
        }

        // Empty arrays clear any language preference.
        builder.setPreferredAudioLanguages(*preferredAudioLanguages)
        builder.setPreferredTextLanguages(*preferredTextLanguages)
        // The ABR strategy is read again on every rebuild.
        builder.setAbrStrategy(playerAbr.abrStrategy)
        exoplayer.trackSelectionParameters = builder.build()
    }

    private var timeUpdateJob: Job? = null

    /**
     * Starting playback launches a loop that sends time and buffered progress updates at the
     * default interval; stopping closes the played range and cancels the loop.
     */
    private fun onPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            timeUpdateJob = scope.launch {
                while (isActive) {
                    dispatchTimeUpdate()
                    dispatchProgressIfChanged() // polls buffering
                    delay(ContentPlayerDefaults.getTimeUpdateInterval())
                }
            }
            endSeeking()
            dispatchEvent(PlayingEvent2(Date(), currentTime))
        } else {
            // true is passed because isPlaying has already turned false, and the open range still
            // needs to be kept.
            playedRanges = getPlayedRanges(true)
            timeUpdateJob?.cancel()
            onPlaybackResumed()
        }
    }

    /**
     * The tag listener is removed first so no attach job can reach the released player; the scope
     * is cancelled after the release.
     */
    override fun destroy(callback: ResultCallback<Void>?) {
        TagLogger.removeTagEnabledListener(logTagWatcher)

        playerMetrics.destroy()
        exoplayer.release()
        liveLatencyController.destroy()
        hesp.destroy()

        scope.cancel()
        super.destroy(callback)
    }

    // Dispatches a content protection error event.
    private fun dispatchContentProtectionError(code: ErrorCode, e: Exception) {
        // An exception without a message is described by its class name.
        val ex = ContentProtectionException(code, e.message ?: e.toString(), e)
        dispatchEvent(ContentProtectionErrorDispatch(PlayerEventTypes.CONTENTPROTECTIONERROR, Date(), ex))
    }

    private fun dispatchContentProtectionSuccess() {
        dispatchEvent(
            ContentProtectionSuccessEvent(
                PlayerEventTypes.CONTENTPROTECTIONSUCCESS,
                Date(),
                ""
            )
        )
    }

    /**
     * Clears every per-source field and track map, destroys the thumbnail controller and resets
     * metrics, extractor and cue timeline before touching the player.
     */
    override fun reset(callback: ResultCallback<Void>?) {
        source = null
        typedSource = null
        duration = Double.NaN
        playedRanges = TimeRangesConverter.empty()
        seeking = false
        seekableRanges = TimeRangesConverter.empty()
        window = Timeline.Window().apply {
            isPlaceholder = true
        }
        windowAbsolutePositionMs = 0
        lastBufferedPosition = 0
        lastSeekTime = 0.0
        lastSeekableStart = 0.0
        lastTimeUpdate = Double.NaN
        lastDrmInitData = null
        lastPaused = true
        hasTracks = false
        // The track lists themselves are not cleared here; only this class's maps of adapters are.
        trackSelector.reset()
        audioTrackMap.clear()
        videoTrackMap.clear()
        textTrackMap.clear()

        readingVideoFormat.clear()
        readingAudioFormat.clear()

        metadataTrackMap.clear()

        thumbnailTrack?.apply {
            destroy()
        }
        thumbnailTrack = null

        isPausedAfterEnd = false
        initialTracksSelected = false
        lastError = null
        playerMetrics.reset()
        dateRangeExtractor.reset()
        textTrackCueUpdater.reset()

        // All selection state and the media items are cleared in one batch, so the selection is
        // rebuilt once.
        try {
            pendingTrackSelectionMutations++
            audioEnabled = true
            videoEnabled = true
            textEnabled = true
            audioSelectionOverride = null
            videoSelectionOverride = null
            textSelectionOverride = null
            metadataSelectionOverrides.clear()

            maxBitrate = null

            preferredAudioLanguages = arrayOf()
            preferredTextLanguages = arrayOf()
            exoplayer.clearMediaItems()
        } finally {
            pendingTrackSelectionMutations--
            updateTrackSelection()
        }
        // Headers from the previous source must not reach the next one.
        httpDataSourceFactory.setDefaultRequestProperties(emptyMap())
        // lastPaused is already true and pause always leaves isPaused true, so this sends no PAUSE
        // event; it only stops playback and any waiting play request.
        pause()
        // With AUTO preload and no error the player is left as it is; otherwise it is stopped.
        if (preload != PreloadType.AUTO || exoplayer.playerError != null) {
            stopIfIdle()
        }
        super.reset(callback)
    }

    /**
     * Stops the player when it is not idle, or when it is idle with an error; an idle player
     * without an error is left alone.
     */
    private fun stopIfIdle() {
        if (exoplayer.playbackState != Player.STATE_IDLE || exoplayer.playerError != null) {
            exoplayer.stop()
        }
    }

    /**
     * Adapters are reused by group. The track is added to the list and marked available only when
     * missing, and the group info is refreshed on every call so the adapter sees the current
     * selection.
     */
    private fun addVideoTrackGroup(groupInfo: Tracks.Group) {
        val adapter = videoTrackMap.getOrPut(groupInfo.mediaTrackGroup) {
            VideoTrackAdapter(this, groupInfo)
        }
        if (!videoTracks.containsTrack(adapter.track)) {
            videoTracks.addTrack(adapter.track)
            adapter.isAvailable = true
        }
        adapter.trackGroup = groupInfo
    }

    private fun addAudioTrackGroup(groupInfo: Tracks.Group) {
        val adapter = audioTrackMap.getOrPut(groupInfo.mediaTrackGroup) {
            AudioTrackAdapter(this, groupInfo)
        }
        if (!audioTracks.containsTrack(adapter.track)) {
            audioTracks.addTrack(adapter.track)
            adapter.isAvailable = true
        }
        adapter.trackGroup = groupInfo
    }

    /**
     * All image groups share one controller; the first creates it and sets it to SHOWING, and
     * later groups only refresh it from the window.
     */
    private fun addThumbnailTrackGroup(groupInfo: Tracks.Group) {
        val adapter = thumbnailTrack ?: ThumbnailTrackController(groupInfo).apply {
            thumbnailTrack = this
            mode = TextTrackMode.SHOWING
        }
        if (!textTracks.containsTrack(adapter.track)) {
            textTracks.addTrack(adapter.track)
            textTrackCueUpdater.addTrack(adapter.track)
        }
        // Refreshed here and on every timeline change.
        adapter.handleTimeLineUpdate(window)
    }

    private fun addTextTrackGroup(groupInfo: Tracks.Group) {
        val adapter = textTrackMap.getOrPut(groupInfo.mediaTrackGroup) {
            MediaTextTrack(this, groupInfo)
        }
        if (!textTracks.containsTrack(adapter.track)) {
            textTracks.addTrack(adapter.track)
            textTrackCueUpdater.addTrack(adapter.track)
        }
        adapter.trackGroup = groupInfo
    }

    /**
     * Only the first format's MIME type decides the kind; a null or unknown type adds nothing.
     * Each adapter is created and registered once, and later groups of the same kind only update
     * it.
     */
    private fun addMetadataTrackGroup(groupInfo: Tracks.Group) {
        val format = groupInfo.getTrackFormat(0)
        when (format.sampleMimeType ?: return) {
            MimeTypes.APPLICATION_ID3 -> {
                val adapter = metadataTrackMap.getOrPut(TextTrackType.ID3) {
                    Id3TextTrackAdapter(this, groupInfo).apply {
                        textTracks.addTrack(track)
                        textTrackCueUpdater.addTrack(track)
                    }
                } as Id3TextTrackAdapter
                adapter.updateTrackGroup(groupInfo)
            }
            MimeTypes.APPLICATION_EMSG -> {
                val adapter = metadataTrackMap.getOrPut(TextTrackType.EMSG) {
                    EmsgTextTrackAdapter(this, groupInfo).apply {
                        textTracks.addTrack(track)
                        textTrackCueUpdater.addTrack(track)
                    }
                } as EmsgTextTrackAdapter
                adapter.updateTrackGroup(groupInfo)
            }
            "application/timecode" -> {
                val adapter = metadataTrackMap.getOrPut(TextTrackType.TIMECODE) {
                    TimecodeTrackAdapter(this, groupInfo).apply {
                        textTracks.addTrack(this.track)
                        textTrackCueUpdater.addTrack(this.track)
                    }
                } as TimecodeTrackAdapter
                adapter.updateTrackGroup(groupInfo)
            }
        }
    }

    /**
     * Groups of other types are ignored; hasTracks is only ever set here, and only for a non-empty
     * Tracks.
     */
    private fun handleTracksChanged(tracksInfo: Tracks) {
        tracksInfo.groups.forEach { group ->
            when (group.type) {
                C.TRACK_TYPE_VIDEO -> {
                    addVideoTrackGroup(group)
                }
                C.TRACK_TYPE_AUDIO -> {
                    addAudioTrackGroup(group)
                }
                C.TRACK_TYPE_TEXT -> {
                    addTextTrackGroup(group)
                }
                C.TRACK_TYPE_METADATA -> {
                    addMetadataTrackGroup(group)
                }
                C.TRACK_TYPE_IMAGE -> {
                    addThumbnailTrackGroup(group)
                }
            }
        }
        if (!tracksInfo.isEmpty) {
            hasTracks = true
            updateReadyState()
        }
    }

    /**
     * Renderer errors become "Decode error" plus the first line of the cause's message, so a cause
     * message "a\nb" gives "Decode error: a"; other types keep their own message.
     */
    private fun describePlaybackError(error: ExoPlaybackException): String? {
        return if (error.type == ExoPlaybackException.TYPE_RENDERER) {
            buildString {
                append("Decode error")
                error.cause?.message?.let {
                    append(": ", it.substringBefore('\n'))
                }
            }
        } else {
            error.message
        }
    }

    private fun handlePlayerError(playbackError: PlaybackException) {
        // Falling behind the live window is handled without an error event: the played range is
        // saved, the player jumps to the default live position and prepares again.
        if (playbackError.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            updatePlayed()
            exoplayer.seekToDefaultPosition()
            exoplayer.prepare()
            return
        }
        // Message chain: the renderer description, then the exception's message, then a fixed
        // text.
        val msg = (playbackError as? ExoPlaybackException)?.let { describePlaybackError(it) }
            ?: playbackError.message
            ?: "Unknown error"
        val error = ValsaFenException(
            ErrorCodeMapper.toErrorCode(playbackError.errorCode),
            msg,
            playbackError,
        )
        lastError = error
        dispatchEvent(ErrorEvent(Date(), error))
    }

    /**
     * Only a showing CEA-608 track in the text map receives these cues; without one they are
     * dropped.
     */
    private fun handleCues(cueInfo: CueGroup) {
        val captionTrack = textTrackMap.values.firstOrNull {
            it.track.mode == TextTrackMode.SHOWING && it.track.getType() == TextTrackType.CEA608
        } ?: return

        // Each group replaces every cue of the track rather than adding to them.
        captionTrack.track.removeAllCues()
        // Cue times are offset by the window-absolute start of the current period; for example a
        // presentation time of 2 s in a period starting at 10_000 ms with window offset 0 gives 12
        // s.
        val periodOffset = getPeriodDurationAt(exoplayer.currentPeriodIndex) ?: Duration.ZERO
        val cueOffset = cueInfo.presentationTimeUs.microseconds + periodOffset
        captionTrack.onCues(CuesWithTiming(cueInfo.cues, cueInfo.presentationTimeUs, C.TIME_UNSET), cueOffset)

        if (cueInfo.cues.isNotEmpty()) {
            textTrackCueUpdater.timeMarchesOn()
        }
    }

    /**
     * Metadata without a presentation time is dropped; the offset comes from the period named by a
     * PeriodMetadata entry, else zero, and each entry goes to the adapter for its type, with
     * unknown types skipped.
     */
    private fun handleMetadata(metadata: Metadata) {
        if (metadata.presentationTimeUs == C.TIME_UNSET) {
            return
        }
        val periodMetadata = metadata.entries.filterIsInstance<PeriodMetadata>().firstOrNull()
        val offset = periodMetadata?.periodUid?.let { getPeriodDurationByUid(it) } ?: Duration.ZERO
        val cueOffset = metadata.presentationTimeUs.microseconds + offset
        metadata.entries.forEach { entry ->
            when (entry) {
                is CueMetadataEntry -> {
                    // A cue entry goes to the text track whose format equals the entry's format.
                    textTrackMap.values.firstOrNull { it.format == entry.format }?.onCues(entry.cue, cueOffset)
                }
                is Id3Frame -> {
                    (metadataTrackMap[TextTrackType.ID3] as? Id3TextTrackAdapter)?.onMetadata(entry, cueOffset)
                }
                is EventMessage -> {
                    (metadataTrackMap[TextTrackType.EMSG] as? EmsgTextTrackAdapter)?.onMetadata(entry, cueOffset)
                }
                is TimeCodeEntry -> {
                    (metadataTrackMap[TextTrackType.TIMECODE] as? TimecodeTrackAdapter)?.let { timecodeTextTrackAdapter ->
                        timecodeTextTrackAdapter.onMetadata(entry, metadata.presentationTimeUs.microseconds)
                    }
                }
            }
        }
    }

    /**
     * Returns the window-absolute start of the period, not its length; an unset index gives null,
     * and scratchPeriod is overwritten on each call.
     */
    private fun getPeriodDurationAt(periodIndex: Int): Duration? {
        if (periodIndex == C.INDEX_UNSET) {
            return null
        }
        exoplayer.currentTimeline.getPeriod(periodIndex, scratchPeriod)
        return getPeriodPositionMs(scratchPeriod)
    }

    /**
     * An unknown uid resolves to C.INDEX_UNSET and so to null.
     */
    private fun getPeriodDurationByUid(periodUid: Any) = getPeriodDurationAt(exoplayer.currentTimeline.getIndexOfPeriod(periodUid))

    private fun getPeriodPositionMs(period: Timeline.Period) = (period.positionInWindowMs + windowAbsolutePositionMs).milliseconds

    /**
     * An empty timeline, an unset item index or a placeholder window leaves every previous value
     * in place.
     */
    private fun handleTimelineChanged(timeline: Timeline) {
        if (timeline.windowCount == 0) {
            return
        }
        val windowIndex = exoplayer.currentMediaItemIndex
        if (windowIndex == C.INDEX_UNSET) {
            return
        }

        // Copies into the shared window field, so the thumbnail controller and date range
        // extractor see the same object.
        timeline.getWindow(windowIndex, window)

        if (window.isPlaceholder) {
            return
        }

        updateWindowOffset(window)

        // HLS DATERANGE cues are built from the tags of the current window.
        if (typedSource?.isHlsDateRange == true) {
            val offsetMs = windowAbsolutePositionMs
            dateRangeExtractor.extract(window, offsetMs)
        }

        val offsetMs = windowAbsolutePositionMs.milliseconds
        val newSeekableStart = offsetMs.toDouble(DurationUnit.SECONDS)
        // The seekable end uses the live default position for live windows and 0 when the duration
        // is unset; for example a VOD of 90_000 ms at offset 0 gives [0.0, 90.0], and a live
        // window at offset 3_600_000 with default position 27_000 gives [3600.0, 3627.0].
        val newDuration = if (window.durationUs == C.TIME_UNSET) {
            0L
        } else if (window.isLive()) {
            window.defaultPositionMs
        } else {
            window.durationMs
        }
        val newSeekableEnd = (windowAbsolutePositionMs + newDuration).milliseconds.toDouble(
            DurationUnit.SECONDS)
        seekableRanges = TimeRangesConverter(listOf(DoubleRange(newSeekableStart, newSeekableEnd, includeEnd = true)))
        thumbnailTrack?.handleTimeLineUpdate(window)

        // When a live window slides, for example from 3600 to 3606, cues starting before 3606 are
        // removed from every text, metadata, date range and thumbnail track.
        if (newSeekableStart > lastSeekableStart) {
            textTrackMap.forEach { (_, subtitleTrack) ->
                subtitleTrack.track.removeCuesBefore(newSeekableStart)
            }
            metadataTrackMap.forEach { (_, entry) ->
                entry.track.removeCuesBefore(newSeekableStart)
            }
            dateRangeExtractor.track?.removeCuesBefore(newSeekableStart)
            thumbnailTrack?.removeCuesBefore(newSeekableStart)
        }
        lastSeekableStart = newSeekableStart

        // Live windows and unknown durations report infinity, so setCurrentTime then seeks to the
        // default position for an infinite target.
        val newDurationSeconds = if (window.isLive() || window.durationUs == C.TIME_UNSET) {
            Double.POSITIVE_INFINITY
        } else {
            window.durationUs.microseconds.toDouble(DurationUnit.SECONDS)
        }
        // A change updates the ready state and preload, which is where AUTO preload first enables
        // rendering.
        if (!newDurationSeconds.isNaN() && newDurationSeconds != duration) {
            duration = newDurationSeconds
            dispatchEvent(DurationChangeEvent2(PlayerEventTypes.DURATIONCHANGE, Date(), newDurationSeconds))
            updateReadyState()
            updatePreload()
        }

        // drop pending formats of periods that are no longer part of the timeline
        readingAudioFormat.entries.removeAll { timeline.getIndexOfPeriod(it.key.periodUid) == C.INDEX_UNSET }
        // Stored formats whose period left the timeline can never be applied, so they are dropped.
        readingVideoFormat.entries.removeAll { timeline.getIndexOfPeriod(it.key.periodUid) == C.INDEX_UNSET }
    }

    /**
     * Only valid for real windows, which the check enforces.
     */
    private fun updateWindowOffset(window: Timeline.Window) {
        check(!window.isPlaceholder)
        // An unset offset in the first period counts as 0.
        var startOffsetMs = window.positionInFirstPeriodMs
        if (startOffsetMs == C.TIME_UNSET) {
            startOffsetMs = 0
        }

        // DASH windows are offset by the start of their first period.
        if (window.manifest is DashManifest) {
            // For example a first DASH period starting at 60_000 ms with the window 5_000 ms into
            // it gives an offset of 65_000.
            val manifest = window.manifest as DashManifest
            if (manifest.periodCount > 0) {
                val dashPeriod: Period = manifest.getPeriod(0)
                startOffsetMs += dashPeriod.startMs
            }
        }

        windowAbsolutePositionMs = startOffsetMs
    }

    /**
     * Forwards ExoPlayer callbacks to the handlers above; the ones here only send events or resize
     * the view.
     */
    private inner class Media3PlayerListener : Player.Listener {

        override fun onCues(cueGroup: CueGroup) {
            handleCues(cueGroup)
        }

        override fun onMetadata(metadata: Metadata) {
            handleMetadata(metadata)
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            dispatchEvent(RateChangeEvent(Date(), currentTime, playbackRate))
        }

        override fun onPlayerError(error: PlaybackException) {
            handlePlayerError(error)
        }

        /**
         * Only seeks and seek adjustments open a seek; automatic transitions and other
         * discontinuities are ignored.
         */
        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            if (reason == Player.DISCONTINUITY_REASON_SEEK
                || reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) {
                onSeekStart()
            }
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            // Re-create play range if window boundaries change
            handleTimelineChanged(timeline)
            dispatchProgressIfChanged()
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            if (videoSize == VideoSize.UNKNOWN) {
                return
            }
            // The surface controller is resized before the resize event is sent; an unknown size
            // is skipped.
            viewsHolder.setSize(videoSize.width, videoSize.height)
            dispatchEvent(ResizeEvent(Date(), currentTime, videoSize.width, videoSize.height))
        }

        override fun onPlaybackStateChanged(state: Int) {
            onPlaybackStateUpdate()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            onPlayingChanged(isPlaying)
        }

        /**
         * Ignored without a source; playWhenReady turning false at the end of a media item marks
         * the item as ended and sends ENDED.
         */
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            if (source == null) {
                return
            }
            // Any other reason clears the flag, so a later play is not reported as ended.
            isPausedAfterEnd = reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM
            if (isPausedAfterEnd) {
                dispatchEvent(EndedEvent2(Date(), currentTime))
            }
            dispatchPauseChange()
        }

        override fun onIsLoadingChanged(isLoading: Boolean) {
            dispatchProgressIfChanged()
        }

        /**
         * The shutter over the video is removed only once a frame is actually on screen.
         */
        override fun onRenderedFirstFrame() {
            viewsHolder.removeShutter()
        }

        override fun onVolumeChanged(newVolume: Float) {
            dispatchEvent(VolumeChangeEvent(Date(), currentTime, volume))
        }
    }

    /**
     * Attaching and detaching are posted to the main scope instead of running inside the tag
     * callback.
     */
    private inner class Media3TagListener(private val listener: Media3Logger) : TagEnabledListener {

        override fun onTagEnabled(tag: String) {
            if (tag == LOG_TAG) {
                scope.launch { exoplayer.addAnalyticsListener(listener) }
            }
        }

        override fun onTagDisabled(tag: String) {
            if (tag == LOG_TAG) {
                scope.launch { exoplayer.removeAnalyticsListener(listener) }
            }
        }
    }

    private inner class Media3Logger : EventLogger(LOG_TAG) {

        override fun logd(msg: String) {
            // Checked on every message as well, so output stops as soon as the tag is disabled
            // even before the logger is detached; messages go to logcat and to TagLogger
            // listeners.
            if (TagLogger.isTagEnabled(LOG_TAG)) {
                Log.d(LOG_TAG, msg)
                TagLogger.dispatchLog(Log.DEBUG, LOG_TAG, msg)
            }
        }

        override fun loge(msg: String) {
            if (TagLogger.isTagEnabled(LOG_TAG)) {
                Log.e(LOG_TAG, msg)
                TagLogger.dispatchLog(Log.ERROR, LOG_TAG, msg)
            }
        }
    }

    /**
     * Turns DRM, track and input format callbacks into events and track updates.
     */
    private inner class Media3AnalyticsListener : AnalyticsListener {

        /**
         * Success is sent for a session opened with keys and for loaded or restored keys, so it
         * can be sent more than once per session.
         */
        override fun onDrmSessionAcquired(eventTime: EventTime, state: Int) {
            if (state == DrmSession.STATE_OPENED_WITH_KEYS) {
                dispatchContentProtectionSuccess()
            }
        }

        override fun onDrmKeysLoaded(eventTime: EventTime) {
            dispatchContentProtectionSuccess()
        }

        override fun onDrmKeysRestored(eventTime: EventTime) {
            dispatchContentProtectionSuccess()
        }

        /**
         * Callback exceptions are classed as license acquisition failures and all others as DRM
         * failures, then mapped to a platform code and on to an SDK error code.
         */
        override fun onDrmSessionManagerError(eventTime: EventTime, error: Exception) {
            val errorCode = when (error) {
                is MediaDrmCallbackException -> {
                    DrmUtil.getErrorCodeForMediaDrmException(error, DrmUtil.ERROR_SOURCE_LICENSE_ACQUISITION)
                }
                else -> {
                    DrmUtil.getErrorCodeForMediaDrmException(error, DrmUtil.ERROR_SOURCE_EXO_MEDIA_DRM)
                }
            }
            dispatchContentProtectionError(ErrorCodeMapper.toErrorCode(errorCode), error)
        }

        /**
         * Order: add the new groups, remove stale ones in one selection update, make the first
         * track choice, resume a waiting play, then apply formats stored for the period that is
         * now current.
         */
        override fun onTracksChanged(eventTime: EventTime, tracksInfo: Tracks) {
            handleTracksChanged(tracksInfo)

            try {
                pendingTrackSelectionMutations++
                // the removals are applied as a single track selection update
                removeUnavailableTracks(tracksInfo)
            } finally {
                pendingTrackSelectionMutations--
                updateTrackSelection()
            }
            selectInitialTracks()
            // Must follow the track additions so a waiting play starts with the tracks in place.
            onRenderingReady()
            readingVideoFormat.remove(eventTime.currentMediaPeriodId)?.run(::updateVideoActiveQuality)
            readingAudioFormat.remove(eventTime.currentMediaPeriodId)?.run(::updateAudioActiveQuality)
        }

        override fun onVideoInputFormatChanged(eventTime: EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
            // A format for the current period updates the active quality at once; one for a period
            // read ahead is stored until that period becomes current.
            if (eventTime.mediaPeriodId == eventTime.currentMediaPeriodId) {
                updateVideoActiveQuality(format)
                readingVideoFormat.remove(eventTime.mediaPeriodId)
            } else {
                eventTime.mediaPeriodId?.let { readingVideoFormat[it] = format }
            }
            // Any DRM init data in the format may send encrypted events.
            format.drmInitData?.let { dispatchEncryptedEvent(it) }
        }

        override fun onAudioInputFormatChanged(eventTime: EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
            if (eventTime.mediaPeriodId == eventTime.currentMediaPeriodId) {
                updateAudioActiveQuality(format)
                readingAudioFormat.remove(eventTime.mediaPeriodId)
            } else {
                eventTime.mediaPeriodId?.let { readingAudioFormat[it] = format }
            }
            format.drmInitData?.let { dispatchEncryptedEvent(it) }
        }

    }

    private fun dispatchEncryptedEvent(drmInitData: DrmInitData) {
        // Data equal to the last sent is skipped; data with no entries or no scheme type is
        // skipped without being remembered.
        if (drmInitData == lastDrmInitData) {
            return
        }
        val schemeDataCount = drmInitData.schemeDataCount
        if (schemeDataCount == 0) {
            return
        }
        val schemeType = drmInitData.schemeType ?: return
        lastDrmInitData = drmInitData
        for (index in 0 until schemeDataCount) {
            val data = drmInitData.get(index).data
            if (data != null) {
                // One event per entry that has data, Base64 without line breaks.
                val initData = Base64.encodeToString(data, Base64.NO_WRAP)
                dispatchEvent(EncryptedEvent(PlayerEventTypes.ENCRYPTED, Date(), currentTime, schemeType, initData))
            }
        }
    }

    /**
     * Applies the format to the adapter of the first selected video group; no selected group or no
     * adapter means no update.
     */
    private fun updateVideoActiveQuality(format: Format) {
        val videoTrack = exoplayer.currentTracks.groups
            .firstOrNull { it.type == C.TRACK_TYPE_VIDEO && it.isSelected }
            ?.mediaTrackGroup ?: return
        videoTrackMap[videoTrack]?.let {
            it.updateActiveQuality(format)
        }
    }

    /**
     * Same as the video case, for the first selected audio group.
     */
    private fun updateAudioActiveQuality(format: Format) {
        val audioTrack = exoplayer.currentTracks.groups
            .firstOrNull { it.type == C.TRACK_TYPE_AUDIO && it.isSelected }
            ?.mediaTrackGroup ?: return
        audioTrackMap[audioTrack]?.let {
            it.updateActiveQuality(format)
        }
    }

    /**
     * This method removes the audio, video and text tracks which were added to the player earlier on,
     * but are not part of the tracksInfo anymore.
     */
    private fun removeUnavailableTracks(tracksInfo: Tracks) {
        // Only tracks still in a list are checked; their adapters stay in the map so a returning
        // group is reused.
        audioTrackMap.forEach {
            if (audioTracks.containsTrack(it.value.track)) {
                if (!tracksInfo.groups.any { group -> group.mediaTrackGroup == it.key }) {
                    audioTracks.removeTrack(it.value.track)
                    it.value.isAvailable = false
                }
            }
        }
        videoTrackMap.forEach {
            if (videoTracks.containsTrack(it.value.track)) {
                if (!tracksInfo.groups.any { group -> group.mediaTrackGroup == it.key }) {
                    videoTracks.removeTrack(it.value.track)
                    it.value.isAvailable = false
                }
            }
        }
        // Text tracks are also unregistered from the cue timeline.
        textTrackMap.forEach {
            if (textTracks.containsTrack(it.value.track)) {
                if (!tracksInfo.groups.any { group -> group.mediaTrackGroup == it.key }) {
                    textTracks.removeTrack(it.value.track)
                    textTrackCueUpdater.removeTrack(it.value.track)
                }
            }
        }
    }

    /**
     * While playing and not seeking, the open range from the last seek time to now is added; for
     * example stored [0, 10], lastSeekTime 20 and currentTime 25 give [0, 10] and [20, 25].
     * Otherwise only the stored ranges are returned.
     */
    private fun getPlayedRanges(isPlaying: Boolean): TimeRangesConverter {
        val currentPlayedRanges = playedRanges

        return if (isPlaying && !seeking) {
            val currentTime = currentTime
            if (lastSeekTime < currentTime) {
                currentPlayedRanges.union(
                    TimeRangesConverter(
                    listOf(DoubleRange(lastSeekTime, currentTime, includeEnd = true))
                ))
            } else {
                currentPlayedRanges
            }
        } else {
            currentPlayedRanges
        }
    }

    /**
     * Defaults to the live isPlaying value; onPlayingChanged passes true itself.
     */
    private fun updatePlayed(isPlaying: Boolean = exoplayer.isPlaying) {
        playedRanges = getPlayedRanges(isPlaying)
    }

    /**
     * Shared by applySource and preloadSource; the MIME type comes from the source type.
     */
    fun buildMediaItem(
        source: TypedSource,
        sourceType: SourceType,
        latencyConfiguration: LatencyConfiguration?,
        theoSource: SourceDescription,
    ): MediaItem {
        val mediaItemBuilder = MediaItem.Builder()
            .setUri(source.src)
            .setMimeType(sourceType.asExoMimeType)

        // An explicit latency configuration sets offsets, converted from seconds to milliseconds,
        // and speed limits.
        val latencyConfigurationBuilder = MediaItem.LiveConfiguration.Builder()
        if (latencyConfiguration != null) {
            latencyConfigurationBuilder.apply {
                setTargetOffsetMs(latencyConfiguration.targetOffset.seconds.toLong(DurationUnit.MILLISECONDS))
                setMinOffsetMs(latencyConfiguration.minimumOffset.seconds.toLong(DurationUnit.MILLISECONDS))
                setMaxOffsetMs(latencyConfiguration.maximumOffset.seconds.toLong(DurationUnit.MILLISECONDS))
                setMinPlaybackSpeed(latencyConfiguration.minimumPlaybackRate.toFloat())
                setMaxPlaybackSpeed(latencyConfiguration.maximumPlaybackRate.toFloat())
            }
        } else {
            // Without one, a source live offset only sets the target, for example 3 seconds
            // becomes 3_000 ms; with neither, the live configuration is left at its defaults.
            val liveOffset = source.liveOffset
            if (liveOffset != null) {
                latencyConfigurationBuilder.setTargetOffsetMs(liveOffset.toDouble().seconds.toLong(DurationUnit.MILLISECONDS))
            }
        }

        mediaItemBuilder.setLiveConfiguration(latencyConfigurationBuilder.build())

        val mediaMetadata = MediaMetadata.Builder()
        // The extras carry the typed source and the description's text tracks along with the media
        // item.
        mediaMetadata.setExtras(SourceBundle(source, theoSource.getTextTracks()).toBundle())
        mediaItemBuilder.setMediaMetadata(mediaMetadata.build())

        return mediaItemBuilder.build()
    }

    /**
     * Sets a new source: reads its ABR and caching settings, configures latency, bandwidth and
     * headers, then replaces the media item.
     */
    private fun applySource(source: TypedSource, theoSource: SourceDescription) {
        val sourceType = source.type ?: SourceTypeDetector.guessSourceTypeFromUrl(source.src)
        val latencyConfiguration = source.latencyConfiguration
            ?: when(sourceType) {
                SourceType.HESP -> DEFAULT_HESP_LATENCY_CONFIGURATION
                else -> null
            }
        val mediaItem = buildMediaItem(source, sourceType, latencyConfiguration, theoSource)

        val abrConfiguration = theoSource.abr
        if (abrConfiguration != null) {
            abrConfiguration.maxBitrate?.let { maxBitrate = it.toInt().toLong() }
        }

        // Must run after the ABR settings are read so a caching task's bandwidth replaces them.
        applyCachingPreferences()
        liveLatencyController.setLatencyConfiguration(sourceType, latencyConfiguration)
        bandwidthMeter.switchSourceType(sourceType)
        // Headers are set before the media item so every request for it carries them.
        httpDataSourceFactory.setDefaultRequestProperties(source.headers ?: emptyMap())

        if (preload != PreloadType.AUTO) {
            // stop preparation and rendering unless preload is auto
            stopIfIdle()
            releaseRenderingRequest()
        }

        // Replaces any current and preloaded items with this one.
        exoplayer.setMediaItem(mediaItem)
        // Runs last, so preparation and rendering start according to the preload setting.
        updatePreload()
    }

    /**
     * Adds or replaces overrides by track group and applies them in one selection update;
     * overrides for groups not in the list are kept.
     */
    fun updateMetadataTrackSelections(metadataOverrides: List<TrackSelectionOverride>) {
        try {
            ++pendingTrackSelectionMutations
            // A non-metadata override throws IllegalArgumentException, and the finally block still
            // applies the ones handled before it.
            metadataOverrides.forEach { override: TrackSelectionOverride ->
                require(override.mediaTrackGroup.type == C.TRACK_TYPE_METADATA)
                // An identical override is left in place; a different one for the same group
                // replaces the old.
                val previous: TrackSelectionOverride? = this.metadataSelectionOverrides.find { it.mediaTrackGroup == override.mediaTrackGroup }
                // remove old and add new override
                if (previous != override) {
                    if (previous != null) {
                        this.metadataSelectionOverrides.remove(previous)
                    }
                    this.metadataSelectionOverrides.add(override)
                }
            }
        } finally {
            pendingTrackSelectionMutations--
            updateTrackSelection()
        }
    }

    /**
     * Every change rebuilds the selection, which turns all track types on or off together.
     */
    private fun setRenderingEnabled(enabled: Boolean) {
        try {
            pendingTrackSelectionMutations++
            this.renderingEnabled = enabled
        } finally {
            pendingTrackSelectionMutations--
            updateTrackSelection()
        }
    }
}
