/*
 * Exposes the first presentation of a HESP manifest to Media3 as one live, non-seekable window
 * holding one period. The window ends at the latency calculator's estimated server time, taken
 * once at construction, and starts the manifest's availability duration earlier. Window times are
 * shifted to epoch milliseconds by adding the presentation's media-to-epoch offset. The period
 * begins at media time zero, so the window sits windowStart into it. All bounds are fixed vals, so
 * a new instance is needed to move the window.
 */
package com.valsafen.android.internal.hesp2

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.common.util.SystemClock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class HespTimeline(
    private val mediaItem: MediaItem,
    private val manifest: HespManifest,
    private val latencyCalculator: LatencyCalculator,
): Timeline() {
    private val presentation = manifest.presentations[0]
    private val mediaToEpochOffset: Duration = PeriodUtils.mediaToEpochOffset(presentation)
    /**
     * availabilityDuration is a scaled value in seconds, computed as value / scale; for example,
     * value 30000 with scale 1000 gives a 30 s window.
     */
    private val windowDuration: Duration = (manifest.availabilityDuration.value.toDouble() / manifest.availabilityDuration.scale).toDuration(DurationUnit.SECONDS)
    /**
     * Construction throws if no server time estimate exists yet.
     */
    private val windowEnd: Duration = latencyCalculator.estimatedServerCurrentTime() ?: throw Exception("Invalid")
    private val windowStart: Duration = windowEnd - windowDuration

    override fun getWindowCount(): Int {
        return 1
    }

    override fun getWindow(
        windowIndex: Int,
        window: Window,
        defaultPositionUs: Long
    ): Window {
        return window.set(
            /* uid = */ PeriodUtils.PERIOD_UID,
            /* mediaItem = */ mediaItem,
            /* manifest = */ manifest,
            /* presentationStartTimeMs = */ C.TIME_UNSET,
            /* windowStartTimeMs = */ (windowStart + mediaToEpochOffset).inWholeMilliseconds,
            /* elapsedRealtimeEpochOffsetMs = */ (windowEnd + mediaToEpochOffset).inWholeMilliseconds - SystemClock.DEFAULT.elapsedRealtime(),
            /* isSeekable = */ false,
            /* isDynamic = */ true,
            /* liveConfiguration = */ mediaItem.liveConfiguration,
            /* defaultPositionUs = */ windowDuration.inWholeMicroseconds,
            /* durationUs = */ windowDuration.inWholeMicroseconds,
            /* firstPeriodIndex = */ 0,
            /* lastPeriodIndex = */ 0,
            /* positionInFirstPeriodUs = */ windowStart.inWholeMicroseconds,
        )
    }

    override fun getPeriodCount(): Int {
        return 1
    }

    override fun getPeriod(
        periodIndex: Int,
        period: Period,
        setIds: Boolean,
    ): Period {
        val id = if (setIds) PeriodUtils.PERIOD_UID else null
        return period.set(
            /* id = */ id,
            /* uid = */ id,
            /* windowIndex = */ 0,
            /* durationUs = */ C.TIME_UNSET,
            /* positionInWindowUs = */ - windowStart.inWholeMicroseconds
        )
    }

    override fun getIndexOfPeriod(uid: Any): Int {
        // Only the shared period uid resolves, to index 0.
        return if (PeriodUtils.PERIOD_UID == uid) 0 else C.INDEX_UNSET
    }

    override fun getUidOfPeriod(periodIndex: Int): Any {
        return PeriodUtils.PERIOD_UID
    }

}
