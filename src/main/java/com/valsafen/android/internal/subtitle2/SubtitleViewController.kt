/*
 * Keeps a SubtitleView in step with the player's text-track cues. Listeners on the player's track
 * list attach per-track listeners to each added track and detach them on removal. Enter cue events
 * decode a cue into CaptionCues and store them by cue uid. Exit cue, remove cue, mode change and
 * track removal events drop stored entries. After each change that affects the map, the view is
 * given the flattened contents of the map. destroy detaches everything and clears the map.
 */
package com.valsafen.android.internal.subtitle2

import android.text.Html
import android.util.Log
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.track.texttrack.ChangeEvent
import com.valsafen.android.api.event.track.texttrack.EnterCueEvent
import com.valsafen.android.api.event.track.texttrack.ExitCueEvent
import com.valsafen.android.api.event.track.texttrack.RemoveCueEvent
import com.valsafen.android.api.event.track.texttrack.TextTrackEventTypes
import com.valsafen.android.api.event.track.texttrack.list.AddTrackEvent
import com.valsafen.android.api.event.track.texttrack.list.RemoveTrackEvent
import com.valsafen.android.api.event.track.texttrack.list.TextTrackListEventTypes
import com.valsafen.android.api.player.track.texttrack.TextTrack
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.api.player.track.texttrack.cue.TextTrackCue
import com.valsafen.android.internal.contentplayer.InternalPlayer
import com.valsafen.android.internal.cue.TextCueImpl
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl
import com.valsafen.android.internal.caption.CaptionCue
import com.valsafen.android.internal.decoder.DecodeException
import com.valsafen.android.internal.cea608.Cea608Decoder2
import com.valsafen.android.internal.ttml.TtmlDecoder
import com.valsafen.android.internal.subtitleview.SubtitleView
import org.json.JSONException

class SubtitleViewController(
    private val subtitleView: SubtitleView,
    private val player: InternalPlayer,
) {

    /**
     * Maps cue uid to that cue's decoded caption cues. Only cues from SHOWING tracks of a visible
     * kind are stored here.
     */
    private val nativeCuesMap = HashMap<Long, List<CaptionCue>>()

    val ttmlDecoder by lazy { TtmlDecoder() }
    val ceaX08Decoder by lazy { Cea608Decoder2() }

    /**
     * Kept as fields so that detachTrack removes the same listener instances that attachTrack
     * added.
     */
    private val onRemoveCue = EventListener<RemoveCueEvent>(::onRemoveCue)
    private val onChange = EventListener<ChangeEvent>(::onChange)
    private val onEnterCue = EventListener<EnterCueEvent>(::onEnterCue)
    private val onExitCue = EventListener<ExitCueEvent>(::onExitCue)
    private val onAddTrack = EventListener<AddTrackEvent>(::onAddTrack)
    private val onRemoveTrack = EventListener<RemoveTrackEvent>(::onRemoveTrack)

    init {
        // Tracks that exist before construction are attached here. Later ones arrive through the
        // ADDTRACK listener.
        player.textTracks.forEach {
            attachTrack(it)
        }
        player.textTracks.addEventListener(TextTrackListEventTypes.ADDTRACK, onAddTrack)
        player.textTracks.addEventListener(TextTrackListEventTypes.REMOVETRACK, onRemoveTrack)
    }

    fun updateView() {
        // HashMap values have no defined order, so cues from different entries reach the view in
        // no guaranteed order.
        subtitleView.setCues(nativeCuesMap.values.flatten())
    }

    @PublishedApi
    internal fun addCue(cue: TextTrackCue) {
        val uid = cue.uid
        val track = cue.track
        if (track == null) {
            Log.e("SubtitleViewController", "Could not find text track for cue $uid")
            return
        }
        // filter out cues if they are not being displayed.
        if (track.mode != TextTrackMode.SHOWING) {
            return
        }
        // Filter out cues belonging to a track whose kind is not visible.
        if (!isVisibleTextTrackKind(track.kind)) {
            return
        }
        val type = track.type
        val cues = decodeCues(cue, type)
        // An empty decode result adds nothing and leaves any earlier entry for this uid in place,
        // but the view is still refreshed.
        if (cues.isNotEmpty()) {
            nativeCuesMap[uid] = cues
        }
        updateView()
    }

    fun destroy() {
        player.textTracks.forEach { track ->
            detachTrack(track)
        }
        nativeCuesMap.clear()
        player.textTracks.removeEventListener(TextTrackListEventTypes.ADDTRACK, onAddTrack)
        player.textTracks.removeEventListener(TextTrackListEventTypes.REMOVETRACK, onRemoveTrack)
    }

    @PublishedApi
    internal fun removeCue(cue: TextTrackCue) {
        // The view is refreshed only when an entry was actually removed.
        nativeCuesMap.remove(cue.uid)?.let {
            updateView()
        }
    }

    @PublishedApi
    internal fun attachTrack(track: TextTrack) {
        track.addEventListener(TextTrackEventTypes.ENTERCUE, this.onEnterCue)
        track.addEventListener(TextTrackEventTypes.EXITCUE, this.onExitCue)
        track.addEventListener(TextTrackEventTypes.CHANGE, this.onChange)
        track.addEventListener(TextTrackEventTypes.REMOVECUE, this.onRemoveCue)
    }

    @PublishedApi
    internal fun detachTrack(track: TextTrack) {
        track.removeEventListener(TextTrackEventTypes.ENTERCUE, this.onEnterCue)
        track.removeEventListener(TextTrackEventTypes.EXITCUE, this.onExitCue)
        track.removeEventListener(TextTrackEventTypes.CHANGE, this.onChange)
        track.removeEventListener(TextTrackEventTypes.REMOVECUE, this.onRemoveCue)
    }

    fun removeTrackCues(impl: TextTrackImpl) {
        removeCues(impl.cues.asList())
    }

    fun removeCues(cues: List<TextTrackCue>) {
        // Collects whether anything was removed, so the view is updated once per batch rather than
        // once per cue.
        var removed = false
        for (cue in cues) {
            nativeCuesMap.remove(cue.uid)?.let {
                removed = true
            }
        }
        if (removed) {
            updateView()
        }
    }

    fun decodeCues(cue: TextTrackCue, type: TextTrackType): List<CaptionCue> {
        // These cues already carry a CaptionCue, so they need no decoding.
        if (cue is TextCueImpl) {
            return listOf(cue.cue)
        }

        try {
            val content = cue.content ?: return emptyList()
            return when (type) {
                TextTrackType.TTML -> {
                    // The "content" field is serialised to bytes and TTML-decoded. getCues(0)
                    // returns the cues that the decoded subtitle has at time 0.
                    val data = content.get("content").toString().toByteArray()
                    val subtitle = this.ttmlDecoder.decode(data, data.size, true)
                    subtitle.getCues(0)
                }

                // CEA-608 decodes the whole content object, not just its "content" field.
                TextTrackType.CEA608 -> ceaX08Decoder.decode(content)

                else -> @Suppress("DEPRECATION") listOf(CaptionCue(Html.fromHtml(content.get("content").toString().replace("\n", "<br/>"))))
            }

        } catch (e: JSONException) {
            // Bad text track cue content format, content format is either TTML or the default.
        } catch (e: DecodeException) {
            // Cant decode
        }
        // Reached after a JSON or decode error, so the cue shows nothing.
        return emptyList()
    }

    private fun onAddTrack(event: AddTrackEvent) {
        attachTrack(event.track)
    }

    @PublishedApi
    internal fun onChange(event: ChangeEvent) {
        // Tracks that are not TextTrackImpl are ignored, because their cue list is read through
        // the impl.
        val impl = event.track as? TextTrackImpl ?: return
        // Any mode but SHOWING clears the cues shown, since hidden tracks are not displayed.
        if (impl.mode != TextTrackMode.SHOWING) {
            // remove any visible cues
            removeCues(impl.cues.asList())
        }
    }

    private fun onEnterCue(event: EnterCueEvent) {
        addCue(event.cue)
    }

    private fun onExitCue(event: ExitCueEvent) {
        removeCue(event.cue)
    }

    private fun onRemoveCue(event: RemoveCueEvent) {
        removeCue(event.cue)
    }

    private fun onRemoveTrack(event: RemoveTrackEvent) {
        // Detaches first so that no further cue events arrive, then drops all of this track's cues
        // from the view.
        val impl = event.track as? TextTrackImpl ?: return
        detachTrack(impl)
        removeCues(impl.cues.asList())
    }
}
