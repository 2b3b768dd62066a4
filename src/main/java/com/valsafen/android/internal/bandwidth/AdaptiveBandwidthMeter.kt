/*
 * Routes Media3 transfer callbacks to one of two bandwidth backends, the default meter or the HESP
 * chunk-timing estimator, and persists the bitrate it observes. getTransferListener hands out this
 * object, so each transfer and byte callback is forwarded to whichever backend is active, and
 * switchSourceType picks that backend by source type. Samples from the active backend arrive on
 * the constructing thread's handler, are stored through AvailableBandwidth, and are re-dispatched
 * to the listeners registered here. A bitrate stored earlier seeds the default meter's initial
 * estimate.
 */
package com.valsafen.android.internal.bandwidth

import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

import com.valsafen.android.api.source.SourceType
import com.valsafen.android.internal.upstream.BytesReceivedListener
import com.valsafen.android.internal.upstream.Media3BandwidthMeterBackend

internal class AdaptiveBandwidthMeter(context: Context) : BandwidthMeter, TransferListener, BytesReceivedListener {
  private val availableBandwidth = AvailableBandwidth(context)

  /**
   * Seeds the default meter, then stays set only until a sample reports a different bitrate; after
   * that it is null and every valid sample is stored.
   */
  private var initialBitrateEstimate = availableBandwidth.getStoredBandwidth()?.toLong()

  private val defaultBackend = DefaultBandwidthMeterBackend(
    run {
      val builder = DefaultBandwidthMeter.Builder(context)
      initialBitrateEstimate?.let {
        builder.setInitialBitrateEstimate(it)
      }
      builder.build()
    },
  )

  private val hespBackend = HespBandwidthMeterBackend()

  private var backend: Media3BandwidthMeterBackend
  private val dispatcher = BandwidthMeter.EventListener.EventDispatcher()
  /**
   * Backend samples are posted to this thread, so the meter must be built on a thread with a
   * Looper, or checkNotNull throws IllegalStateException.
   */
  private val handler = Handler(checkNotNull(Looper.myLooper()))

  /**
   * Samples with zero elapsed time or zero bytes are forwarded but not stored. While the default
   * meter still echoes the seed nothing is stored: with a seed of 2000000, a sample of 2000000
   * leaves storage alone, while 1500000 is stored and clears the seed.
   */
  private val backendListener = BandwidthMeter.EventListener { elapsedMs, bytes, bitrate ->
        if (elapsedMs > 0 && bytes > 0) {
            val initial = initialBitrateEstimate
          if (initial == null || initial != bitrate) {
            initialBitrateEstimate = null
            availableBandwidth.setStoredBandwidth(bitrate.toDouble())
          }
        }
        dispatcher.bandwidthSample(elapsedMs, bytes, bitrate)
    }

  init {
        backend = defaultBackend
        backend.addEventListener(handler, backendListener)
    }

  override fun addEventListener(eventHandler: Handler, eventListener: BandwidthMeter.EventListener) {
    dispatcher.addListener(eventHandler, eventListener)
  }

  override fun onBytesReceived(
    source: DataSource,
    dataSpec: DataSpec,
    bytes: ByteArray,
    isNetwork: Boolean,
  ) = backend.onBytesReceived(source, dataSpec, bytes, isNetwork)

  override fun onBytesTransferred(
    source: DataSource,
    dataSpec: DataSpec,
    isNetwork: Boolean,
    bytesTransferred: Int,
  ) = backend.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred)

  override fun onTransferEnd(
    source: DataSource,
    dataSpec: DataSpec,
    isNetwork: Boolean,
  ) = backend.onTransferEnd(source, dataSpec, isNetwork)

  override fun onTransferInitializing(
    source: DataSource,
    dataSpec: DataSpec,
    isNetwork: Boolean,
  ) = backend.onTransferInitializing(source, dataSpec, isNetwork)

  override fun onTransferStart(
    source: DataSource,
    dataSpec: DataSpec,
    isNetwork: Boolean,
  ) = backend.onTransferStart(source, dataSpec, isNetwork)

  override fun removeEventListener(eventListener: BandwidthMeter.EventListener) {
    dispatcher.removeListener(eventListener)
  }

  fun switchSourceType(sourceType: SourceType) {
    val newBackend: Media3BandwidthMeterBackend = when (sourceType) {
      SourceType.HESP -> hespBackend
      else -> defaultBackend
    }

    // Moves the internal listener so only the active backend's samples reach outside listeners;
    // the inactive backend keeps its own state.
    if (backend != newBackend) {
      backend.removeEventListener(backendListener)
      backend = newBackend
      backend.addEventListener(handler, backendListener)
    }
  }

  override fun getBitrateEstimate(): Long = backend.getBitrateEstimate()

  override fun getTransferListener(): TransferListener = this

  override fun supportsBytesReceived(): Boolean = backend.supportsBytesReceived()

  /**
   * Clears only the HESP estimator; the default meter keeps its estimate.
   */
  fun reset() {
    hespBackend.reset()
  }
}
