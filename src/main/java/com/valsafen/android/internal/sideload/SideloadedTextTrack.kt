/*
 * Fetches a sideloaded subtitle file from the description's src, parses it into a text track and
 * keeps that track's active cues in step with playback. The download runs on the IO scope.
 * Parsing, adding the track to textTrackList, copying its cues and storing it in textTrack then
 * run on the main scope. The parsed Subtitle is kept and queried again on each TIMEUPDATE event
 * while the mode is SHOWING or HIDDEN, and setMode adds or removes that listener. destroy disables
 * the track and cancels both scopes.
 */
package com.valsafen.android.internal.sideload

import android.text.SpannableString
import android.util.Log
import androidx.core.text.HtmlCompat
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.player.TimeUpdateEvent
import com.valsafen.android.api.player.track.texttrack.TextTrackKind
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.api.source.TextTrackDescription
import com.valsafen.android.internal.tracklist.TextTrackList
import com.valsafen.android.internal.commonutils.TimeConverter
import com.valsafen.android.internal.cue.AbstractTextCue
import com.valsafen.android.internal.network.DefaultNetwork
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl
import com.valsafen.android.internal.uid.IdGenerator
import com.valsafen.android.internal.caption.CaptionCue
import com.valsafen.android.internal.subtitle.Subtitle
import com.valsafen.android.internal.subtitle.SubtitleParser2
import com.valsafen.android.internal.webvtt.WebVttCue
import com.valsafen.android.internal.webvtt.WebVttParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.IOException
import java.net.URL

class SideloadedTextTrack(
    private val player: ContentPlayer,
    private val network: DefaultNetwork,
    private val textTrackDescription: TextTrackDescription,
    internal val textTrackList: TextTrackList,
) : TextBaseTrackAlias(), TextTrackImpl.Adapter {

    /**
     * Runs only the network fetch and is cancelled in destroy.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO)
    private val mainScope = MainScope()
    /**
     * Stays null until the main-scope step of the load finishes, and is set to null there if the
     * format is unsupported or parsing fails, so the methods that read it check for null.
     */
    private var textTrack: TextTrackImpl? = null
    /**
     * Set by createTrack from the parser and kept afterwards, because updateActiveCues queries it
     * again at each time update.
     */
    private var subtitle: Subtitle? = null
    private var mode : TextTrackMode = TextTrackMode.DISABLED

    /**
     * Held as one instance so stopTimeUpdates removes the same listener object that
     * startTimeUpdates added.
     */
    private val timeupdateListener =
        EventListener<TimeUpdateEvent> { event -> updateActiveCues(event.currentTime) }

    init {
        // Loading starts during construction, and the track reaches textTrackList only later, once
        // the coroutines finish.
        loadTextTrackFile()
    }

    override fun getTextTrack(): TextTrackImpl? {
        return textTrack
    }

    override fun getMode(): TextTrackMode {
        return mode
    }

    /**
     * SHOWING and HIDDEN both listen for time updates, so active cues are kept current even while
     * hidden; only DISABLED stops them.
     */
    override fun setMode(mode: TextTrackMode) {
        this.mode = mode
        when(mode) {
            TextTrackMode.SHOWING -> {
                startTimeUpdates()
            }
            TextTrackMode.HIDDEN -> {
                startTimeUpdates()
            }
            TextTrackMode.DISABLED -> {
                stopTimeUpdates()
            }
        }
    }

    override fun destroy() {
        setMode(TextTrackMode.DISABLED)
        // A load still running adds no track after destroy.
        ioScope.cancel()
        mainScope.cancel()
    }

    fun loadTextTrackFile() {
        // The request and body read run off the main thread, and only an IOException is caught and
        // logged, leaving no track.
        ioScope.launch {
            try {
                val textTrackUrl = URL(textTrackDescription.src)
                val req = network.createInterceptableRequest("GET", textTrackUrl, HashMap())
                val res = req.open()
                var content = res.getBody().decodeToString()
                // After the body is read, building the track and writing the shared fields move to
                // the main scope.
                mainScope.launch {
                    val textTrack = createTrack(content)
                    if (textTrack != null) {
                        textTrackList.addTrack(textTrack)
                        addAllCues(textTrack)
                    }
                    // Assigned only after the cues are copied in, and a null result from
                    // createTrack is stored as well.
                    this@SideloadedTextTrack.textTrack = textTrack
                }
            } catch (e: IOException) {
                Log.w(TAG, "Failed to open text track file: ${e.message}")
            }
        }
    }

    fun addAllCues(textTrack: TextTrackImpl) {
        if (subtitle == null) {
            return
        }
        // Each event time the subtitle exposes is queried for the cues active then, and
        // usToSeconds converts it for the track.
        val times = subtitle!!.eventTimeCount
        // A cue active at several event times, such as one overlapped by another, is added once.
        val addedCues = mutableSetOf<CaptionCue>()
        for(i in 0 until times) {
            val time = subtitle!!.getEventTime(i)
            val cues = subtitle!!.getCues(time)
            cues.forEach { cue: CaptionCue ->
                if (cue.text != null && addedCues.add(cue)) {
                    // The event time at which a cue is first seen is used as its start only for
                    // cues that are not WebVttCue, since WebVTT cues carry their own times.
                    textTrack.addCue(toTextTrackCue(cue, TimeConverter.usToSeconds(time)))
                }
            }
        }
    }

    fun startTimeUpdates() {
        player.addEventListener(PlayerEventTypes.TIMEUPDATE, timeupdateListener);
        textTrack?.change()
    }

    fun stopTimeUpdates() {
        player.removeEventListener(PlayerEventTypes.TIMEUPDATE, timeupdateListener);
        textTrack?.change();
    }

    /**
     * Diffs the subtitle's cues at time against the track's active cues by id. For active {A, B}
     * and current {B, C}, C is looked up in the track's full cue list and entered, A is exited and
     * B is left alone. A current cue whose id is not in textTrack.cues is skipped.
     */
    fun updateActiveCues(time: Double) {
        val textTrack = textTrack;

        if (textTrack != null) {
            // The event time is in seconds and is converted with secondsToUs before the subtitle
            // is queried.
            val cues = subtitle?.getCues(TimeConverter.secondsToUs(time)); // get cues from the subtitle at the current time
            val activeCues = textTrack.activeCues; // get currently active cues of the track

            if (cues == null) { // no cues to activate: clear all cues
                // With no subtitle loaded, every active cue is exited.
                activeCues.forEach { cue: AbstractTextCue -> textTrack.exitCue(cue) }
            } else {
                val enterCues: MutableList<AbstractTextCue> = ArrayList()
                // Starts as a copy of every active cue, and cues still present at this time are
                // removed, so what remains is exactly what must exit.
                val exitCues: MutableList<AbstractTextCue> = activeCues.asList().toMutableList()
                cues.forEach { cue: CaptionCue ->
                    val activeCue = activeCues.getCueById(cue.id.toString())
                    if (activeCue == null) {
                        val textTrackCue = textTrack.cues.getCueById(cue.id.toString())
                        if (textTrackCue != null) {
                            enterCues.add(textTrackCue)
                        }
                    } else { // exists already
                        exitCues.remove(activeCue)
                    }
                }
                enterCues.forEach { cue: AbstractTextCue ->
                    cue.enter()
                    textTrack.enterCue(cue)
                }
                exitCues.forEach { cue: AbstractTextCue ->
                    cue.exit()
                    textTrack.exitCue(cue)
                }
            }
        }
    }

    /**
     * Picks the parser from the file content rather than the description, and stores the parsed
     * result in subtitle before building the track. An unsupported type or an IOException while
     * parsing returns null, so no track is added.
     */
    fun createTrack(fileString: String): TextTrackImpl? {
        val textTrackSubtype = getTextTrackTypeFromString(fileString)
        val parser = createParser(textTrackSubtype)
        if (parser == null) {
            Log.w(TAG, "Unable to parse subtitle of type: $textTrackSubtype")
            return null
        }
        return try {
            subtitle = parser.parse(fileString, true)
            // One generated uid serves as both the track's id string and its uid.
            val trackUid = IdGenerator.nextTrackUid()
            TextTrackImpl(
                id = trackUid.toString(),
                uid = trackUid,
                label = textTrackDescription.label,
                language = textTrackDescription.srclang,
                kind = textTrackDescription.kind?.type ?: TextTrackKind.SUBTITLES.type,
                readyState = TextTrackReadyState.LOADED,
                type =  textTrackSubtype,
                source = textTrackDescription.src,
                adapter = this
            ).also {
                // Only a description marked default starts SHOWING; other tracks keep whatever
                // mode the track starts with.
                if (textTrackDescription.isDefault) {
                    it.mode = TextTrackMode.SHOWING
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "Failed to parse subtitle track: ${e.message}")
            null
        }
    }

    /**
     * Only WEBVTT gets a parser, and any other detected type returns null.
     */
    fun createParser(textTrackType: TextTrackType): SubtitleParser2? {
        when(textTrackType) {
            TextTrackType.WEBVTT -> {
                return WebVttParser()
            }
            else -> {
                Log.w(TAG, "Unsupported text track type")
                return null;
            }
        }
    }

    /**
     * A WebVttCue keeps its own start and end, converted to seconds, and its content JSON includes
     * them. Any other CaptionCue starts at time, never ends (POSITIVE_INFINITY) and stores only id
     * and text.
     */
    fun toTextTrackCue(cue: CaptionCue, time: Double): AbstractTextCue {
        if (cue is WebVttCue) {
            val startTimeSecs = TimeConverter.usToSeconds(cue.startTime)
            val endTimeSecs = TimeConverter.usToSeconds(cue.endTime)
            val text = cue.text
            // Styled text is turned into HTML with flag 0,
            // HtmlCompat.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE, while other text passes through as
            // its string or null.
            val content = if (text is SpannableString) HtmlCompat.toHtml(text, 0) else text?.toString()
            return AbstractTextCue(
                id = cue.id.toString(),
                uid = IdGenerator.nextCueUid(),
                startTime = startTimeSecs,
                endTime = endTimeSecs,
                content = JSONObject(mapOf(
                    "id" to cue.id,
                    "startTime" to startTimeSecs,
                    "endTime" to endTimeSecs,
                    "content" to content,
                ))
            )
        }
        return AbstractTextCue(
            id = cue.id.toString(),
            uid = IdGenerator.nextCueUid(),
            startTime = time,
            endTime = Double.POSITIVE_INFINITY,
            content = JSONObject(mapOf(
                "id" to cue.id,
                "content" to cue.text.toString(),
            ))
        )
    }

    companion object {
        private const val TAG = "SideloadedTextTrack"
    }
}
