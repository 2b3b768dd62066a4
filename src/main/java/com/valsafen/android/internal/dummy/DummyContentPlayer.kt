/*
 * A content player that cannot play: setSource and play each dispatch an ErrorEvent carrying the
 * exception given at construction, and getError returns that exception's message. All other
 * queries report an empty, idle state, with no buffered, played or seekable ranges, zero time,
 * duration and video size, and paused and ended flags set; setters ignore their input. The nested
 * factory cannot create players, accepts no source and reports the INVALID player type, so
 * instances come only from the constructor.
 */
package com.valsafen.android.internal.dummy

import android.content.Context
import android.view.Surface
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.abr.Abr
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.hesp.HespApi
import com.valsafen.android.api.latency.LatencyManager
import com.valsafen.android.api.metrics.Metrics
import com.valsafen.android.api.player.AspectRatio
import com.valsafen.android.api.player.PreloadType
import com.valsafen.android.api.player.ReadyState
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.timerange.TimeRanges
import com.valsafen.android.internal.metrics.MetricsImpl
import com.valsafen.android.internal.contentplayer.AbstractContentPlayer
import com.valsafen.android.internal.contentplayer.ContentPlayerType
import com.valsafen.android.internal.event.ErrorEvent
import com.valsafen.android.internal.hesp2.NoOpHespApi
import com.valsafen.android.internal.lifecycle.AppLifecycleTracker
import com.valsafen.android.internal.livelatency.LatencyManagerImpl
import com.valsafen.android.internal.network.DefaultNetwork
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.ContentPlayerFactory
import com.valsafen.android.internal.ranges.TimeRangesConverter
import com.valsafen.android.internal.surface.VideoSurfaceController
import com.valsafen.android.internal.util.ResultCallback
import java.util.Date

/**
 * Content player that tries to play a stream with a predefined error.
 */
internal class DummyContentPlayer(
  context: Context,
  private val exception: ValsaFenException,
  private val viewsHolder: VideoSurfaceController
) : AbstractContentPlayer() {
  /**
   * Only abr ignores writes; the metrics and latency manager are the regular implementations,
   * created fresh for each player instance.
   */
  override val abr: Abr = DummyAbr()
  override val hespApi: HespApi = NoOpHespApi()
  override val metrics: Metrics = MetricsImpl()
  override val latencyManager: LatencyManager = LatencyManagerImpl()

  override fun setAspectRatio(aspectRatio: AspectRatio) {}
  override fun getBuffered(): TimeRanges = TimeRangesConverter.empty()
  override fun getPlayed(): TimeRanges = TimeRangesConverter.empty()
  override var preload: PreloadType
    get() = PreloadType.NONE
    set(preload) {}
  override fun getReadyState() = ReadyState.HAVE_NOTHING
  override fun getSeekable(): TimeRanges = TimeRangesConverter.empty()
  override fun setSource(
    description: SourceDescription?,
    config: ValsaFenConfig,
    callback: ResultCallback<Void>?
  ) {
    // The description, config and callback are ignored; every call dispatches a new ErrorEvent
    // stamped with the current time, so listeners see the error again on each attempt.
    dispatchEvent(ErrorEvent(Date(), exception))
  }

  override fun play() {
    // play repeats the same error, so a retry after setSource is reported to listeners too.
    dispatchEvent(ErrorEvent(Date(), exception))
  }

  override fun pause() {}
  /**
   * Throwable.message is nullable, so this returns null if the exception carries no message.
   */
  override fun getError() = exception.message
  override var currentProgramDateTime: Date?
    get() = null
    set(value) {}
  override var currentTime: Double
    get() = 0.0
    set(value) {}
  override fun getDuration() = 0.0
  override var playbackRate: Double
    get() = 0.0
    set(value) {}

  /**
   * Ended and invalid are both true and isPaused is true, so state queries describe a finished
   * player that cannot be used.
   */
  override fun isEnded() = true

  override fun isInvalid() = true

  override fun isMuted(): Boolean = false

  override fun setMuted(muted: Boolean) {}

  override fun isPaused() = true

  override fun isSeeking() = false

  override fun getSource(): SourceDescription? = null
  override var surface: Surface?
    get() = null
    set(surface) {}
  override fun getVideoHeight() = 0
  override fun getVideoWidth() = 0
  /**
   * The getter always reports full volume, whatever value was last assigned.
   */
  override var volume: Double
    get() = 1.0
    set(volume) {}

  object DummyContentPlayerFactory : ContentPlayerFactory {
    override fun createPlayer(
      context: Context,
      viewsHolder: VideoSurfaceController,
      config: ValsaFenConfig,
      lifecycleManager: AppLifecycleTracker,
      network: DefaultNetwork
    ): ContentPlayer {
      // Thrown for any arguments, since this factory is never meant to build a player.
      throw UnsupportedOperationException()
    }

    override fun canPlaySource(source: SourceDescription): Boolean {
      return false
    }

    override fun getContentPlayerType(): ContentPlayerType {
      return ContentPlayerType.INVALID
    }
  }
}
