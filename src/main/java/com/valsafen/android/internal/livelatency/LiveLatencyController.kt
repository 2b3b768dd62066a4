/*
 * Steers live playback speed for an ExoPlayer. ExoPlayer calls getAdjustedPlaybackSpeed and the
 * other LivePlaybackSpeedControl methods. For non-HESP sources they go to a wrapped
 * DefaultLivePlaybackSpeedControl. For HESP sources this class applies its own buffer thresholds.
 * For any source it can jump back to the live edge once the live offset passes the force-seek
 * offset. setLatencyConfiguration sets the source type and configuration and enables control,
 * setPlayer must run before currentLatency is read or a recovery seek fires, and destroy cancels
 * the coroutine scope that runs those seeks.
 */
package com.valsafen.android.internal.livelatency

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LivePlaybackSpeedControl
import com.valsafen.android.api.latency.LatencyConfiguration
import com.valsafen.android.api.latency.LatencyManager
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.internal.latency.Media3LatencyManagerEventListener
import kotlin.time.Duration.Companion.microseconds
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Implements [LatencyManager] and [LivePlaybackSpeedControl] by wrapping a [DefaultLivePlaybackSpeedControl] so that
 * the live latency can be configured.
 */
@OptIn(UnstableApi::class)
internal class LiveLatencyController : LatencyManager, LivePlaybackSpeedControl {
    override var isEnabled: Boolean = false

    /**
     * True only for HESP sources, where speed follows buffer thresholds instead of the default
     * speed control.
     */
    private var isHesp: Boolean = false

    /**
     * The configuration set by the caller, which drives speed decisions;
     * currentLatencyConfiguration is only what gets reported.
     */
    private var latencyConfiguration: LatencyConfiguration? = null

    private val scope = CoroutineScope(Dispatchers.Main)

    private lateinit var player: ExoPlayer

    /**
     * Set while a recovery seek is pending, so that speed stays at 1.0 and no second seek is
     * launched.
     */
    private var seekingToLive = false

    private val listeners = mutableListOf<Media3LatencyManagerEventListener>()

    private val defaultLivePlaybackSpeedControl: DefaultLivePlaybackSpeedControl =
        DefaultLivePlaybackSpeedControl.Builder().build()

    fun addEventListener(listener: Media3LatencyManagerEventListener) {
        listeners.add(listener)
    }

    fun removeEventListener(listener: Media3LatencyManagerEventListener) {
        listeners.remove(listener)
    }

    fun setLatencyConfiguration(sourceType: SourceType, latencyConfiguration: LatencyConfiguration?) {
        this.latencyConfiguration = latencyConfiguration
        currentLatencyConfiguration = latencyConfiguration
        isHesp = sourceType == SourceType.HESP
        isEnabled = latencyConfiguration != null
        // Clears any target offset override left over from an earlier source.
        defaultLivePlaybackSpeedControl.setTargetLiveOffsetOverrideUs(C.TIME_UNSET)
    }

    override fun setLiveConfiguration(liveConfiguration: MediaItem.LiveConfiguration) {
        defaultLivePlaybackSpeedControl.setLiveConfiguration(liveConfiguration)

        // Live settings from the media item are layered over the caller's configuration, and only
        // the fields that are set override it.
        val builder = latencyConfiguration?.buildUpon() ?: LatencyConfiguration.Builder()

        if (liveConfiguration.targetOffsetMs != C.TIME_UNSET) {
            // Milliseconds become seconds, so 3000 ms is stored as 3.0.
            builder.setTargetOffset(liveConfiguration.targetOffsetMs.milliseconds.toDouble(DurationUnit.SECONDS))
        }

        if (liveConfiguration.minOffsetMs != C.TIME_UNSET) {
            builder.setMinimumOffset(liveConfiguration.minOffsetMs.milliseconds.toDouble(DurationUnit.SECONDS))
        }

        if (liveConfiguration.maxOffsetMs != C.TIME_UNSET) {
            builder.setMaximumOffset(liveConfiguration.maxOffsetMs.milliseconds.toDouble(DurationUnit.SECONDS))
        }

        if (liveConfiguration.minPlaybackSpeed != C.RATE_UNSET) {
            builder.setMinimumPlaybackRate(liveConfiguration.minPlaybackSpeed.toDouble())
        }
        if (liveConfiguration.maxPlaybackSpeed != C.RATE_UNSET) {
            builder.setMaximumPlaybackRate(liveConfiguration.maxPlaybackSpeed.toDouble())
        }

        // Only the reported configuration changes; latencyConfiguration, which drives speed, keeps
        // its earlier value.
        currentLatencyConfiguration = builder.build()
    }

    fun setPlayer(player: ExoPlayer) {
        this.player = player
    }

    override val isMonitoringLivePlayback: Boolean
        get() {
            return isEnabled && latencyConfiguration != null
        }

    override val currentLatency: Double?
        get() {
            val currentLiveOffset = player.currentLiveOffset.takeIf { value -> value != C.TIME_UNSET }
            return if (currentLiveOffset != null) {
                // Reports the larger of live offset and buffered duration, so a 3000 ms offset
                // with 4500 ms buffered gives 4.5 seconds.
                maxOf(currentLiveOffset.milliseconds.toDouble(DurationUnit.SECONDS), player.totalBufferedDuration.milliseconds.toDouble(DurationUnit.SECONDS))
            } else {
                null
            }
        }

    override var currentLatencyConfiguration: LatencyConfiguration? = null
        private set

    override fun setTargetLiveOffsetOverrideUs(liveOffsetUs: Long) {
        defaultLivePlaybackSpeedControl.setTargetLiveOffsetOverrideUs(liveOffsetUs)
    }

    override fun notifyRebuffer() {
        if (!isEnabled) return
        if (!isHesp) defaultLivePlaybackSpeedControl.notifyRebuffer()
    }

    override fun getAdjustedPlaybackSpeed(liveOffsetUs: Long, bufferedDurationUs: Long): Float {
        if (!isEnabled) return 1.0f

        if (seekingToLive) return 1.0f

        val forceSeekThreshold = latencyConfiguration?.forceSeekOffset?.seconds

        // With the HESP defaults, a live offset of 5 s exceeds the 4 s force-seek offset and
        // starts a seek.
        if (forceSeekThreshold != null && liveOffsetUs.microseconds > forceSeekThreshold) {
            seekingToLive = true
            // Listeners hear about the recovery before the seek is issued.
            listeners.forEach { listener -> listener.onLatencyRecoverySeek() }
            // The seek runs on the main dispatcher, and the flag clears once seekToDefaultPosition
            // returns.
            scope.launch {
                player.seekToDefaultPosition()
                seekingToLive = false
            }
            return 1.0f
        }

        if (!isHesp) return defaultLivePlaybackSpeedControl.getAdjustedPlaybackSpeed(liveOffsetUs, bufferedDurationUs)

        val latencyConfiguration = latencyConfiguration ?: return 1.0f

        // HESP steers by buffered duration. With the defaults, 1.5 s buffered gives rate 1.08, 0.5
        // s gives 0.92, and 1.0 s keeps 1.0.
        if (bufferedDurationUs.microseconds > latencyConfiguration.maximumOffset.seconds) {
            return latencyConfiguration.maximumPlaybackRate.toFloat()
        }

        if (bufferedDurationUs.microseconds < latencyConfiguration.minimumOffset.seconds) {
            return latencyConfiguration.minimumPlaybackRate.toFloat()
        }

        return 1.0f
    }

    override fun getTargetLiveOffsetUs(): Long {
        return defaultLivePlaybackSpeedControl.targetLiveOffsetUs
    }

    fun destroy() {
        scope.cancel()
    }
}
