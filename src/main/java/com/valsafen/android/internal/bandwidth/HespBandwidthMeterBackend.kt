/*
 * Estimates bitrate for HESP sources from the timing of raw network chunks instead of transfer
 * byte counts. onTransferStart creates per-request state keyed by source and spec, onBytesReceived
 * times each chunk against the one before and feeds qualifying chunks to a BitrateEstimator, and
 * onTransferEnd discards the state. Each sample is also dispatched to registered listeners along
 * with the updated estimate. The transfer callbacks, reset and the estimate read hold the instance
 * lock through @Synchronized.
 */
package com.valsafen.android.internal.bandwidth

import android.os.Handler
import android.os.SystemClock

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.upstream.BandwidthMeter

import com.valsafen.android.internal.datasource.DataSpecMetadata
import com.valsafen.android.internal.upstream.Media3BandwidthMeterBackend

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class HespBandwidthMeterBackend : Media3BandwidthMeterBackend {

  private val eventDispatcher = BandwidthMeter.EventListener.EventDispatcher()

  /**
   * Keyed per source and spec. Entries are created in onTransferStart and removed in
   * onTransferEnd. Loader threads report at once, so the maps and the estimator are only used
   * under this backend's lock.
   */
  private val requestChunker = mutableMapOf<Pair<DataSource, DataSpec>, Mp4ChunkProcessor>()

  /**
   * Arrival time of the previous chunk, or of the transfer start, for each request; the gap until
   * the next chunk counts as that chunk's read time.
   */
  private val requestChunkTime = mutableMapOf<Pair<DataSource, DataSpec>, Duration>()

  private val bitrateEstimator = BitrateEstimator()

  override fun supportsBytesReceived(): Boolean = true

  override fun addEventListener(eventHandler: Handler, eventListener: BandwidthMeter.EventListener) {
    eventDispatcher.addListener(eventHandler, eventListener)
  }

  @Synchronized
  override fun getBitrateEstimate(): Long = bitrateEstimator.getEstimate()

  override fun getTransferListener(): TransferListener = this

  @Synchronized
  override fun onBytesReceived(
    source: DataSource,
    dataSpec: DataSpec,
    bytes: ByteArray,
    isNetwork: Boolean,
  ) {
    if (!isNetwork) return

    // Only requests tagged with DataSpecMetadata that opt in are measured; all others return
    // before any state changes.
    val spec = dataSpec.customData as? DataSpecMetadata ?: return
    if (!spec.useForBandwidthMeasurement) return

    val size = bytes.size

    val key = source to dataSpec
    val now = SystemClock.elapsedRealtimeNanos().toDuration(DurationUnit.NANOSECONDS)
    // With no earlier timestamp, this arrival becomes the baseline and the chunk yields no sample.
    val prev = requestChunkTime[key] ?: return requestChunkTime.set(key, now)
    val timeToRead = now - prev
    requestChunkTime[key] = now

    val chunker = requestChunker[key] ?: return
    val chunkResult = chunker.processData(bytes)
    // Chunks that start a new mdat, or hold fewer than 1000 bytes, are not sampled; e.g. 20000
    // bytes arriving 10 ms after the previous chunk give a sample of 20000 bytes over 10 ms.
    if (!chunkResult.didStartNewMdat && size >= 1000) {
      bitrateEstimator.addEstimate(size, timeToRead)
      // Milliseconds are truncated, so a read under 1 ms reports 0, which AdaptiveBandwidthMeter
      // forwards without storing; getBitrateEstimate re-enters the lock already held here.
      eventDispatcher.bandwidthSample(timeToRead.toInt(DurationUnit.MILLISECONDS), size.toLong(), getBitrateEstimate())
    }
  }

  override fun onBytesTransferred(
    source: DataSource,
    dataSpec: DataSpec,
    isNetwork: Boolean,
    bytesTransferred: Int,
  ) = Unit

  @Synchronized
  override fun onTransferEnd(
    source: DataSource,
    dataSpec: DataSpec,
    isNetwork: Boolean,
  ) {
    val key = source to dataSpec
    requestChunker.remove(key)
    requestChunkTime.remove(key)
  }

  override fun onTransferInitializing(
    source: DataSource,
    dataSpec: DataSpec,
    isNetwork: Boolean,
  ) = Unit

  @Synchronized
  override fun onTransferStart(
    source: DataSource,
    dataSpec: DataSpec,
    isNetwork: Boolean,
  ) {
    val key = source to dataSpec
    requestChunker[key] = Mp4ChunkProcessor()
    requestChunkTime[key] = SystemClock.elapsedRealtimeNanos().toDuration(DurationUnit.NANOSECONDS)
  }

  override fun removeEventListener(eventListener: BandwidthMeter.EventListener) {
    eventDispatcher.removeListener(eventListener)
  }

  @Synchronized
  fun reset() {
    bitrateEstimator.reset()
  }
}
