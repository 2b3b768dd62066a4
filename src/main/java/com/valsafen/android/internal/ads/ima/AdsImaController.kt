/*
 * Connects the IMA SDK to the content player and turns its ad events into the player's own ad and
 * playback events. The first requestAds builds a hidden ad view, a player adapter, a display
 * container and one loader. After that, one request is in flight at a time and later ones wait in
 * order. A loaded manager becomes active if none is; otherwise it waits in a queue that
 * switchToNextAdsManager drains once all ads complete. Pods are cached by time offset, so cue
 * points from a load and later ad events share one pod. Content pause and resume requests swap the
 * ad view with the content surfaces and pause or play the player.
 */
package com.valsafen.android.internal.ads.ima

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdProgressInfo
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManager
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings
import com.google.ads.interactivemedia.v3.api.AdsRequest
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.valsafen.android.ads.ima.R
import com.valsafen.android.api.ads.OmidFriendlyObstruction
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.ads.AdIntegrationKind
import com.valsafen.android.api.event.player.EndedEvent
import com.valsafen.android.api.event.player.PlayEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.player.SeekedEvent
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.internal.adevent.AdBreakEndedEvent
import com.valsafen.android.internal.adevent.AdBreakStartedEvent
import com.valsafen.android.internal.adevent.AdClickedEvent
import com.valsafen.android.internal.adevent.AdCompletedEvent
import com.valsafen.android.internal.adevent.AdFirstQuartileEvent
import com.valsafen.android.internal.adevent.AdLoadedEvent
import com.valsafen.android.internal.adevent.AdMidpointEvent
import com.valsafen.android.internal.adevent.AdPodCreatedEvent
import com.valsafen.android.internal.adevent.AdSkippedEvent
import com.valsafen.android.internal.adevent.AdStartedEvent
import com.valsafen.android.internal.adevent.AdTappedEvent
import com.valsafen.android.internal.adevent.AdThirdQuartileEvent
import com.valsafen.android.internal.event.DurationChangeEvent2
import com.valsafen.android.internal.event.PauseEvent2
import com.valsafen.android.internal.event.PlayEvent2
import com.valsafen.android.internal.event.PlayingEvent2
import com.valsafen.android.internal.event.ProgressEvent
import com.valsafen.android.internal.event.ReadyStateChangeEvent
import com.valsafen.android.internal.omid.OmidListener
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.network.DefaultNetwork
import com.valsafen.android.internal.contentplayer.ContentPlayerFactoryRegistry
import com.valsafen.android.internal.omid.OmidImpl
import com.valsafen.android.internal.adsapi.AdsComponent
import com.valsafen.android.internal.commonutils.TagLogger
import com.valsafen.android.internal.commonutils.TimeConverter
import java.util.Date

/**
 * Acts as the listener for SDK ad errors and ad events and for OMID obstruction changes;
 * construction initializes the shared SDK factory before any loader is created.
 */
class AdsImaController(
  context: Context,
  player: ContentPlayer,
  ads: AdsComponent,
  network: DefaultNetwork,
  contentPlayerRegistry: ContentPlayerFactoryRegistry,
  contentPlayerContainer: FrameLayout,
  adsContainer: FrameLayout,
  imaSdkSettings: ImaSdkSettings,
  ): AdErrorEvent.AdErrorListener, AdEvent.AdEventListener, OmidListener {
  private val network: DefaultNetwork
  private val contentPlayerRegistry: ContentPlayerFactoryRegistry
  private val contentPlayerContainer: FrameLayout
  private val adsContainer: FrameLayout
  private val imaSdkSettings: ImaSdkSettings
  private val imaSdkFactory: ImaSdkFactory
  private val eventDispatcher: AdsEventDispatcher
  /**
   * A var because setPlayer can swap it; the three player listeners move to the new player with
   * it.
   */
  private var player: ContentPlayer
  /**
   * Kept so each display container created later by requestAds can register the same obstructions
   * again.
   */
  private val friendlyObstructions = ArrayList<OmidFriendlyObstruction>()
  private val omid: OmidImpl
  /**
   * True once content has ended; finishAdBreak then does not call play, and the adapter is told
   * the content ended.
   */
  private var ended = false
  private var cuePending = false
  /**
   * True while a request is in flight on the loader; requestAds queues further requests until a
   * load or load error clears it.
   */
  private var adsRequested = false
  /**
   * Set by a content pause request and cleared by finishAdBreak; pauseAds, resumeAds and
   * suspendAds do nothing while it is false.
   */
  private var adPlaying = false
  private var adsPaused = false
  /**
   * Ensures the player listeners are added at most once and removed only if they were added.
   */
  private var listenersAttached = false
  /**
   * Last ready state reported to the player; a ReadyStateChangeEvent goes out only when the
   * adapter reports a different one.
   */
  private var readyState = ReadyState.HAVE_NOTHING

  /**
   * Keyed by pod time offset; cue points (Float) and adPodInfo.timeOffset both become Double keys,
   * so a cue point of 30f and an ad with offset 30.0 reach the same pod.
   */
  private val podsByOffset = HashMap<Double, AdPod>()
  private val playListener: EventListener<PlayEvent>
  private val seekedListener: EventListener<SeekedEvent>
  private val endedListener: EventListener<EndedEvent>

  /**
   * Insertion order makes keys.firstOrNull the oldest waiting request; putting the same request
   * again only replaces its settings and keeps its place. A null value means init with default
   * settings.
   */
  private val pendingRequests = LinkedHashMap<AdsRequest, AdsRenderingSettings?>()
  private val pendingManagers = LinkedHashMap<AdsManager, AdsRenderingSettings?>()
  // The rendering settings of the request in flight, for the manager it loads.
  private var requestedRenderingSettings: AdsRenderingSettings? = null
  /**
   * The SDK polls this during content; each poll runs buildProgressUpdate against the current
   * player.
   */
  private val progressProvider: ContentProgressProvider


  init {
    // The factory must be initialized here, since requestAds later uses it to create the loader
    // and obstructions.
    val factory = ImaSdkFactory.getInstance()
    factory.initialize(context, imaSdkSettings)
    this.imaSdkFactory = factory
    this.imaSdkSettings = imaSdkSettings

    // Store properties
    this.player = player
    this.network = network
    this.contentPlayerRegistry = contentPlayerRegistry
    this.contentPlayerContainer = contentPlayerContainer
    this.adsContainer = adsContainer
    this.eventDispatcher = AdsEventDispatcher(ads)
    // Throws ClassCastException unless ads.omid is an OmidImpl; obstruction callbacks can arrive
    // before any display container exists, in which case they are only stored.
    this.omid = ads.omid as OmidImpl
    this.omid.addListener(this)

    this.readyState = ReadyState.HAVE_NOTHING
    // Held as fields so the same instances passed to addEventListener can later be passed to
    // removeEventListener.
    this.playListener = EventListener { event -> handlePlay(event) }
    this.seekedListener = EventListener { event -> handleSeeked(event) }
    this.endedListener = EventListener { event -> handleEnded(event) }
    this.progressProvider = ContentProgressProvider { buildProgressUpdate() }
  }

  fun focusAds() {
    adsManager?.focus()
  }

  /**
   * A new empty list when no manager is active.
   */
  val adCuePoints: List<Float>
    get() = adsManager?.adCuePoints ?: ArrayList()

  fun getAdProgressInfo(): AdProgressInfo? {
    return adsManager?.adProgressInfo
  }

  /**
   * Set when a break starts, then cleared by finishAdBreak and reset.
   */
  var currentPod: AdPod? = null
    private set

  /**
   * Volume and mute go through the adapter, which exists only between the first requestAds and
   * reset; before that, getters return null and setters are dropped.
   */
  fun getAdVolume(): Double? {
    return imaAdapter?.volume
  }

  fun setAdVolume(volume: Double) {
    imaAdapter?.setVolume(volume)
  }

  fun isAdMuted(): Boolean? {
    return imaAdapter?.isMuted()
  }

  fun setAdMuted(muted: Boolean) {
    imaAdapter?.setMuted(muted)
  }

  /**
   * Pauses both the manager and the adapter, and records the pause in adsPaused so restoreAds
   * emits a play event later.
   */
  fun pauseAds() {
    if (!adPlaying) {
      return
    }
    adsManager?.pause()
    adsPaused = true
    imaAdapter?.pause()
  }

  fun resumeAds() {
    if (!adPlaying) {
      return
    }
    adsManager?.resume()
    imaAdapter?.resume()
    if (adsPaused) {
      adsManager?.pause()
    }
  }

  fun skipAd() {
    adsManager?.skip()
  }

  fun discardAdBreak() {
    adsManager?.discardAdBreak()
  }

  /**
   * Unlike reset, also stops OMID callbacks and forgets obstructions, so a later requestAds
   * registers none.
   */
  fun dispose() {
    reset()
    omid.removeListener(this)
    this.friendlyObstructions.clear()
  }

  /**
   * Errors from the active manager are only logged and forwarded with no ad item or data; nothing
   * is torn down here, unlike a load error.
   */
  override fun onAdError(adErrorEvent: AdErrorEvent) {
    if (TagLogger.isTagEnabled("THEO_GoogleIMA")) {
      val message =
        "onAdError - errorCode: ${adErrorEvent.error.errorCode} | message: ${adErrorEvent.error.message}"
      Log.e("THEO_GoogleIMA", message)
      TagLogger.dispatchLog(Log.ERROR, "THEO_GoogleIMA", message)
    }

    eventDispatcher.dispatch(adErrorEvent.error, null, null)
  }

  override fun onAdEvent(adEvent: AdEvent) {
    // Progress events are left out of the log, since they repeat throughout an ad.
    if (adEvent.type != AdEvent.AdEventType.AD_PROGRESS) {
      if (TagLogger.isTagEnabled("THEO_GoogleIMA")) {
        val message =
          "onAdEvent - type: ${adEvent.type} | ad: ${adEvent.ad}"
        Log.i("THEO_GoogleIMA", message)
        TagLogger.dispatchLog(Log.INFO, "THEO_GoogleIMA", message)
      }
    }
    val ad = adEvent.ad
    // adPosition is 1-based, so the second ad of a pod (position 2) is slot 1; getOrNull gives
    // null for a slot not filled yet. getOrCreatePod may create and announce a pod here as a side
    // effect.
    val adItem: AdItem? = ad?.let { item ->
      getOrCreatePod(item)?.let { pod ->
        pod.ads.getOrNull(item.adPodInfo.adPosition - 1)
      }
    }

    when (adEvent.type) {
      AdEvent.AdEventType.LOADED -> {
        // The manager starts as soon as an ad loads; the ad is then stored in its pod.
        adsManager?.start()
        adEvent.ad?.let { notNullAd ->
          val pod = getOrCreatePod(notNullAd)
          if (pod != null) {
            // Only the first ad stored in a pod supplies the pod info; a pod just created by
            // getOrCreatePod already holds this ad and its info.
            if (pod.ads.isEmpty()) {
              pod.setPodInfo(notNullAd.adPodInfo)
            }
            val item = AdItem(notNullAd, pod, AdIntegrationKind.GOOGLE_IMA)
            // Replaces any item in that slot, including one placed by getOrCreatePod, with a fresh
            // AdItem.
            pod.putAd(notNullAd.adPodInfo.adPosition - 1, item)
            eventDispatcher.dispatch(AdLoadedEvent(Date(), item))
          }
        }
      }

      // Order for a break start: pause content, show the ad view over the hidden content surfaces,
      // record the pod, then announce the break.
      AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> {
        val ad: Ad = adEvent.ad
        player.pause()
        showAdContainer()
        currentPod = getOrCreatePod(ad)
        adPlaying = true
        cuePending = false
        currentPod?.let { pod ->
          eventDispatcher.dispatch(AdBreakStartedEvent(Date(), pod))
        }
      }

      AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> finishAdBreak()
      // Destroys the finished manager and makes the oldest queued one active, if there is one.
      AdEvent.AdEventType.ALL_ADS_COMPLETED -> {
        switchToNextAdsManager()
      }

      AdEvent.AdEventType.STARTED -> eventDispatcher.dispatch(AdStartedEvent(Date(), adItem))
      AdEvent.AdEventType.SKIPPED -> eventDispatcher.dispatch(AdSkippedEvent(Date(), adItem))
      AdEvent.AdEventType.COMPLETED -> eventDispatcher.dispatch(AdCompletedEvent(Date(), adItem))
      AdEvent.AdEventType.FIRST_QUARTILE -> eventDispatcher.dispatch(AdFirstQuartileEvent(Date(), adItem))
      AdEvent.AdEventType.MIDPOINT -> eventDispatcher.dispatch(AdMidpointEvent(Date(), adItem))
      AdEvent.AdEventType.THIRD_QUARTILE -> eventDispatcher.dispatch(AdThirdQuartileEvent(Date(), adItem))
      AdEvent.AdEventType.CLICKED -> eventDispatcher.dispatch(AdClickedEvent(Date(), adItem))
      AdEvent.AdEventType.TAPPED -> eventDispatcher.dispatch(AdTappedEvent(Date(), adItem))
      AdEvent.AdEventType.ICON_TAPPED -> adsManager?.focus()
      AdEvent.AdEventType.ICON_FALLBACK_IMAGE_CLOSED -> adsManager?.resume()
      else -> {}
    }

    // Every event, including those handled above, is also dispatched by its SDK type with the ad
    // item and ad data, after any specific event.
    eventDispatcher.dispatch(adEvent.type, adItem, adEvent.adData)
    when (adEvent.type) {
      // When an ad starts, the player is told of a ready state change if any, that it is playing,
      // and the ad's duration.
      AdEvent.AdEventType.STARTED -> {
        this.getReadyState()?.let { newReadyState ->
          if (newReadyState != this.readyState) {
            this.readyState = newReadyState
            player.dispatchEvent(
              ReadyStateChangeEvent(
                Date(),
                getCurrentAdTime(),
                newReadyState,
              )
            )
          }
        }
        player.dispatchEvent(
          PlayingEvent2(
            Date(),
            getCurrentAdTime()
          )
        )
        player.dispatchEvent(
          DurationChangeEvent2(
            PlayerEventTypes.DURATIONCHANGE,
            Date(),
            TimeConverter.msToSeconds(
              adsManager!!.adProgress.durationMs
            )
          )
        )
      }
      // After an ad completes, the reported duration goes back to the content's.
      AdEvent.AdEventType.COMPLETED -> {
        player.dispatchEvent(
          DurationChangeEvent2(
            PlayerEventTypes.DURATIONCHANGE, Date(), player.duration
          )
        )
      }
      AdEvent.AdEventType.RESUMED -> {
        player.dispatchEvent(
          PlayingEvent2(
            Date(),
            getCurrentAdTime()
          )
        )
      }
      AdEvent.AdEventType.PAUSED -> {
        player.dispatchEvent(
          PauseEvent2(
            Date(),
            getCurrentAdTime()
          )
        )
      }
      // Progress is reported with the ad's current time, and null as the last argument.
      AdEvent.AdEventType.AD_PROGRESS -> player.dispatchEvent(
        ProgressEvent(
          Date(),
          getCurrentAdTime(),
          null
        )
      )
      AdEvent.AdEventType.AD_BUFFERING -> {
        this.getReadyState()?.let { newReadyState ->
          if (newReadyState != this.readyState) {
            this.readyState = newReadyState
            player.dispatchEvent(
              ReadyStateChangeEvent(
                Date(),
                getCurrentAdTime(),
                newReadyState
              )
            )
          }
        }
      }

      else -> {}
    }
  }

  // region OmidListener
  override fun onFriendlyObstructionAdded(omidFriendlyObstruction: OmidFriendlyObstruction) {
    // Converts the OMID obstruction to an SDK one, registers it with the current container if
    // there is one, and stores it for containers built later.
    val obstruction = this.imaSdkFactory.createFriendlyObstruction(
      omidFriendlyObstruction.view,
      ObstructionPurposeMapper.toImaPurpose(omidFriendlyObstruction.purpose),
      omidFriendlyObstruction.reasonString
    )
    this.displayContainer?.registerFriendlyObstruction(obstruction)
    this.friendlyObstructions.add(omidFriendlyObstruction)
  }

  override fun onFriendlyObstructionsRemoved() {
    this.displayContainer?.unregisterAllFriendlyObstructions()
    this.friendlyObstructions.clear()
  }

  /**
   * Listeners come off before destroy, so the destroyed manager sends no more events here. If the
   * queue is empty, adsManager stays null.
   */
  fun switchToNextAdsManager() {
    adsManager?.let { manager ->
      manager.removeAdErrorListener(this)
      manager.removeAdEventListener(this)
      manager.destroy()
    }
    adsManager = null
    pendingManagers.keys.firstOrNull()?.let { manager ->
      val settings = pendingManagers.remove(manager)
      // Listeners are attached before init, so events raised during init are received.
      manager.addAdEventListener(this)
      manager.addAdErrorListener(this)

      if (settings != null) {
        manager.init(settings)
      } else {
        manager.init()
      }

      adsManager = manager
    }
  }

  private var adsManager: AdsManager? = null
  private var adContainer: FrameLayout? = null
  private var adsLoader: AdsLoader? = null
  private var imaAdapter: ImaPlayerAdapter? = null
  private var displayContainer: AdDisplayContainer? = null

  /**
   * Ends the current break and announces it. With managers still queued, returns before hiding the
   * ad view or resuming content; otherwise content plays again unless it has ended.
   */
  fun finishAdBreak() {
    adPlaying = false
    cuePending = false
    currentPod?.let {
      eventDispatcher.dispatch(AdBreakEndedEvent(Date(), it))
    }
    currentPod = null

    if (pendingManagers.isNotEmpty()) {
      return
    }

    hideAdContainer()

    if (!ended) {
      player.play()
    }
  }

  /**
   * Unlike pauseAds, pauses only the manager and leaves the adapter alone.
   */
  fun suspendAds() {
    if (!adPlaying) {
      return
    }
    adsManager?.pause()
    adsPaused = true
  }

  /**
   * Emits a play event only if ads were paused. Resumes the manager during a break, or starts it
   * when no break is active, then clears the paused flag.
   */
  fun restoreAds() {
    if (adsPaused) {
      player.dispatchEvent(PlayEvent2(Date(), getCurrentAdTime()))
    }

    if (adPlaying) {
      adsManager?.resume()
    } else {
      adsManager?.start()
    }

    adsPaused = false
  }

  /**
   * Detaches player listeners and tears down the manager and queued managers, display container,
   * views, loader and adapter. friendlyObstructions survive, so they are registered again on the
   * next requestAds; dispose clears them.
   */
  fun reset() {
    if (listenersAttached) {
      player.removeEventListener(PlayerEventTypes.PLAY, playListener)
      player.removeEventListener(PlayerEventTypes.SEEKED, seekedListener)
      player.removeEventListener(PlayerEventTypes.ENDED, endedListener)
      listenersAttached = false
    }

    // Pods are rebuilt from the cue points of the next manager that loads.
    podsByOffset.clear()

    adsManager?.let { manager ->
      manager.removeAdErrorListener(this)
      manager.removeAdEventListener(this)
      manager.destroy()
    }
    adsManager = null
    // Managers still waiting in the queue are destroyed too.
    pendingManagers.keys.forEach { it.destroy() }
    pendingManagers.clear()

    displayContainer?.destroy()
    displayContainer = null

    // The ad view is emptied and detached from the ads container; the next requestAds builds a new
    // one.
    adContainer?.let { view ->
      view.removeAllViews()
      adsContainer.removeView(view)
    }
    adContainer = null

    adsLoader?.release()
    adsLoader = null
    // A request in flight on the released loader never completes, so later requests go out
    // directly.
    adsRequested = false

    imaAdapter?.destroy()
    imaAdapter = null

    currentPod = null
    ended = false
    adPlaying = false
    cuePending = false
    adsPaused = false
    readyState = ReadyState.HAVE_NOTHING

    // Makes the content surfaces visible again; adContainer is already null here.
    hideAdContainer()
  }

  /**
   * Only SurfaceViews under the content container change visibility; the container itself stays as
   * it is.
   */
  fun showAdContainer() {
    adContainer?.visibility = View.VISIBLE
    setSurfaceVisibility(contentPlayerContainer, View.GONE)
  }

  fun hideAdContainer() {
    setSurfaceVisibility(contentPlayerContainer, View.VISIBLE)
    adContainer?.visibility = View.GONE
  }

  private fun handlePlay(event: PlayEvent) {
    ended = false
  }

  private fun handleSeeked(event: SeekedEvent) {
    ended = false
  }

  /**
   * Keeps the ended flag and the adapter in step with the player's ENDED event; PLAY and SEEKED
   * clear the flag.
   */
  private fun handleEnded(event: EndedEvent) {
    ended = true
    imaAdapter?.notifyContentEnded()
  }

  /**
   * Reports VIDEO_TIME_NOT_READY while the content duration in milliseconds is zero or negative;
   * otherwise reports position and duration, both converted from player seconds.
   */
  private fun buildProgressUpdate(): VideoProgressUpdate {
    val durationMs = TimeConverter.secondsToMs(player.duration)
    if (durationMs <= 0) {
      return VideoProgressUpdate.VIDEO_TIME_NOT_READY
    }

    val positionMs = TimeConverter.secondsToMs(player.currentTime)
    return VideoProgressUpdate(positionMs, durationMs)
  }

  /**
   * Only the first call, or the first after reset, builds the ad view, adapter, display container
   * and loader. Later calls reuse them and either send the request or queue it.
   */
  fun requestAds(
    adsRequest: AdsRequest,
    adsRenderingSettings: AdsRenderingSettings?,
  ) {
    if (adsLoader == null) {
      if (TagLogger.isTagEnabled("THEO_GoogleIMA")) {
        Log.i("THEO_GoogleIMA", "Preparing AdsLoader")
        TagLogger.dispatchLog(Log.INFO, "THEO_GoogleIMA", "Preparing AdsLoader")
      }

      // The new ad view fills the ads container, is black and starts hidden; it is shown only by
      // showAdContainer at a break start.
      val container =
        FrameLayout(adsContainer.context).apply {
          id = R.id.theo_ima_container
          layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER,
          )
          setBackgroundColor(Color.BLACK)
          visibility = View.GONE
        }
      adsContainer.addView(container)

      // The adapter starts with the player's current volume and mute state.
      val adapter = ImaPlayerAdapter(player, container, network, contentPlayerRegistry)
      adapter.setVolume(player.volume)
      adapter.setMuted(player.isMuted)
      displayContainer = ImaSdkFactory.createAdDisplayContainer(container, adapter)
      imaAdapter = adapter
      adContainer = container

      // Re-registers obstructions gathered before this container existed, so the new container
      // knows about them.
      for (obstruction in this.friendlyObstructions) {
        val omidObstruction = this.imaSdkFactory.createFriendlyObstruction(
          obstruction.view,
          ObstructionPurposeMapper.toImaPurpose(obstruction.purpose),
          obstruction.reasonString
        )
        this.displayContainer?.registerFriendlyObstruction(omidObstruction)
      }
      adsLoader =
        imaSdkFactory.createAdsLoader(adsContainer.context, imaSdkSettings, displayContainer!!).also { loader ->
          if (!listenersAttached) {
            player.addEventListener(PlayerEventTypes.PLAY, playListener)
            player.addEventListener(PlayerEventTypes.SEEKED, seekedListener)
            player.addEventListener(PlayerEventTypes.ENDED, endedListener)
            listenersAttached = true
          }

          loader.addAdErrorListener {
            handleLoadError(it)
          }

          loader.addAdsLoadedListener {
            // requestedRenderingSettings is read when the callback runs, not when it is
            // registered, so each load gets the settings of the request that was in flight.
            handleAdsManagerLoaded(requestedRenderingSettings, it)
          }
        }
    }

    // With a request in flight, this one waits and gets its progress provider only when it is
    // sent.
    if (adsRequested) {
      pendingRequests[adsRequest] = adsRenderingSettings
      return
    }

    adsRequest.setContentProgressProvider(progressProvider)

    adsRequested = true
    requestedRenderingSettings = adsRenderingSettings
    if (TagLogger.isTagEnabled("THEO_GoogleIMA")) {
      Log.i("THEO_GoogleIMA", "Requesting ads")
      TagLogger.dispatchLog(Log.INFO, "THEO_GoogleIMA", "Requesting ads")
    }
    adsLoader?.requestAds(adsRequest)
  }

  /**
   * A failed load clears the in-flight flag and forwards the error, then sends the oldest queued
   * request. It also destroys the active manager in favour of the next queued one, and ends any
   * break.
   */
  private fun handleLoadError(it: AdErrorEvent) {
    if (TagLogger.isTagEnabled("THEO_GoogleIMA")) {
      val message =
        "AdsManager Loading Error: ${it.error.errorCode} | message: ${it.error.message}"
      Log.e("THEO_GoogleIMA", message)
      TagLogger.dispatchLog(Log.ERROR, "THEO_GoogleIMA", message)
    }
    adsRequested = false
    eventDispatcher.dispatch(it.error, null, null)

    // As after a load, the oldest queued request is sent next.
    pendingRequests.keys.firstOrNull()?.let { nextRequest ->
      requestAds(nextRequest, pendingRequests.remove(nextRequest))
    }

    switchToNextAdsManager()
    finishAdBreak()
  }

  /**
   * A manager becomes active at once if none is; otherwise it is queued with its settings.
   */
  private fun handleAdsManagerLoaded(
    adsRenderingSettings: AdsRenderingSettings?,
    adsManagerLoadedEvent: AdsManagerLoadedEvent,
  ) {
    if (TagLogger.isTagEnabled("THEO_GoogleIMA")) {
      Log.i("THEO_GoogleIMA", "AdsManager Loaded")
      TagLogger.dispatchLog(Log.INFO, "THEO_GoogleIMA", "AdsManager Loaded")
    }
    adsRequested = false
    if (adsManager == null) {
      val manager = adsManagerLoadedEvent.adsManager
      manager.addAdEventListener(this)
      manager.addAdErrorListener(this)

      if (adsRenderingSettings != null) {
        manager.init(adsRenderingSettings)
      } else {
        manager.init()
      }
      adsManager = manager
    } else {
      pendingManagers[adsManagerLoadedEvent.adsManager] = adsRenderingSettings
    }

    // Each cue point of the new manager gets a fresh pod, replacing any pod at that offset. toInt
    // truncates for the pod itself, so 12.7 gives 12 while the key stays 12.7.
    adsManagerLoadedEvent.adsManager.adCuePoints.forEach { cuePoint ->
      val pod = AdPod(cuePoint.toInt(), AdIntegrationKind.GOOGLE_IMA)
      podsByOffset[cuePoint.toDouble()] = pod
      eventDispatcher.dispatch(AdPodCreatedEvent(Date(), pod))
    }

    // The next queued request goes out only after this response, so at most one request is in
    // flight.
    pendingRequests.keys.firstOrNull()?.let { nextRequest ->
      requestAds(nextRequest, pendingRequests.remove(nextRequest))
    }

    // If the content ended before the load finished, ended is set and the adapter notified, as the
    // ENDED listener would do.
    if (player.isEnded) {
      ended = true
      imaAdapter?.notifyContentEnded()
    }
  }

  /**
   * Returns 0 seconds when there is no manager or no ad progress.
   */
  fun getCurrentAdTime(): Double {
    val adProgress = adsManager?.adProgress
    val timeMs = adProgress?.currentTimeMs ?: 0L
    return TimeConverter.msToSeconds(timeMs)
  }

  /**
   * Finds the pod by the ad's time offset. Otherwise it builds one seeded with this ad and its pod
   * info, caches it and announces it. A null ad gives null.
   */
  fun getOrCreatePod(ad: Ad?): AdPod? {
    if (ad == null) {
      return null
    }
    var pod = podsByOffset[ad.adPodInfo.timeOffset]
    if (pod == null) {
      pod = AdPod(ad.adPodInfo.timeOffset.toInt(),
        AdIntegrationKind.GOOGLE_IMA
      )
      pod.setPodInfo(ad.adPodInfo)
      pod.putAd(ad.adPodInfo.adPosition - 1, AdItem(ad, pod, AdIntegrationKind.GOOGLE_IMA))
      // Kept, so later events of the same pod find it.
      podsByOffset[ad.adPodInfo.timeOffset] = pod
      eventDispatcher.dispatch(AdPodCreatedEvent(Date(), pod))
    }
    return pod
  }

  fun getPlayer(): ContentPlayer {
    return player
  }

  /**
   * Listeners move to the new player only if they were on the old one, so a player set before the
   * first requestAds gets them there.
   */
  fun setPlayer(player: ContentPlayer) {
    val wasAttached = listenersAttached
    if (wasAttached) {
      this.player.removeEventListener(PlayerEventTypes.PLAY, playListener)
      this.player.removeEventListener(PlayerEventTypes.SEEKED, seekedListener)
      this.player.removeEventListener(PlayerEventTypes.ENDED, endedListener)
      listenersAttached = false
    }

    this.player = player

    // Move the player listeners over to the new player if they were attached before
    if (wasAttached && !listenersAttached) {
      this.player.addEventListener(PlayerEventTypes.PLAY, playListener)
      this.player.addEventListener(PlayerEventTypes.SEEKED, seekedListener)
      this.player.addEventListener(PlayerEventTypes.ENDED, endedListener)
      listenersAttached = true
    }
  }

  /**
   * Null without an adapter; the STARTED and AD_BUFFERING handling then leaves the stored ready
   * state as it is.
   */
  fun getReadyState(): ReadyState? {
    return imaAdapter?.readyState
  }

  fun setAdCuePending(pending: Boolean) {
    this.cuePending = pending
  }

  fun isAdPlaying(): Boolean {
    return adPlaying
  }

  fun isAdsPaused(): Boolean {
    return adsPaused
  }

  fun isAdCuePending(): Boolean {
    return cuePending
  }

  companion object {
    /**
     * Sets the visibility of all android.view.SurfaceView components under view.
     */
    @JvmStatic
    fun setSurfaceVisibility(view: ViewGroup, visibility: Int) {
      // Depth-first over children: a SurfaceView is set only if its visibility differs, and any
      // other ViewGroup is searched in turn.
      val childCount = view.childCount
      for (i in 0 until childCount) {
        val child = view.getChildAt(i)
        if (child is SurfaceView && child.visibility != visibility) {
          child.visibility = visibility
        } else if (child is ViewGroup) {
          setSurfaceVisibility(child, visibility)
        }
      }
    }
  }
}
