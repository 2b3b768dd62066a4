/*
 * Audio quality that adds a minimum and maximum sampling rate and reports their midpoint. update
 * stores the rates and passes the shared fields to applyUpdate, which sends an UPDATE event even
 * when nothing changed.
 */
package com.valsafen.android.internal.quality

import com.valsafen.android.api.player.track.mediatrack.quality.AudioQuality

internal class AudioQualityImpl(
  id: String,
  uid: Int,
  name: String?,
  bandwidth: Long,
  codecs: String?,
  minAudioSamplingRate: Long,
  maxAudioSamplingRate: Long) : AbstractQuality(id, uid, name, bandwidth, codecs), AudioQuality {

  private var minAudioSamplingRate : Long
  private var maxAudioSamplingRate : Long

  init {
    this.minAudioSamplingRate = minAudioSamplingRate
    this.maxAudioSamplingRate = maxAudioSamplingRate
  }

  fun update(
    id: String = getId(),
    name: String? = getName(),
    bandwidth: Long = getBandwidth(),
    codecs: String? = getCodecs(),
    minAudioSamplingRate: Long = this.minAudioSamplingRate,
    maxAudioSamplingRate: Long = this.maxAudioSamplingRate) {
    // Rates are stored before applyUpdate sends its event, so listeners see the new sampling rate.
    this.minAudioSamplingRate = minAudioSamplingRate
    this.maxAudioSamplingRate = maxAudioSamplingRate
    applyUpdate(id, name, bandwidth, codecs)
  }
  override fun getAudioSamplingRate(): Long {
    // For example, min 44100 and max 48001 give 92101 * 0.5 = 46050.5, which toLong truncates to
    // 46050.
    return ((minAudioSamplingRate + maxAudioSamplingRate) * 0.5).toLong()
  }

}
