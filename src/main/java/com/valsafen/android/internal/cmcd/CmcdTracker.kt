/*
 * Reports player state and playback measurements as CMCD-style request headers. An HTTP
 * interceptor runs on the main dispatcher and adds measurement, object, status and session headers
 * to every outgoing request. On video segment requests it also drains the queued history of player
 * states as Base64-encoded JSON. Player, HESP, track and live-channel events close the open
 * CmcdStateBuilder into the states list and open a new one through pushState, while a one-second
 * loop keeps refreshing the open builder's measurements. destroy stops the loop, detaches every
 * listener and sends a final bye request carrying the remaining states plus a QUIT state.
 */
package com.valsafen.android.internal.cmcd

import android.util.Base64
import android.util.Log
import com.valsafen.android.api.event.EventDispatcher
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.player.PauseEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.player.PlayingEvent
import com.valsafen.android.api.event.player.WaitingEvent
import com.valsafen.android.api.event.player.theolive.EndpointLoadedEvent
import com.valsafen.android.api.event.player.theolive.IntentToFallbackEvent
import com.valsafen.android.api.event.player.theolive.PublicationLoadStartEvent
import com.valsafen.android.api.event.player.theolive.PublicationOfflineEvent
import com.valsafen.android.api.event.player.theolive.TheoLiveEvent
import com.valsafen.android.api.event.player.theolive.TheoLiveEventTypes
import com.valsafen.android.api.event.track.mediatrack.audio.list.AudioTrackListEventTypes
import com.valsafen.android.api.event.track.mediatrack.video.ActiveQualityChangedEvent
import com.valsafen.android.api.event.track.mediatrack.video.VideoTrackEventTypes
import com.valsafen.android.api.event.track.mediatrack.video.list.AddTrackEvent
import com.valsafen.android.api.event.track.mediatrack.video.list.VideoTrackListEventTypes
import com.valsafen.android.api.hesp.HespApi
import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.InterceptableHTTPRequest
import com.valsafen.android.api.player.theolive.Channel
import com.valsafen.android.api.player.track.mediatrack.MediaTrack
import com.valsafen.android.api.player.track.mediatrack.quality.Quality
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.internal.commonutils.TagLogger
import com.valsafen.android.internal.session.SessionInfo
import com.valsafen.android.internal.lifecycle.AppLifecycleTracker
import com.valsafen.android.internal.network.DefaultNetwork
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.track.mediatrack.MediaTrackImpl
import com.valsafen.android.internal.util.gson.ValsaFenSerializer
import com.valsafen.android.internal.util.lifecycle.LifeCycleListener
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.valsafen.android.api.event.track.mediatrack.audio.list.AddTrackEvent as AudioAddTrackEvent

/**
 * init registers with the player, network, lifecycle tracker and event dispatcher, and only
 * destroy removes those registrations, so every tracker that is created must be destroyed.
 */
class CmcdTracker(
  private val player: ContentPlayer,
  private val network: DefaultNetwork,
  private val theoliveEvents: EventDispatcher<TheoLiveEvent<*>>,
  private val channel: Channel,
  private var session: SessionInfo,
  private val lifecycleManager: AppLifecycleTracker
) {
  /**
   * Hosts only the metrics loop and the bye; both launches switch to Dispatchers.Main, so none of
   * that work runs on the IO dispatcher.
   */
  private val scope = CoroutineScope(Dispatchers.IO)
  /**
   * Closed states waiting to be sent; pushState and sendBye fill it, and only collectStatesHeader
   * empties it.
   */
  private var states = mutableListOf<CmcdState>()
  /**
   * Non-null exactly while a loop is running, which is what stops startMetricsLoop from launching
   * a second one.
   */
  private var metricsLoopTimer: Job? = null
  /**
   * Follows the activity lifecycle and only changes the reason given to REBUFFERING states.
   */
  private var isVisible: Boolean = true
  /**
   * Set by the first PLAYING event and never reset; it gates the HESP seeking states and is sent
   * as the startup flag.
   */
  private var didFirstPlaying: Boolean = false
  /**
   * Blocks repeated SEEKING states until the next PLAYING event clears it.
   */
  private var isSeeking: Boolean = false
  /**
   * Null until an endpoint has loaded; while it is null or empty, sendBye sends nothing.
   */
  private var byeUrl: String? = null
  /**
   * Counts every intercepted request of any type; the increment comes before the headers are
   * built, so the first request already carries 1.
   */
  internal var requestSequenceNumber: Int = 0;
  var sourceType: SourceType = SourceType.HESP

  /**
   * Pausing the activity stops the loop, so no measurement updates are applied in the background;
   * resume restarts it without duplicating it.
   */
  private val lifecycleListener = object : LifeCycleListener {
    override fun onTPVActivityResume() {
      isVisible = true
      startMetricsLoop()
    }

    override fun onTPVActivityPause() {
      isVisible = false
      stopMetricsLoop()
    }
  }

  /**
   * Only HLS changes the reported streaming format; any other source type reports HESP.
   */
  fun getStreamingFormat(): CmcdStreamingFormat {
    return when (sourceType) {
      SourceType.HLS -> CmcdStreamingFormat.HLS
      else -> CmcdStreamingFormat.HESP
    }
  }

  private val onPlayingListener = EventListener<PlayingEvent> { onPlaying(it) }

  private val onWaitingListener = EventListener<WaitingEvent> { onWaiting(it) }

  private val onPauseListener = EventListener<PauseEvent> { onPause(it) }

  /**
   * A seek from going live or from latency recovery is recorded once: the first event pushes a
   * SEEKING state and sets isSeeking, and later ones are ignored until onPlaying clears the flag.
   * Events before the first PLAYING are ignored entirely.
   */
  private val hespEventListener = object : HespApi.EventListener {
    override fun onGoLive() {
      if (didFirstPlaying && !isSeeking) {
        isSeeking = true
        pushState(
          CmcdStateBuilder(
            CmcdStateType.SEEKING,
            "goLive",
            player = player
          )
        )
      }
    }

    override fun onLatencyRecoverySeek() {
      if (didFirstPlaying && !isSeeking) {
        isSeeking = true
        pushState(
          CmcdStateBuilder(
            CmcdStateType.SEEKING,
            "latencyRecovery",
            player = player
          )
        )
      }
    }
  }

  private val networkInterceptor = object : HTTPInterceptor {
    override suspend fun onRequest(request: InterceptableHTTPRequest) {
      // Header building moves to the main dispatcher so that it reads the player and changes
      // states and requestSequenceNumber on the same thread as the metrics loop and the bye.
      withContext(Dispatchers.Main) {
        val requestType = classifyUrl(request.url)
        requestSequenceNumber++

        request.headers.putAll(
          mutableMapOf(
            CmcdHeaderName.REQUEST.key to buildMeasurementHeader(),
            CmcdHeaderName.OBJECT.key to buildBitrateHeader(requestType),
            CmcdHeaderName.STATUS.key to buildPlayerHeader(),
            CmcdHeaderName.SESSION.key to buildSessionHeader()
          )
        )

        // States travel only on video requests whose path does not end in .hspi, ignoring case;
        // manifest, audio and other requests get the four base headers only. Example:
        // /live/video/seg12.mp4 drains the states, while /live/video/index.hspi is classified as
        // video but does not.
        if (requestType.value == CmcdObjectType.VIDEO_ONLY.value && !request.url.path.endsWith(
            ".hspi", true
          )
        ) {
          request.headers.putAll(collectStatesHeader())
        }
      }
    }
  }

  /**
   * Every added track gets the quality listener, so a quality switch on any track reaches
   * onActiveQualityChanged.
   */
  private val onAddVideoTrackListener = EventListener<AddTrackEvent> {
    onAddVideoTrack(it)
  }
  private val onAddAudioTrackListener = EventListener<AudioAddTrackEvent> {
    onAddAudioTrack(it)
  }

  private val onIntentToFallbackListener = EventListener<IntentToFallbackEvent> {
    onIntentToFallback(it)
  }

  private val onLoadChannelListener = EventListener<PublicationLoadStartEvent> {
    onLoadChannel(it)
  }

  private val onLoadedChannelListener = EventListener<EndpointLoadedEvent> {
    onEndpointLoaded(it)
  }

  private val onChannelOfflineListener = EventListener<PublicationOfflineEvent> {
    onChannelOffline(it)
  }

  /**
   * The open, not yet built state that measurements are applied to; it is null only after sendBye.
   */
  private var stateBuilder: CmcdStateBuilder?

  private val onActiveQualityChangedListener =  EventListener<ActiveQualityChangedEvent> {
    onActiveQualityChanged(it)
  }

  /**
   * The initial STARTING builder is assigned directly rather than through pushState because there
   * is no earlier state to close; it becomes the first entry in states when the next state is
   * pushed.
   */
  init {
    lifecycleManager.addListener(lifecycleListener)
    player.addEventListener(PlayerEventTypes.PLAYING, onPlayingListener)
    player.addEventListener(PlayerEventTypes.WAITING, onWaitingListener)
    player.addEventListener(PlayerEventTypes.PAUSE, onPauseListener)
    player.hespApi.addEventListener(hespEventListener)
    network.addHTTPInterceptor(networkInterceptor)
    player.videoTracks.addEventListener(VideoTrackListEventTypes.ADDTRACK, onAddVideoTrackListener)
    player.audioTracks.addEventListener(AudioTrackListEventTypes.ADDTRACK, onAddAudioTrackListener)

    theoliveEvents.addEventListener(
      TheoLiveEventTypes.INTENTTOFALLBACK,
      onIntentToFallbackListener
    )
    theoliveEvents.addEventListener(TheoLiveEventTypes.PUBLICATIONLOADSTART, onLoadChannelListener)
    theoliveEvents.addEventListener(TheoLiveEventTypes.ENDPOINTLOADED, onLoadedChannelListener)
    theoliveEvents.addEventListener(TheoLiveEventTypes.PUBLICATIONOFFLINE, onChannelOfflineListener)

    this.stateBuilder = CmcdStateBuilder(
      CmcdStateType.STARTING,
      "loadchannel",
      player = player
    )
    // The loop starts whatever the activity's state, because isVisible starts as true.
    startMetricsLoop()
  }

  /**
   * Calls made while a loop is running do nothing, so repeated resume events never run two loops.
   */
  fun startMetricsLoop() {
    if (metricsLoopTimer == null) {
      // update the measurement every second
      metricsLoopTimer = scope.launch(Dispatchers.Main) {
        while (isActive) {
          // Each tick refreshes the open builder; after sendBye the builder is null and the tick
          // does nothing.
          stateBuilder?.updateMeasurement()
          delay(1_000L)
        }
      }
    }
  }

  /**
   * Clearing the job lets startMetricsLoop launch a fresh loop later.
   */
  fun stopMetricsLoop() {
    metricsLoopTimer?.cancel()
    metricsLoopTimer = null
  }

  /**
   * The top bitrate comes from the first quality of the track that findTrackForType picks and the
   * lowest from the last, so the quality list is taken as ordered from highest to lowest
   * bandwidth. Each bandwidth is divided by 1000 and passed through CmcdUtils.hectoRound. Manifest
   * and other requests have no track, so only the object type is non-null.
   */
  fun buildBitrateHeader(type: CmcdObjectType): String {
    val track = findTrackForType(type)
    val topBitrate = track?.let { CmcdUtils.hectoRound((it as MediaTrackImpl<*>).qualities.first().bandwidth / 1_000.0) }
    val lowestBitrate = track?.let { CmcdUtils.hectoRound((it as MediaTrackImpl<*>).qualities.last().bandwidth / 1_000.0) }
    // Null when the track has no active quality.
    val encodedBitrate = track?.activeQuality?.let { CmcdUtils.hectoRound(it.bandwidth / 1_000.0) }

    return CmcdSerializer.serializeNonNullHeaderValues(
      mapOf(
        CmcdKey.ENCODED_BITRATE.key to encodedBitrate,
        CmcdKey.OBJECT_TYPE.key to type.value,
        CmcdKey.TOP_BITRATE.key to topBitrate,
        CmcdKey.LOWEST_BITRATE.key to lowestBitrate,
      )
    )
  }

  /**
   * A width or height of 0 or less is passed as null instead of 0. Volume becomes a whole
   * percentage rounded up: 0.333 gives ceil(33.3) = 34, and 1.0 gives 100.
   */
  fun buildPlayerHeader(): String {
    val width = player.videoWidth
    val height = player.videoHeight

    return CmcdSerializer.serializeNonNullHeaderValues(
      mapOf(
        CmcdKey.THEO_CLIENT_WIDTH.key to if (width > 0) width else null,
        CmcdKey.THEO_CLIENT_HEIGHT.key to if (height > 0) height else null,
        CmcdKey.THEO_MUTED.key to player.isMuted,
        CmcdKey.THEO_VOLUME.key to kotlin.math.ceil(player.volume * 100).toInt()
      )
    )
  }

  /**
   * Also sent on the bye, which does not go through the interceptor. The external session id and
   * the channel name are cut to their first 128 characters; a null external id stays null.
   */
  fun buildSessionHeader(): String {
    return CmcdSerializer.serializeNonNullHeaderValues(
      mapOf(
        CmcdKey.STREAMING_FORMAT.key to getStreamingFormat().value,
        CmcdKey.SESSION_ID.key to session.sessionId,
        CmcdKey.STREAM_TYPE.key to CmcdStreamType.LIVE.value,
        CmcdKey.VERSION.key to 2,
        CmcdKey.THEO_EXTERNAL_ID.key to session.externalSessionId?.take(128),
        CmcdKey.THEO_CHANNEL_NAME.key to channel.name.take(128),
        CmcdKey.THEO_VERSION.key to "9.12.0",
        CmcdKey.THEO_PLATFORM.key to "android",
        CmcdKey.THEO_USER_ID.key to session.userId
      )
    )
  }

  /**
   * Through pushState, the open builder is built into states and replaced by its cloneAndReset
   * result, so the state in progress is reported up to now and carries on in the next batch. The
   * empty map is returned only when there is no open builder and nothing is queued.
   */
  fun collectStatesHeader(): Map<String, String> {
    stateBuilder?.let { pushState(it.cloneAndReset()) }

    if (this.states.isEmpty()) {
      return mutableMapOf()
    }

    val statesJson = ValsaFenSerializer.toJson(this.states)
    // NO_WRAP keeps the encoded value on one line, since a line break would end the header value.
    val value = Base64.encodeToString(statesJson.toByteArray(), Base64.NO_WRAP)

    val header = mutableMapOf(CmcdHeaderName.STATES.key to value)
    // Clearing after encoding puts each queued state into exactly one header value.
    this.states.clear()

    return header
  }

  /**
   * Video uses the first video track whatever its enabled flag; audio uses the first enabled audio
   * track; every other object type gets null.
   */
  fun findTrackForType(type: CmcdObjectType): MediaTrack<out Quality>? {
    return when (type) {
      CmcdObjectType.VIDEO_ONLY -> player.videoTracks.firstOrNull()
      CmcdObjectType.AUDIO_ONLY -> player.audioTracks.firstOrNull { it.isEnabled }
      else -> null
    }
  }

  /**
   * Returns null when the channel has no url.
   */
  fun buildByeUrl(): String? {
    val channelUrl = channel.url
    if (channelUrl.isNullOrEmpty()) {
      return null
    }

    val url = URL(channel.url.toString())
    val pathParts = url.path.split("/")
    if (pathParts.isEmpty()) {
      return null
    }

    // the bye endpoint replaces the last path segment of the channel url, and keeps its query
    return URL(url, "bye" + (url.query?.let { "?$it" } ?: "")).toString()
  }

  fun destroy() {
    // Stopping the loop before the bye means no tick touches the builder that sendBye is closing.
    stopMetricsLoop()
    // The bye runs asynchronously on the main dispatcher, where headers are built from the same
    // states, and the scope is cancelled only after it finishes. The listeners below are removed
    // straight away, so no new states arrive meanwhile.
    scope.launch(Dispatchers.Main) {
      this@CmcdTracker.sendBye()
      scope.cancel()
    }

    lifecycleManager.removeListener(lifecycleListener)
    player.removeEventListener(PlayerEventTypes.PLAYING, onPlayingListener)
    player.removeEventListener(PlayerEventTypes.WAITING, onWaitingListener)
    player.removeEventListener(PlayerEventTypes.PAUSE, onPauseListener)
    player.hespApi.removeEventListener(hespEventListener)
    network.removeHTTPInterceptor(networkInterceptor)
    player.videoTracks.removeEventListener(VideoTrackListEventTypes.ADDTRACK, onAddVideoTrackListener)
    player.audioTracks.removeEventListener(AudioTrackListEventTypes.ADDTRACK, onAddAudioTrackListener)

    // The quality listeners are removed from the tracks present now; onAddVideoTrack and
    // onAddAudioTrack added them track by track.
    for (track in player.videoTracks) {
      track.removeEventListener(VideoTrackEventTypes.ACTIVEQUALITYCHANGEDEVENT, onActiveQualityChangedListener)
    }

    for (track in player.audioTracks) {
      track.removeEventListener(VideoTrackEventTypes.ACTIVEQUALITYCHANGEDEVENT, onActiveQualityChangedListener)
    }
    theoliveEvents.removeEventListener(TheoLiveEventTypes.INTENTTOFALLBACK, onIntentToFallbackListener)
    theoliveEvents.removeEventListener(TheoLiveEventTypes.PUBLICATIONLOADSTART, onLoadChannelListener)
    theoliveEvents.removeEventListener(TheoLiveEventTypes.ENDPOINTLOADED, onLoadedChannelListener)
    theoliveEvents.removeEventListener(TheoLiveEventTypes.PUBLICATIONOFFLINE, onChannelOfflineListener)
  }

  /**
   * Latency and target offset are multiplied by 1000 before CmcdUtils.hectoRound; for example, a
   * current latency of 1.5 becomes 1500.0 before rounding. A latency or bandwidth estimate that
   * rounds to 0 or less is sent as null. The state type is that of the open builder.
   */
  fun buildMeasurementHeader(): String {
    val latencyConfig = player.latencyManager.currentLatencyConfiguration
    val latency = player.latencyManager.getCurrentLatency()?.let {
      CmcdUtils.hectoRound(it * 1_000.0)
    }?.takeIf { it > 0 }
    val bandwidthEstimate = CmcdUtils.hectoRound(player.metrics.currentBandwidthEstimate / 1_000)

    return CmcdSerializer.serializeNonNullHeaderValues(
      mapOf(
        CmcdKey.BUFFER_LENGTH.key to CmcdUtils.hectoRound(
          CmcdUtils.calculateRemainingBuffer(
            player
          )
        ),
        CmcdKey.TARGET_BUFFER_LENGTH.key to latencyConfig?.let { CmcdUtils.hectoRound(it.targetOffset * 1_000) },
        CmcdKey.LATENCY.key to latency,
        CmcdKey.MEASURED_THROUGHPUT.key to if (bandwidthEstimate > 0) bandwidthEstimate else null,
        CmcdKey.STATE_TYPE.key to this.stateBuilder?.cmcdStateType?.value,
        CmcdKey.STARTUP.key to didFirstPlaying,
        CmcdKey.THEO_SEQUENCE_NUMBER.key to this.requestSequenceNumber
      )
    )
  }

  /**
   * The checks run in order and ignore case: a path ending in manifest.json counts as a manifest
   * even inside /video/, and a path containing both /video/ and /audio/ counts as video. Example:
   * /ch/AUDIO/seg3.m4s is AUDIO_ONLY, while /ch/seg3.m4s is OTHER.
   */
  fun classifyUrl(url: URL): CmcdObjectType {
    val path = url.path
    return if (path.endsWith("manifest.json", true)) {
      CmcdObjectType.MANIFEST
    } else if (path.contains("/video/", true)) {
      CmcdObjectType.VIDEO_ONLY
    } else if (path.contains("/audio/", true)) {
      CmcdObjectType.AUDIO_ONLY
    } else {
      CmcdObjectType.OTHER
    }
  }

  /**
   * Runs for quality changes on any tracked track, but compares only the first video track and the
   * first enabled audio track, and records nothing if either is missing. If the open state is
   * already PLAYING with the same video and audio quality ids, the change is dropped as a
   * duplicate; otherwise a new PLAYING state is pushed.
   */
  fun onActiveQualityChanged(event: ActiveQualityChangedEvent) {
    val videoTrack = player.videoTracks.firstOrNull()
    val audioTrack = player.audioTracks.firstOrNull { it.isEnabled }

    if (videoTrack == null || audioTrack == null) {
      return
    }

    if (stateBuilder?.cmcdStateType == CmcdStateType.PLAYING
      && stateBuilder?.videoTrackId == videoTrack.activeQuality?.id
      && stateBuilder?.audioTrackId == audioTrack.activeQuality?.id
    ) {
      return
    }
    pushState(CmcdStateBuilder(CmcdStateType.PLAYING, player = player))
  }

  fun onAddVideoTrack(event: AddTrackEvent) {
    val track = event.track
    track.addEventListener(
      VideoTrackEventTypes.ACTIVEQUALITYCHANGEDEVENT,
      onActiveQualityChangedListener
    )
  }

  fun onAddAudioTrack(event: AudioAddTrackEvent) {
    val track = event.track
    track.addEventListener(
      VideoTrackEventTypes.ACTIVEQUALITYCHANGEDEVENT,
      onActiveQualityChangedListener
    )
  }

  /**
   * An offline publication closes the open state and opens an ENDED one.
   */
  fun onChannelOffline(event: PublicationOfflineEvent) {
    pushState(
      CmcdStateBuilder(
        CmcdStateType.ENDED,
        player = player
      )
    )
  }

  /**
   * Uses the event's reason message, or player.error when there is none, and attaches it to a
   * STARTING state marked fallback.
   */
  fun onIntentToFallback(event: IntentToFallbackEvent) {
    val errorMessage = event.reason?.message ?: player.error
    pushState(
      CmcdStateBuilder(
        CmcdStateType.STARTING,
        "fallback",
        errorMessage,
        player
      )
    )
  }

  fun onLoadChannel(event: PublicationLoadStartEvent) {
    pushState(
      CmcdStateBuilder(
        CmcdStateType.STARTING,
        "loadChannel",
        player = player
      )
    )
  }

  /**
   * Recomputed on each endpoint load, so the bye goes to the channel url as it was at the most
   * recent load.
   */
  fun onEndpointLoaded(event: EndpointLoadedEvent) {
    byeUrl = buildByeUrl()
  }

  fun onPause(event: PauseEvent) {
    pushState(CmcdStateBuilder(CmcdStateType.PAUSED, player = player))
  }

  /**
   * Clearing isSeeking here lets the next goLive or latency recovery record a seek.
   */
  fun onPlaying(event: PlayingEvent) {
    didFirstPlaying = true
    isSeeking = false
    pushState(CmcdStateBuilder(CmcdStateType.PLAYING, player = player))
  }

  /**
   * Waiting caused by a player seek is not recorded as rebuffering; while the activity is paused,
   * the rebuffering state carries the reason invisible.
   */
  fun onWaiting(event: WaitingEvent) {
    if (!player.isSeeking) {
      pushState(
        CmcdStateBuilder(
          CmcdStateType.REBUFFERING,
          if (isVisible) null else "invisible",
          player = player
        )
      )
    }
  }

  /**
   * The open state is built and queued, and then the given builder becomes the open one, so each
   * state spans from its push until the next push.
   */
  fun pushState(stateBuilder: CmcdStateBuilder) {
    this.stateBuilder?.let {
      this.states.add(it.build())
    }
    this.stateBuilder = stateBuilder
  }

  /**
   * Queues the open state and a QUIT state and clears the open builder, which also turns the
   * metrics loop and collectStatesHeader's push into no-ops. Without a bye url it returns with
   * these states still queued.
   */
  suspend fun sendBye() {
    // add any pending states
    stateBuilder?.let { this.states.add(it.build()) }
    // add bye state
    this.states.add(CmcdStateBuilder(CmcdStateType.QUIT, player = player).build())
    this.stateBuilder = null

    if (this.byeUrl.isNullOrEmpty()) {
      return
    }

    // The bye request carries only the session header and the states header.
    val headers = mutableMapOf(CmcdHeaderName.SESSION.key to buildSessionHeader())
    headers.putAll(collectStatesHeader())

    val byeRequest = network.createInterceptableRequest(
      "GET",
      URL(this.byeUrl),
      headers
    )

    // A send failure is logged under the THEO_Live tag when that tag is enabled and is otherwise
    // ignored; it is not rethrown.
    try {
      byeRequest.open()
    } catch (ex: Exception) {
      if (TagLogger.isTagEnabled("THEO_Live")) {
        val message = "Error sending CMCD states for bye ${ex.message}"
        Log.e("THEO_Live", message)
        TagLogger.dispatchLog(Log.ERROR, "THEO_Live", message)
      }
    }
  }
}
