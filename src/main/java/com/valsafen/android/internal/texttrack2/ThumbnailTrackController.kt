/*
 * Turns DASH thumbnail adaptation sets into timed cues on a metadata text track. On each timeline
 * update, a coroutine on the main scope cancels and waits for the previous update. It reads the
 * last cue's start time, builds new cues on the default dispatcher by walking each period's
 * available segments, and adds them to the track. Each segment image is split into a grid taken
 * from the tile property, giving one cue per tile with a fragment URL. Failures inside the scope
 * reach the exception handler, and destroy cancels all pending work.
 */
package com.valsafen.android.internal.texttrack2

import androidx.media3.common.C
import androidx.media3.common.Timeline
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.dash.manifest.Descriptor
import com.valsafen.android.api.player.track.texttrack.TextTrackKind
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.internal.cue.AbstractTextCue
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl
import com.valsafen.android.internal.uid.IdGenerator
import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlin.time.Duration.Companion.microseconds
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val THUMBNAIL_TILE_SCHEME_ID_URI = "http://dashif.org/guidelines/thumbnail_tile"
/**
 * Accepted alongside the guidelines URI; parseTileSize compares both case-insensitively.
 */
private const val INVALIDLY_USED_SCHEME_ID_OF_DASH_IF_SAMPLE_STREAMS = "http://dashif.org/thumbnail_tile"

/**
 * Matches only a whole value such as "10x5", capturing the two digit counts; signs, spaces or
 * extra text make it fail.
 */
private val THUMBNAIL_DIMENSION_REGEX by lazy { Regex("^(\\d+)x(\\d+)$") }

/**
 * Handles parsing of DASH MPD thumbnails & manages creation & removal of the [TextTrack]
 */
@OptIn(UnstableApi::class)
internal class ThumbnailTrackController(trackGroup: Tracks.Group) : TextTrackImpl.Adapter {
    /**
     * It holds this controller so that a failure can mark the track as errored; the scope below
     * installs it.
     */
    val exceptionHandler: CoroutineExceptionHandler = ThumbnailExceptionHandler(this)
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later updates and
     * removals still run, and all track changes happen on the main dispatcher.
     */
    val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob() + exceptionHandler)

    /**
     * Holds the latest update coroutine; the next update cancels and joins it so that two updates
     * never add cues at once.
     */
    var updateJob: Job? = null

    val mediaTrackGroup: TrackGroup = trackGroup.mediaTrackGroup
    /**
     * Built from the group's first format with readyState LOADED, and passes this controller as
     * its adapter.
     */
    val track = with(mediaTrackGroup.getFormat(0)) {
        TextTrackImpl(
            id, IdGenerator.nextTrackUid(), "thumbnails", language,
            TextTrackKind.METADATA.type, "",
            TextTrackReadyState.LOADED, TextTrackType.NONE, null, false, this@ThumbnailTrackController
        )
    }

    /**
     * Setting the same value again does nothing; only a real change calls track.change().
     */
    override var mode: TextTrackMode = TextTrackMode.DISABLED
        set(value) {
            if (field != value) {
                field = value
                track.change()
            }
        }

    /**
     * Does nothing unless the window's manifest is a DashManifest and the track is not disabled.
     */
    fun handleTimeLineUpdate(window: Timeline.Window) {
        val manifest = window.manifest as? DashManifest ?: return

        if (track.mode == TextTrackMode.DISABLED) return

        val previousJob = updateJob
        previousJob?.cancel()

        updateJob = scope.launch {
            // Joining inside the new coroutine makes the cancelled job finish before cues are
            // read, so two updates never add cues together.
            previousJob?.join()

            // With an empty track this is zero, and every available segment is turned into cues.
            val lastTileStartTime = track.cues.asList().lastOrNull()?.startTime?.seconds ?: Duration.ZERO

            // Parsing runs off the main thread, and the result is added back on main.
            val newThumbnailCues = withContext(Dispatchers.Default) {
                collectThumbnailCues(window, manifest, lastTileStartTime)
            }

            track.addCues(newThumbnailCues)
        }
    }

    /**
     * For each period it picks the adaptation set whose id matches the track group's id, or else
     * the first image set. It then takes that set's first representation and its segment index; a
     * period that lacks any of these is skipped.
     */
    fun collectThumbnailCues(window: Timeline.Window, manifest: DashManifest, lastAddedCueStartTime: Duration): List<AbstractTextCue> {
        val cues = mutableListOf<AbstractTextCue>()

        for (periodIdx in 0 until manifest.periodCount) {
            val period = manifest.getPeriod(periodIdx)
            val adaptationSet = period.adaptationSets.firstOrNull {
                it.id.toString() == mediaTrackGroup.id
            }
                // at least return something, from any thumbnail track
                ?: period.adaptationSets.firstOrNull { it.type == C.TRACK_TYPE_IMAGE }
                ?: continue
            val representation = adaptationSet.representations.firstOrNull() ?: continue

            val index = representation.index ?: continue
            val baseUrl = representation.baseUrls.firstOrNull()?.url ?: ""
            val format = representation.format
            val imageWidth = format.width
            val imageHeight = format.height
            val (tilesX, tilesY) = parseTileSize(representation.essentialProperties)

            val periodStartTime = period.startMs.milliseconds
            // An unknown period duration leaves the end unbounded, so segment end times are not
            // clipped.
            val periodEnd =
                manifest.getPeriodDurationMs(periodIdx).let { duration ->
                    if (duration == C.TIME_UNSET) {
                        Duration.INFINITE
                    } else {
                        periodStartTime + duration.milliseconds
                    }
                }

            val periodDurationUs = manifest.getPeriodDurationUs(periodIdx)
            // For live windows, the available segment range depends on the current wall-clock
            // time, which the index takes in microseconds.
            val nowUnixTimeUs = Util.msToUs(window.currentUnixTimeMs)
            val firstAvailableSegment = index.getFirstAvailableSegmentNum(periodDurationUs, nowUnixTimeUs)
            val lastAvailableSegment = firstAvailableSegment + index.getAvailableSegmentCount(periodDurationUs, nowUnixTimeUs)

            for (segmentNumber in firstAvailableSegment until lastAvailableSegment) {
                // Index times are relative to the period, so the period start is added to give a
                // presentation time.
                val startTime = periodStartTime + index.getTimeUs(segmentNumber).microseconds
                val segmentDurationUs =
                    index.getDurationUs(segmentNumber, periodDurationUs).takeIf { it != C.TIME_UNSET } ?: break
                val segmentDuration = segmentDurationUs.microseconds

                // Clipping at the period end keeps the last segment's cues within the period.
                val endTime = (startTime + segmentDuration).coerceAtMost(periodEnd)
                // Only segments ending at or after the last cue's start are rebuilt. For example,
                // with the last cue at 12 s, a segment ending at 10 s is skipped.
                if (endTime < lastAddedCueStartTime) {
                    // TODO: Be smarter, find the first thumbnail not already parsed?
                    continue
                }

                val segmentUrl = index.getSegmentUrl(segmentNumber).resolveUriString(baseUrl)

                // Convert to cues
                val thumbnailCues = createThumbnailCues(
                    startTime.toDouble(DurationUnit.SECONDS),
                    endTime.toDouble(DurationUnit.SECONDS),
                    segmentUrl,
                    imageWidth,
                    imageHeight,
                    tilesX,
                    tilesY,
                    segmentDuration.toDouble(DurationUnit.SECONDS)
                )
                cues.addAll(thumbnailCues)
            }
        }

        return cues
    }

    /**
     * Renders each thumbnail in the tile with the correct image height/width, thumbnail start/end time
     *
     * @return a list of [AbstractTextCue] representing the thumbnail cues
     */
    fun createThumbnailCues(
        startTime: Double,
        endTime: Double,
        tileURL: String,
        imageWidth: Int,
        imageHeight: Int,
        tilesX: Int,
        tilesY: Int,
        totalDuration: Double
    ): List<AbstractTextCue> {
        // tilesX counts tiles across and tilesY counts them down. For example, a 1000x500 image
        // with 10x5 tiles gives 100x100 pixel thumbnails.
        val rows = tilesX
        val cols = tilesY
        val divisor = rows * cols
        val thumbnailWidthRelative = imageWidth / rows.toDouble()
        val thumbnailHeightRelative = imageHeight / cols.toDouble()

        val thumbnailWidthAbsolute = thumbnailWidthRelative.roundToInt()
        val thumbnailHeightAbsolute = thumbnailHeightRelative.roundToInt()

        // Return immediately if there are no splits to process.
        if (divisor == 1) {
            // A 1x1 grid, which is also the default when no tile property is found, gives one cue
            // for the whole segment with the plain image URL.
            return listOf(
                AbstractTextCue(
                    "",
                    startTime = startTime,
                    endTime = endTime,
                    content = JSONObject(mapOf("content" to tileURL))
                )
            )
        }

        val cues = mutableListOf<AbstractTextCue>()
        // Tiles run row by row, left to right, and each gets an equal share of totalDuration. For
        // example, 10 s over a 5x2 grid puts tile 3 at 3 to 4 s after startTime.
        for (y in 0 until cols) {
            for (x in 0 until rows) {
                val index = rows * y + x
                val currentStartTime = startTime + (index * (totalDuration / divisor))
                val currentEndTime = currentStartTime + (totalDuration / divisor)
                val xextent = (x * thumbnailWidthRelative).roundToInt()
                val yextent = (y * thumbnailHeightRelative).roundToInt()
                // The fragment follows the xywh=x,y,w,h pixel form. Offsets round the exact
                // fractional position, while width and height use the rounded tile size.
                val currentURL = "$tileURL#xywh=$xextent,$yextent,$thumbnailWidthAbsolute,$thumbnailHeightAbsolute"
                val cue = AbstractTextCue(
                    "",
                    startTime = currentStartTime,
                    endTime = currentEndTime,
                    content = JSONObject(mapOf("content" to currentURL))
                )
                cues += cue
                // Early return if this thumbnail would fall partially outside of its assumed allocation.
                if (currentEndTime >= endTime) {
                    return cues
                }
            }
        }
        return cues
    }

    /**
     * Returns the counts from the first descriptor that has either thumbnail scheme and a matching
     * value, or 1 to 1 if there is none.
     */
    fun parseTileSize(list: List<Descriptor>): Pair<Int, Int> {
        for (prop in list) {
            if (prop.schemeIdUri.equals(THUMBNAIL_TILE_SCHEME_ID_URI, true) ||
                prop.schemeIdUri.equals(INVALIDLY_USED_SCHEME_ID_OF_DASH_IF_SAMPLE_STREAMS, true)
            ) {
                // A missing value becomes an empty string, which cannot match the pattern, so the
                // search goes on to the next descriptor.
                val dimensions = prop.value ?: ""
                val match = THUMBNAIL_DIMENSION_REGEX.matchEntire(dimensions)
                match?.destructured?.let { (width, height) ->
                    return width.toInt() to height.toInt()
                }
            }
        }
        return 1 to 1
    }

    /**
     * Removal is dispatched on the main scope, like cue additions, so it runs between updates and
     * never at the same time as one.
     */
    fun removeCuesBefore(minimumEndTime: Double) {
        scope.launch {
            track.removeCuesBefore(minimumEndTime)
        }
    }

    /**
     * After this, new launches on the scope no longer run, so both later updates and removals are
     * dropped.
     */
    fun destroy() {
        updateJob?.cancel()
        scope.cancel()
    }
}
