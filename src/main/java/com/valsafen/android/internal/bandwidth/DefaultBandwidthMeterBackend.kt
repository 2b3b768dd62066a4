/*
 * Adapts Media3's DefaultBandwidthMeter to the backend interface used by AdaptiveBandwidthMeter.
 * The transfer lifecycle and byte-count callbacks, listener registration and the estimate all pass
 * straight to the wrapped meter, which derives bitrate from transferred byte counts. Raw bytes
 * play no part, so onBytesReceived does nothing and supportsBytesReceived reports false.
 */
package com.valsafen.android.internal.bandwidth

import android.os.Handler

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.upstream.BandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

import com.valsafen.android.internal.upstream.Media3BandwidthMeterBackend

internal class DefaultBandwidthMeterBackend(private val defaultMeter: DefaultBandwidthMeter) : Media3BandwidthMeterBackend {

  override fun supportsBytesReceived(): Boolean = false

  override fun addEventListener(eventHandler: Handler, eventListener: BandwidthMeter.EventListener) {
    defaultMeter.addEventListener(eventHandler, eventListener)
  }

  override fun getBitrateEstimate(): Long = defaultMeter.bitrateEstimate

  /**
   * Returns the wrapped meter's own listener, not this object; AdaptiveBandwidthMeter instead
   * forwards each callback through the methods below.
   */
  override fun getTransferListener(): TransferListener = defaultMeter.transferListener

  /**
   * Ignored because the wrapped meter measures from the counts given to onBytesTransferred, not
   * from chunk contents.
   */
  override fun onBytesReceived(
    source: DataSource,
    dataSpec: DataSpec,
    bytes: ByteArray,
    isNetwork: Boolean,
  ) = Unit

  override fun onBytesTransferred(
    source: DataSource,
    dataSpec: DataSpec,
    isNetwork: Boolean,
    bytesTransferred: Int,
  ) = defaultMeter.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred)

  override fun onTransferEnd(
    source: DataSource,
    dataSpec: DataSpec,
    isNetwork: Boolean,
  ) = defaultMeter.onTransferEnd(source, dataSpec, isNetwork)

  override fun onTransferInitializing(
    source: DataSource,
    dataSpec: DataSpec,
    isNetwork: Boolean,
  ) = defaultMeter.onTransferInitializing(source, dataSpec, isNetwork)

  override fun onTransferStart(
    source: DataSource,
    dataSpec: DataSpec,
    isNetwork: Boolean,
  ) = defaultMeter.onTransferStart(source, dataSpec, isNetwork)

  override fun removeEventListener(eventListener: BandwidthMeter.EventListener) {
    defaultMeter.removeEventListener(eventListener)
  }
}
