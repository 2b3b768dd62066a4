/*
 * Keeps the active cues of every enabled text track in step with the player's position and
 * dispatches cue enter and exit events when cues start, end or are skipped over. Player events
 * drive it: PLAY sets the started flag, while TIMEUPDATE, PLAYING, PAUSE and SEEKED run an update
 * and then start or stop a frame-driven coroutine loop. SEEKING marks a seek and stops that loop.
 * Cue add, remove and update events can move `nextChangeTime` earlier or set it to zero; because
 * it is backed by a StateFlow, each change wakes the loop. Between runs, `lastUpdateTime`,
 * `lastCurrentCues` and `newlyIntroducedCues` carry the state that lets the next update tell
 * entered, exited and missed cues apart.
 */
package com.valsafen.android.internal.subtitle2

import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.player.PlayEvent
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.player.SeekingEvent
import com.valsafen.android.api.event.track.texttrack.AddCueEvent
import com.valsafen.android.api.event.track.texttrack.ChangeEvent
import com.valsafen.android.api.event.track.texttrack.RemoveCueEvent
import com.valsafen.android.api.event.track.texttrack.TextTrackEventTypes
import com.valsafen.android.api.event.track.texttrack.UpdateCueEvent
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.internal.contentplayer.TimeUpdateConfig
import com.valsafen.android.internal.cue.AbstractTextCue
import com.valsafen.android.internal.cue.isActiveAt
import com.valsafen.android.internal.flow.eventFlow
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit

/**
 * The class is open and `nextFrame` is overridable, so frame waiting can be replaced; by default
 * all listeners and the loop run on the main dispatcher.
 */
open class CueTimeline(
    private val player: ContentPlayer,
    dispatcher: CoroutineDispatcher = Dispatchers.Main
) {
    companion object {
        /**
         * A backward move of more than 100 ms counts as a seek, and after a real seek a forward
         * move of less than 100 ms is still treated as normal playback.
         */
        val TIME_MARCHES_ON_SEEK_FUDGE_FACTOR = 100.milliseconds
        /**
         * One sixth of a second, about 166.7 ms, by which the lower bound of the window for
         * collecting passed cues is pulled back.
         */
        val FUDGE_FACTOR = 1.0.seconds / 6
    }

    // ------------------------------------------------------------------
    // private members
    // ------------------------------------------------------------------
    private var hasSeeked = false
    /**
     * Set only by `onPlay` and cleared by `reset`; until then neither `timeMarchesOn` nor the loop
     * does anything.
     */
    private var hasStarted = false
    /**
     * A null or finished job lets `startTimeMarchesOn` launch a new loop.
     */
    private var timeMarchesOnJob: Job? = null
    private val tracks = ArrayList<TextTrackImpl>()
    /**
     * Replaced wholesale rather than mutated, so `updateEnabledTracks` can diff the old list
     * against the new one.
     */
    private var enabledTracks = listOf<TextTrackImpl>()
    private var lastUpdateTime = Duration.ZERO
    /**
     * Cues that were current after the previous update; the next update sends exits for those no
     * longer current.
     */
    private val lastCurrentCues = ArrayList<AbstractTextCue>()
    /**
     * Cues that appeared since the last update; they are excluded from missed cues so they don't
     * get an enter/exit pair for a stretch of time before they existed.
     */
    private val newlyIntroducedCues = LinkedHashSet<AbstractTextCue>()
    private val nextChangeTimeFlow = MutableStateFlow(Duration.ZERO)
    /**
     * Reads and writes go through the StateFlow, so assigning a different value wakes the loop
     * waiting on it.
     */
    private var nextChangeTime: Duration by nextChangeTimeFlow::value
    private val scope = CoroutineScope(dispatcher)

    /**
     * Kept as fields so that the very same listener instances can be passed to the remove calls
     * later.
     */
    private val handleTrackModeChange = EventListener<ChangeEvent> { event -> onTrackModeChange(event) }
    private val handleAddCue = EventListener<AddCueEvent> { event -> onAddCue(event) }
    private val handleRemoveCue = EventListener<RemoveCueEvent> { event -> onRemoveCue(event) }
    private val handleUpdateCue = EventListener<UpdateCueEvent> { event -> onUpdateCue(event) }
    private val handleTimeUpdate = EventListener<PlayerEvent<*>> { event -> onPlayerTimeUpdate(event) }
    private val handlePlay = EventListener<PlayEvent> { event -> onPlay(event) }
    private val handleSeeking = EventListener<SeekingEvent> { event -> onSeeking(event) }

    // ------------------------------------------------------------------
    // initialization
    // ------------------------------------------------------------------
    init {
        // PLAY goes through `onPlay` to set the started flag; PLAYING, PAUSE, SEEKED and
        // TIMEUPDATE share one handler that updates and then starts or stops the loop.
        player.addEventListener(PlayerEventTypes.PLAY, handlePlay)
        player.addEventListener(PlayerEventTypes.TIMEUPDATE, handleTimeUpdate)
        player.addEventListener(PlayerEventTypes.PLAYING, handleTimeUpdate)
        player.addEventListener(PlayerEventTypes.PAUSE, handleTimeUpdate)
        player.addEventListener(PlayerEventTypes.SEEKING, handleSeeking)
        player.addEventListener(PlayerEventTypes.SEEKED, handleTimeUpdate)
        // At construction `hasStarted` is false, so this launches nothing.
        startTimeMarchesOn()
    }

    /**
     * Throws IllegalStateException if the track's cue lists are null or if the track was already
     * added.
     */
    fun addTrack(track: TextTrackImpl) {
        checkNotNull(track.cues)
        checkNotNull(track.activeCues)
        check(!tracks.contains(track))
        tracks.add(track)
        track.addEventListener(TextTrackEventTypes.CHANGE, handleTrackModeChange)
        // A disabled track can't change the enabled set, so there is nothing to recompute.
        if (track.mode != TextTrackMode.DISABLED) {
            updateEnabledTracks()
        }
    }

    open suspend fun nextFrame() {
        awaitFrame()
    }

    /**
     * The track's mode at removal decides whether the enabled set is recomputed.
     */
    fun removeTrack(track: TextTrackImpl) {
        tracks.remove(track)
        track.removeEventListener(TextTrackEventTypes.CHANGE, handleTrackModeChange)
        if (track.mode != TextTrackMode.DISABLED) {
            updateEnabledTracks()
        }
    }

    /**
     * Diffs the old and new enabled lists: with old [A, B] and new [B, C], A loses its cue
     * listeners and C gains them.
     */
    private fun updateEnabledTracks() {
        val oldEnabledTracks = enabledTracks
        enabledTracks = tracks.filter { t -> t.mode != TextTrackMode.DISABLED }
        oldEnabledTracks
            .filterNot { t -> enabledTracks.contains(t) }
            .forEach { t -> detachCueListeners(t) }
        enabledTracks
            .filterNot { t -> oldEnabledTracks.contains(t) }
            .forEach { t -> attachCueListeners(t) }
    }

    private fun attachCueListeners(track: TextTrackImpl) {
        track.addEventListener(TextTrackEventTypes.ADDCUE, handleAddCue)
        track.addEventListener(TextTrackEventTypes.REMOVECUE, handleRemoveCue)
        track.addEventListener(TextTrackEventTypes.UPDATECUE, handleUpdateCue)
        // The cues already on a newly enabled track are marked as newly introduced, so the next
        // update can enter the current ones without reporting older ones as missed.
        val cues = track.cues.asList()
        if (cues.isNotEmpty()) {
            newlyIntroducedCues.addAll(cues)
            startTimeMarchesOn()
        }
    }

    /**
     * The loop stops while the player is seeking or paused; otherwise it is made sure to be
     * running.
     */
    private fun updateTimeMarchesOn() {
        if (player.isSeeking || player.isPaused) {
            cancelTimeMarchesOn()
        } else {
            startTimeMarchesOn()
        }
    }

    private fun startTimeMarchesOn() {
        // Launches only after play, with enabled tracks, and with no active job, so repeated calls
        // never stack loops.
        if (hasStarted && enabledTracks.isNotEmpty() && timeMarchesOnJob?.isActive != true) {
            timeMarchesOnJob = scope.launch {
                runTimeMarchesOnLoop()
            }
        }
    }

    private fun cancelTimeMarchesOn() {
        timeMarchesOnJob?.cancel()
        timeMarchesOnJob = null
    }

    /**
     * Brings the active cues of all enabled tracks up to date with the current playback position
     * and dispatches the resulting cue enter and exit events.
     */
    fun timeMarchesOn() {
        if (!hasStarted) {
            return
        }
        if (enabledTracks.isEmpty()) {
            return
        }
        if (player.isSeeking) {
            return
        }
        val enabledTracks = enabledTracks
        // previous and current playback position
        val lastUpdateTime = lastUpdateTime
        val currentTime = player.currentTime.seconds
        // detect if 'time marches on' operation must handle a 'seek' event or a 'jumped' change
        var isSeek = hasSeeked || currentTime - lastUpdateTime < -TIME_MARCHES_ON_SEEK_FUDGE_FACTOR
        // After a real seek, a small forward step such as 5.00 s to 5.05 s is handled as ordinary
        // playback, so cues passed in that step can still be reported as missed.
        if (isSeek && currentTime > lastUpdateTime && currentTime - lastUpdateTime < TIME_MARCHES_ON_SEEK_FUDGE_FACTOR) {
            isSeek = false
        }
        // The seek flag is consumed by this run.
        hasSeeked = false

        val currentCues = LinkedHashSet<AbstractTextCue>()
        var nextChangeTime: Duration = Duration.INFINITE
        for (track in enabledTracks) {
            // The earliest of the values returned by the tracks becomes the next wake-up time;
            // with no tracks it stays INFINITE.
            nextChangeTime = nextChangeTime.coerceAtMost(track.updateActiveCues(currentTime, isSeek))
            currentCues.addAll(track.activeCues.asList())
        }

        // The update starts from the cues that were current last time and later removes those
        // still current, leaving the exit candidates.
        val otherCues = lastCurrentCues.toMutableSet() // approximation: only the previously current cues are considered
        if (!isSeek) {
            for (t in enabledTracks) {
                // During normal playback, cues are also gathered from the window that runs from
                // `lastUpdateTime` minus `FUDGE_FACTOR` up to now.
                collectCuesBetween(t, lastUpdateTime - FUDGE_FACTOR, currentTime, otherCues)
            }
        }
        otherCues.removeAll { it in currentCues }

        val missedCues = LinkedHashSet<AbstractTextCue>()
        if (!isSeek) {
            // A cue that started after the last update and has already ended was passed between
            // updates; for example, with a last update at 10.0 s and now at 10.5 s, a cue from
            // 10.1 s to 10.3 s is moved to `missedCues`.
            otherCues.removeAll { cue ->
                (cue.startTime.seconds > lastUpdateTime && cue.endTime.seconds <= currentTime).also {
                    if (it) {
                        missedCues.add(cue)
                    }
                }
            }
        }
        missedCues.removeAll(newlyIntroducedCues)
        newlyIntroducedCues.clear()

        val timedCueEvents = ArrayList<TimedCueEvent>()
        val tracksToCue = LinkedHashSet<TextTrackImpl>()

        // enter and exit events for cues that started and ended since the last update
        for (it in missedCues) {
            // A missed cue gets an enter event unless it is already active, and it always gets an
            // exit event.
            if (!it.isActive) {
                timedCueEvents += TimedCueEvent.EnterTimedCue(it)
            }
            timedCueEvents += TimedCueEvent.ExitTimedCue(it)
        }

        // exit events for cues that are no longer current
        for (it in otherCues) {
            // Only cues still flagged as active get an exit event, so no exit is sent twice.
            if (it.isActive) {
                timedCueEvents += TimedCueEvent.ExitTimedCue(it)
            }
        }

        // enter events for the current cues
        for (it in currentCues) {
            if (!it.isActive) {
                timedCueEvents += TimedCueEvent.EnterTimedCue(it)
            }
        }

        // All events are sorted with the shared comparator before any of them is dispatched,
        // rather than being sent per category.
        timedCueEvents.sortWith(TimedCueEvent.comparator)
        for (it in timedCueEvents) {
            it.dispatch()
            // The set collects each affected track once, however many of its cues changed.
            it.cue.track?.let { tracksToCue.add(it) }
        }

        // notify the affected tracks, ordered by uid
        tracksToCue.sortedWith(compareBy { it.uid }).forEach { it.cueChange() }

        // remember this update for the next run
        this.lastUpdateTime = currentTime
        // These fields are written through `this.` because locals of the same names shadow them;
        // the saved values become the baseline for the next run.
        lastCurrentCues.clear()
        lastCurrentCues.addAll(currentCues)

        // Publishing a different value wakes the loop so it can re-plan its wait.
        this.nextChangeTime = nextChangeTime
    }

    private fun detachCueListeners(track: TextTrackImpl) {
        track.removeEventListener(TextTrackEventTypes.ADDCUE, handleAddCue)
        track.removeEventListener(TextTrackEventTypes.REMOVECUE, handleRemoveCue)
        track.removeEventListener(TextTrackEventTypes.UPDATECUE, handleUpdateCue)
        val cues: List<AbstractTextCue> = track.cues.asList()
        if (cues.isNotEmpty()) {
            // The track's cues are dropped from the remembered state, so the next update neither
            // treats them as previously current nor as newly introduced.
            lastCurrentCues.removeAll(cues)
            newlyIntroducedCues.removeAll(cues)
            startTimeMarchesOn()
        }
    }

    /**
     * Cues that are not AbstractTextCue are ignored.
     */
    private fun onAddCue(event: AddCueEvent) {
        (event.cue as? AbstractTextCue)?.let {
            newlyIntroducedCues.add(it)
            computeNextChangeTime(it)
            startTimeMarchesOn()
        }
    }

    /**
     * Removes all tracks and returns this timeline to its initial state.
     */
    fun reset() {
        lastCurrentCues.clear()
        val removedTracks = tracks.toMutableList()
        tracks.clear()
        // `tracks` is already empty here, so each `removeTrack` call finds no enabled tracks, and
        // every track that was enabled has its cue listeners detached.
        removedTracks.forEach(this::removeTrack)
        enabledTracks = emptyList()
        cancelTimeMarchesOn()
        lastUpdateTime = Duration.ZERO
        nextChangeTime = Duration.ZERO
        hasStarted = false
        hasSeeked = false
    }

    /**
     * Unregisters the player listeners before resetting; once the scope is cancelled, a later
     * launch in it would start cancelled.
     */
    fun destroy() {
        player.removeEventListener(PlayerEventTypes.PLAY, handlePlay)
        player.removeEventListener(PlayerEventTypes.TIMEUPDATE, handleTimeUpdate)
        player.removeEventListener(PlayerEventTypes.PLAYING, handleTimeUpdate)
        player.removeEventListener(PlayerEventTypes.PAUSE, handleTimeUpdate)
        player.removeEventListener(PlayerEventTypes.SEEKING, handleSeeking)
        player.removeEventListener(PlayerEventTypes.SEEKED, handleTimeUpdate)
        reset()
        scope.cancel()
    }

    private fun onPlay(event: PlayEvent) {
        hasStarted = true
        // The PLAY event then runs through the same path as a time update.
        handleTimeUpdate.handleEvent(event)
    }

    private fun onRemoveCue(event: RemoveCueEvent) {
        (event.cue as? AbstractTextCue)?.let {
            lastCurrentCues.remove(it)
            newlyIntroducedCues.remove(it)
            computeNextChangeTime(it)
            startTimeMarchesOn()
        }
    }

    /**
     * Setting zero forces an update as soon as the loop runs again, and the loop stays stopped
     * until an event such as SEEKED restarts it.
     */
    private fun onSeeking(event: SeekingEvent) {
        hasSeeked = true
        nextChangeTime = Duration.ZERO
        cancelTimeMarchesOn()
    }

    private fun onPlayerTimeUpdate(event: PlayerEvent<*>) {
        timeMarchesOn()
        updateTimeMarchesOn()
    }

    /**
     * The enabled set is recomputed first, so the update and the loop decision see the new modes.
     */
    private fun onTrackModeChange(event: ChangeEvent) {
        updateEnabledTracks()
        timeMarchesOn()
        updateTimeMarchesOn()
    }

    private fun onUpdateCue(event: UpdateCueEvent) {
        (event.cue as? AbstractTextCue)?.let {
            computeNextChangeTime(it)
            startTimeMarchesOn()
        }
    }

    private fun computeNextChangeTime(cue: AbstractTextCue) {
        // Zero means an immediate update is already pending, and a later cue time must not
        // overwrite it.
        if (nextChangeTimeFlow.value == Duration.ZERO) {
            return // a pending forced update (zero) is kept
        }
        val time = player.currentTime.seconds
        // If the cue's active flag disagrees with whether it should be active at the current time,
        // an immediate update is forced.
        if (cue.isActive != cue.isActiveAt(time.toDouble(DurationUnit.SECONDS))) {
            nextChangeTime = Duration.ZERO // trigger time marches on
        } else if (lastUpdateTime < cue.startTime.seconds && cue.startTime.seconds < nextChangeTime) {
            nextChangeTime = cue.startTime.seconds
        } else if (lastUpdateTime < cue.endTime.seconds && cue.endTime.seconds < nextChangeTime) {
            nextChangeTime = cue.endTime.seconds
        }
    }

    /**
     * This is an infinite loop that runs while we have non-zero tracks,
     * and is either close to the nextChangeTime,
     * or otherwise waiting on the nextChangeTime property.
     */
    private suspend fun runTimeMarchesOnLoop() {
        coroutineScope {
            while(true) {
                ensureActive()
                // Leaving the loop ends the job, so `startTimeMarchesOn` can launch a fresh one
                // later.
                if (!hasStarted || enabledTracks.isEmpty()) {
                    break
                }
                // The captured value is compared against later emissions, so the wait ends as soon
                // as `nextChangeTime` changes; when the next change is far away, the loop waits
                // for a TIMEUPDATE event or such a change and then re-evaluates without updating.
                val nextChangeTime: Duration = nextChangeTimeFlow.value
                val currentDt = nextChangeTime - player.currentTime.seconds // for jumps this can be negative!
                // We expect to be updated via the [TimeUpdateEvent] if we are more than (TimeUpdateConfig.timeUpdateInterval * playbackRate) away.
                // Otherwise we wait for the upcoming frame.
                if (currentDt > TimeUpdateConfig.timeUpdateInterval * player.playbackRate) {
                    // wait for either time update, or nextChangeTime to change
                    merge(
                            eventFlow(player, PlayerEventTypes.TIMEUPDATE),
                            nextChangeTimeFlow.filter { it != nextChangeTime }
                    ).first()
                } else {
                    // wait for the upcoming frame
                    nextFrame()
                    // stop here if cancelled, so that nothing is updated afterwards
                    ensureActive()
                    // Near or past the change time, which includes a negative distance after a
                    // jump, an update runs on every frame.
                    timeMarchesOn()
                }
            }
        }
    }
}
