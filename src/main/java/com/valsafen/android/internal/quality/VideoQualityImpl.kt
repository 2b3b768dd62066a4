/*
 * Video quality that adds width, height, frame rate and first frame. Unlike the audio version,
 * update compares every field with its current value and returns with no change and no event when
 * all of them match. Otherwise it stores the video fields and hands the shared ones to
 * applyUpdate, which sends the UPDATE event.
 */
package com.valsafen.android.internal.quality

import com.valsafen.android.api.player.track.mediatrack.quality.VideoQuality

internal class VideoQualityImpl(
  id: String,
  uid: Int,
  name: String?,
  bandwidth: Long,
  codecs: String?,
  width: Int,
  height: Int,
  frameRate: Double,
  firstFrame: Double) :
  AbstractQuality(id, uid, name, bandwidth, codecs), VideoQuality {

  private var _width: Int
  private var _height: Int
  private var _frameRate: Double
  private var _firstFrame: Double

  init {
    _width = width
    _height = height
    _frameRate = frameRate
    _firstFrame = firstFrame
  }

  override fun getWidth(): Int {
    return _width
  }

  override fun getHeight(): Int {
    return _height
  }

  override fun getFrameRate(): Double {
    return _frameRate
  }

  override fun getFirstFrame(): Double {
    return _firstFrame
  }

  fun update(
    id: String = getId(),
    name: String? = getName(),
    bandwidth: Long = getBandwidth(),
    codecs: String? = getCodecs(),
    width: Int = _width,
    height: Int = _height,
    frameRate: Double = _frameRate,
    firstFrame: Double = _firstFrame) {
    // For example, update(width = 1280) when the width is already 1280 returns here. Doubles use
    // IEEE equality, so a NaN frameRate or firstFrame never matches and always counts as a change.
    if (getId() == id
      && getName() == name
      && getBandwidth() == bandwidth
      && getCodecs() == codecs
      && getWidth() == width
      && getHeight() == height
      && getFrameRate() == frameRate
      && getFirstFrame() == firstFrame
    ) {
      return
    }

    // The video fields are set before applyUpdate sends its event, so listeners read the new
    // dimensions.
    this._width = width
    this._height = height
    this._frameRate = frameRate
    this._firstFrame = firstFrame

    applyUpdate(id, name, bandwidth, codecs)
  }
}
