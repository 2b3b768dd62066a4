/*
 * Holds the live-point offsets and playback-rate bounds used for adaptive latency, deriving any
 * offset left unset from targetOffset. Builder collects values, build hands them to the
 * constructor, and the init block validates them; buildUpon goes the other way and copies a
 * configuration back into a Builder.
 */
package com.valsafen.android.api.latency

/**
 * Configuration parameters for the adaptive latency settings.
 */
data class LatencyConfiguration(
  /**
   * The target offset from the live point.
   */
  val targetOffset: Double,

  /**
   * The minimum offset from the live point.
   * @see [maximumOffset]
   */
  val minimumOffset: Double = .66 * targetOffset,

  /**
   * The maximum offset from the live point.
   * @see [minimumOffset]
   */
  val maximumOffset: Double = 1.5 * targetOffset,

  /**
   * The offset at which a live point seek is forced.
   */
  val forceSeekOffset: Double = 3.0 * targetOffset,

  /**
   * The minimum playback rate.
   */
  val minimumPlaybackRate: Double = .92,

  /**
   * The maximum playback rate.
   */
  val maximumPlaybackRate: Double = 1.08,
) {

  /**
   * Only signs are checked: zero passes, a negative value throws IllegalArgumentException, and
   * minimum and maximum values are not compared with each other. Builder.build passes through this
   * same check.
   */
  init {
    require(targetOffset >= 0) { "targetOffset must be positive" }
    require(minimumOffset >= 0) { "minimumOffset must be positive" }
    require(maximumOffset >= 0) { "maximumOffset must be positive" }
    require(forceSeekOffset >= 0) { "forceSeekOffset must be positive" }
    require(minimumPlaybackRate >= 0) { "minimumPlaybackRate must be positive" }
    require(maximumPlaybackRate >= 0) { "maximumPlaybackRate must be positive" }
  }

  class Builder() {
    /**
     * With no setTargetOffset call the target stays 0.0, so every derived offset also comes out as
     * 0.0.
     */
    private var targetOffset: Double = 0.0
    /**
     * Null means the offset was not set, so build derives it from targetOffset; a target of 4.0
     * gives a minimum of 2.64, a maximum of 6.0 and a force seek offset of 12.0.
     */
    private var minimumOffset: Double? = null
    private var maximumOffset: Double? = null
    private var forceSeekOffset: Double? = null
    private var minimumPlaybackRate:Double = .92
    private var maximumPlaybackRate:Double = 1.08
      
      fun setTargetOffset(targetOffset: Double): Builder{
          this.targetOffset = targetOffset;
          return this;
      }      

      fun setMinimumOffset(minimumOffset: Double): Builder{
        this.minimumOffset = minimumOffset;
        return this;
      }
      

      fun setMaximumPlaybackRate(maximumPlaybackRate: Double): Builder{
        this.maximumPlaybackRate = maximumPlaybackRate;
        return this;
      }     

      
      fun setMinimumPlaybackRate(minimumPlaybackRate: Double): Builder{
        this.minimumPlaybackRate = minimumPlaybackRate;
        return this;
      }    
      
      fun setForceSeekOffset(forceSeekOffset: Double): Builder{
        this.forceSeekOffset = forceSeekOffset;
        return this;
      }  
      
      fun setMaximumOffset(maximumOffset: Double): Builder{
        this.maximumOffset = maximumOffset;
        return this;
      }        

    /**
     * Derivation happens only here, so setter order does not matter and explicitly set offsets are
     * never overwritten.
     */
    fun build(): LatencyConfiguration {
      return LatencyConfiguration(
          targetOffset = this.targetOffset,
          minimumOffset = this.minimumOffset ?: .66 * this.targetOffset,
          maximumOffset = this.maximumOffset ?: 1.5 * this.targetOffset,
          forceSeekOffset = this.forceSeekOffset ?: 3.0 * this.targetOffset,
          minimumPlaybackRate = minimumPlaybackRate,
          maximumPlaybackRate = maximumPlaybackRate
      );
    }
  }
  
      /**
    * Create a [LatencyConfiguration.Builder] from the configuration.
    */
  fun buildUpon(): LatencyConfiguration.Builder {
    // Each offset is set explicitly, so a later setTargetOffset on the returned builder does not
    // rescale the copied minimum, maximum or force seek offsets.
    return LatencyConfiguration.Builder().apply{
      setMinimumOffset(this@LatencyConfiguration.minimumOffset)
      setMaximumOffset(this@LatencyConfiguration.maximumOffset) 
      setTargetOffset(this@LatencyConfiguration.targetOffset)
      setForceSeekOffset(this@LatencyConfiguration.forceSeekOffset)
      setMinimumPlaybackRate(this@LatencyConfiguration.minimumPlaybackRate)      
      setMaximumPlaybackRate(this@LatencyConfiguration.maximumPlaybackRate)       
    }  
  }
}
