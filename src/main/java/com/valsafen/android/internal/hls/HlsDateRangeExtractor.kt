package com.valsafen.android.internal.hls

import android.util.Log

import androidx.media3.common.C
import androidx.media3.common.ParserException
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist

import com.valsafen.android.api.player.track.texttrack.TextTrackKind
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.internal.commonutils.TagLogger
import com.valsafen.android.internal.cue.DateRangeCueImpl
import com.valsafen.android.internal.hls.DateRangeUtil.EXT_X_DATERANGE
import com.valsafen.android.internal.ids.IdGenerator
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl
import com.valsafen.android.internal.subtitle2.CueTimeline
import com.valsafen.android.internal.tracklist.TextTrackList

import java.util.Date

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit

/**
 * Responsible for parsing and tracking `#EXT-X-DATERANGE` tags from HLS manifests,
 * and creating the corresponding DateRange [TextTrackImpl] in the [TextTrackList].
 */
internal class HlsDateRangeExtractor(
    private val textTrackList: TextTrackList,
    private val textTrackCueUpdater: CueTimeline,
) {
    /**
     * The DateRange track, created lazily when the first DateRange cue is added.
     */
    var track: TextTrackImpl? = null
        private set

    /**
     * Backing state for the track's adapter, so the mode lives here rather than on the track.
     */
    private var mode = TextTrackMode.HIDDEN

    /**
     * Cues with END-ON-NEXT="YES" waiting for a subsequent cue in the same class
     * to determine their end time. Keyed by class name.
     */
    private val pendingEndOnNextCues: MutableMap<String, DateRangeCueImpl> = mutableMapOf()

    /**
     * Extracts #EXT-X-DATERANGE tags from the HLS manifest of the given timeline window (if any)
     * and adds them as cues to the corresponding DateRange TextTrack.
     *
     * @param window The timeline window; ignored when its manifest is not an HLS manifest.
     * @param startPositionMs The offset (ms) added to cue times computed from absolute
     *   EXT-X-DATERANGE dates.
     */
    fun extract(
        window: Timeline.Window,
        startPositionMs: Long,
    ) {
        // Windows whose manifest is not HLS are ignored without any effect.
        val manifest = window.manifest as? HlsManifest ?: return
        val mediaPlaylist = manifest.mediaPlaylist
        extract(mediaPlaylist, startPositionMs, window.windowStartTimeMs)
    }

    /**
     * Extracts #EXT-X-DATERANGE tags from the given HLS media playlist and adds them
     * as cues to the corresponding DateRange TextTrack.
     *
     * @param mediaPlaylist The parsed HLS media playlist (could contain current, past or future segments)
     * @param startPositionMs The offset (ms) added to cue times computed from absolute
     *   EXT-X-DATERANGE dates.
     * @param timelineStartTimeMs The start time of the DVR window.
     */
    @OptIn(UnstableApi::class)
    fun extract(
        mediaPlaylist: HlsMediaPlaylist,
        startPositionMs: Long,
        timelineStartTimeMs: Long,
    ) {
        val tags = mediaPlaylist.tags
        // Tags are handled in playlist order, which END-ON-NEXT resolution depends on: each cue
        // can end an earlier waiting cue of the same class.
        tags.forEach { tagLine ->
            if (tagLine.startsWith(EXT_X_DATERANGE)) {
                // Any failure skips only this tag, including a missing ID or START-DATE, a bad
                // date or bad hex. Later tags are still processed.
                val attributes = try {
                    parseAttributes(tagLine.removePrefix(prefix = EXT_X_DATERANGE))
                } catch (e: Exception) {
                    if (TagLogger.isTagEnabled("THEO_Media3")) {
                        val message = "Skipping invalid #EXT-X-DATERANGE tag: $e"
                        Log.d("THEO_Media3", message)
                        TagLogger.dispatchLog(Log.DEBUG, "THEO_Media3", message)
                    }
                    return@forEach
                }
                // The ID is the key, so a tag seen again on a playlist reload updates its cue
                // instead of adding a duplicate. The cast holds because createCue is the only
                // source of cues in this track.
                val existingCue = track?.cues?.getCueById(attributes.id) as DateRangeCueImpl?
                if (existingCue != null) {
                    updateCue(existingCue, attributes, startPositionMs, timelineStartTimeMs)
                } else {
                    val cue = createCue(
                        attributes = attributes,
                        startPositionMs = startPositionMs,
                        timelineStartTimeMs = timelineStartTimeMs,
                    )
                    // The track is created only on the first new cue, so playlists without date
                    // ranges never add a track.
                    ensureTrack().addCue(cue)
                }
            }
        }
    }

    /**
     * Computes the cue start/end times in seconds from the given dates.
     * The end time is infinite when neither an end date nor a duration is known.
     * @return (cueStartTime, cueEndTime)
     */
    fun computeCueTimes(
        startDate: Date,
        endDate: Date?,
        durationSeconds: Double?,
        startPositionMs: Long,
        timelineStartTimeMs: Long,
    ): Pair<Double, Double> {
        val startDateMs = startDate.time
        // END-DATE wins, then START-DATE plus DURATION, otherwise the end is unset. For example, a
        // start at T with DURATION=10 ends at T + 10000 ms.
        val endDateMs = endDate?.time
            ?: if (durationSeconds != null) startDateMs + durationSeconds.seconds.inWholeMilliseconds else C.TIME_UNSET

        // With startDate = T + 60000 ms, timelineStartTimeMs = T and startPositionMs = 5000, the
        // cue starts at 65.0 s.
        val cueStart = (startDateMs - timelineStartTimeMs + startPositionMs).milliseconds.toDouble(DurationUnit.SECONDS)
        val cueEnd = if (endDateMs != C.TIME_UNSET) {
            (endDateMs - timelineStartTimeMs + startPositionMs).milliseconds.toDouble(DurationUnit.SECONDS)
        } else {
            Double.POSITIVE_INFINITY
        }

        return cueStart to cueEnd
    }

    fun reset() {
        // Pending cues are cleared first so that cues of the discarded track cannot be ended by
        // later tags.
        pendingEndOnNextCues.clear()
        track?.let {
            textTrackList.removeTrack(it)
            textTrackCueUpdater.removeTrack(it)
            it.cues.clear()
            it.activeCues.clear()
            // Clearing the field makes the next ensureTrack create and register a fresh track.
            track = null
        }
    }

    fun createCue(
        attributes: DateRangeAttributes,
        startPositionMs: Long,
        timelineStartTimeMs: Long
    ): DateRangeCueImpl {
        val (cueStart, cueEnd) = computeCueTimes(attributes.startDate, attributes.endDate, attributes.duration, startPositionMs, timelineStartTimeMs)

        val cue = DateRangeCueImpl(
            id = attributes.id,
            uid = IdGenerator.nextCueUid(),
            startTime = cueStart,
            endTime = cueEnd,
            attributeClass = attributes.attributeClass,
            startDate = attributes.startDate,
            endDate = attributes.endDate,
            duration = attributes.duration,
            plannedDuration = attributes.plannedDuration,
            isEndOnNext = attributes.endOnNext,
            scte35Cmd = attributes.scte35Cmd,
            scte35Out = attributes.scte35Out,
            scte35In = attributes.scte35In,
            customAttributes = attributes.customAttributes,
        )

        // This runs before the caller adds the cue, so the search of track cues in
        // resolveEndOnNext cannot match the new cue itself.
        resolveEndOnNext(cue, startPositionMs, timelineStartTimeMs)
        return cue
    }

    fun ensureTrack(): TextTrackImpl {
        val existingTrack = track
        if (existingTrack != null) {
            return existingTrack
        }
        // Each new track starts HIDDEN, so a mode set on a previous track does not carry over.
        mode = TextTrackMode.HIDDEN
        return TextTrackImpl(
            null,
            0,
            null,
            null,
            TextTrackKind.METADATA.type,
            null,
            TextTrackReadyState.LOADED,
            TextTrackType.DATERANGE,
            null,
            false,
            object : TextTrackImpl.Adapter {
                override fun setMode(mode: TextTrackMode) {
                    this@HlsDateRangeExtractor.mode = mode
                }
                override fun getMode(): TextTrackMode {
                    return this@HlsDateRangeExtractor.mode
                }
            },
        ).also {
            // Registered in both the track list and the cue timeline; reset removes it from both.
            track = it
            textTrackList.addTrack(it)
            textTrackCueUpdater.addTrack(it)
        }
    }

    /**
     * Parses the attribute list of an #EXT-X-DATERANGE tag.
     * Format: ID="...",START-DATE="...",DURATION=10,CLASS="...",...
     */
    @Throws(ParserException::class)
    fun parseAttributes(text: String): DateRangeAttributes {
        var id: String? = null
        var attributeClass: String? = null
        var startDate: Date? = null
        var endDate: Date? = null
        var duration: Double? = null
        var plannedDuration: Double? = null
        var endOnNext = false
        var scte35Cmd: ByteArray? = null
        var scte35Out: ByteArray? = null
        var scte35In: ByteArray? = null
        val customAttribs = mutableMapOf<String, Any>()

        // A repeated attribute overwrites the earlier value. Unknown names without the X- prefix
        // are dropped.
        DateRangeUtil.attributeRegex.findAll(text).forEach { match ->
            val (name, unquotedValue, quotedValue) = match.destructured
            when (name) {
                "ID" -> id = quotedValue
                "CLASS" -> attributeClass = quotedValue
                "START-DATE" -> startDate = Date(Util.parseXsDateTime(quotedValue))
                "END-DATE" -> endDate = Date(Util.parseXsDateTime(quotedValue))
                "DURATION" -> duration = unquotedValue.toDoubleOrNull()
                "PLANNED-DURATION" -> plannedDuration = unquotedValue.toDoubleOrNull()
                "END-ON-NEXT" -> endOnNext = unquotedValue == "YES"
                "SCTE35-CMD" -> scte35Cmd = DateRangeUtil.parseHexBytes(unquotedValue)
                "SCTE35-OUT" -> scte35Out = DateRangeUtil.parseHexBytes(unquotedValue)
                "SCTE35-IN" -> scte35In = DateRangeUtil.parseHexBytes(unquotedValue)
                else -> {
                    if (name.startsWith("X-")) {
                        customAttribs[name] = DateRangeUtil.parseAttributeValue(unquotedValue = unquotedValue, quotedValue = quotedValue)
                    }
                }
            }
        }

        // Thrown as IllegalStateException, which the catch in extract handles like any other parse
        // failure.
        val parsedId = id ?: throw IllegalStateException("#EXT-X-DATERANGE must have ID attribute")
        val parsedStartDate = startDate ?: throw IllegalStateException("#EXT-X-DATERANGE must have START-DATE attribute")

        return DateRangeAttributes(
            id = parsedId,
            attributeClass = attributeClass,
            startDate = parsedStartDate,
            endDate = endDate,
            duration = duration,
            plannedDuration = plannedDuration,
            endOnNext = endOnNext,
            scte35Cmd = scte35Cmd,
            scte35Out = scte35Out,
            scte35In = scte35In,
            customAttributes = DateRangeCueImpl.MapCustomAttributes(customAttribs),
        )
    }

    /**
     * Sets the end date on an existing end-on-next cue (because we have now seen another cue in the class),
     * and updates the cue accordingly.
     */
    fun setCueEndDate(
        cue: DateRangeCueImpl,
        endDate: Date,
        startPositionMs: Long,
        timelineStartTimeMs: Long,
    ) {
        // An explicit end date takes precedence, so the cue's duration plays no part in the new
        // end time.
        val (_, cueEnd) = computeCueTimes(cue.startDate, endDate, cue.duration, startPositionMs, timelineStartTimeMs)
        cue.update(endTime = cueEnd, endDate = endDate)
    }

    /**
     * Updates the end time of a cue when its attributes have changed in the manifest.
     */
    fun updateCue(
        existingCue: DateRangeCueImpl,
        attributes: DateRangeAttributes,
        startPositionMs: Long,
        timelineStartTimeMs: Long,
    ) {
        val (_, cueEnd) = computeCueTimes(attributes.startDate, attributes.endDate, attributes.duration, startPositionMs, timelineStartTimeMs)
        val currentEndTime = existingCue.endTime
        // A finite end time already on the cue is kept. The newly computed end applies only when
        // the current end is infinite or NaN, so an END-ON-NEXT cue ended at 30 s stays at 30 s
        // after a reload.
        val currentCueEnd = currentEndTime.takeIf { it.isFinite() && !it.isNaN() } ?: cueEnd
        // Attributes missing from the new tag keep their previous values instead of being cleared.
        val endTime = attributes.endDate ?: existingCue.endDate
        val duration = attributes.duration ?: existingCue.duration
        val plannedDuration = attributes.plannedDuration ?: existingCue.plannedDuration

        // TODO: do we need to filter out some of these attribute updates ?
        existingCue.update(endTime = currentCueEnd, endDate = endTime, duration = duration, plannedDuration = plannedDuration)

        // Update END-ON-NEXT tracking based on current playlist state:
        // cancel/register based on the class from the new parse
        resolveEndOnNext(existingCue, startPositionMs, timelineStartTimeMs)
    }

    /**
     * Keeps at most one waiting END-ON-NEXT cue per class. It ends the waiting cue when a
     * later-starting cue of the class arrives, or ends the given cue from a later cue already in
     * the track.
     */
    fun resolveEndOnNext(
        cue: DateRangeCueImpl,
        startPositionMs: Long,
        timelineStartTimeMs: Long,
    ) {
        // Cues without CLASS never take part in END-ON-NEXT handling.
        val cueClass = cue.attributeClass ?: return
        var pendingCue = pendingEndOnNextCues[cueClass]
        if (pendingCue != null) {
            if (pendingCue.isEndOnNext && pendingCue.endDate == null) {
                // Resolve pending end-on-next for this class from a previous playlist load
                // when another cue of the class starts after it
                if (pendingCue.id != cue.id && pendingCue.startDate < cue.startDate) {
                    setCueEndDate(pendingCue, cue.startDate, startPositionMs, timelineStartTimeMs)
                    pendingEndOnNextCues.remove(cueClass)
                    pendingCue = null
                }
            } else {
                // The pending cue no longer waits for a following cue
                pendingEndOnNextCues.remove(cueClass)
                pendingCue = null
            }
        }

        // Find an existing later cue in this class whose start ends this end-on-next cue
        if (cue.isEndOnNext && cue.endDate == null && cue.id != pendingCue?.id) {
            // Picks the first match in track order, which need not be the earliest-starting later
            // cue.
            val existingEndOnNextTerminator = track?.cues?.asList()?.firstOrNull {
                val otherCue = it as DateRangeCueImpl
                otherCue.attributeClass == cueClass && otherCue.id != cue.id && otherCue.startDate > cue.startDate
            } as DateRangeCueImpl?
            if (existingEndOnNextTerminator != null) {
                setCueEndDate(cue, existingEndOnNextTerminator.startDate, startPositionMs, timelineStartTimeMs)
            } else if (pendingCue == null) {
                // Stays here until a later cue of the class arrives or reset clears the map. A cue
                // starting with the one already waiting neither ends nor replaces it.
                pendingEndOnNextCues[cueClass] = cue
            }
        }
    }
}
