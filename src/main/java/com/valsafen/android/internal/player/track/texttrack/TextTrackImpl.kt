/*
 * Keeps a text track's cues in a sorted CueList plus the subset active at the playback position,
 * and reports cue additions, removals, updates, entries, exits and mode changes as events through
 * dispatchEventSync. activeStartIndex marks where the forward scan in updateActiveCues resumes, so
 * regular playback skips cues already passed while a seek rescans from zero. insertCue and
 * detachCue move that index whenever the sorted list shifts beneath it. The mode lives in the
 * Adapter, and mutateCueTime detaches and reinserts a cue so its sorted position follows its new
 * times.
 */
package com.valsafen.android.internal.player.track.texttrack

import com.valsafen.android.api.event.track.texttrack.TextTrackEventTypes
import com.valsafen.android.api.player.track.texttrack.TextTrack
import com.valsafen.android.api.player.track.texttrack.TextTrackMode
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.internal.commonutils.SortedListUtil
import com.valsafen.android.internal.cue.AbstractTextCue
import com.valsafen.android.internal.cue.isActiveAt
import com.valsafen.android.internal.cuelist.CueList
import com.valsafen.android.internal.cuelist.compareCueByStartAndEndTime
import com.valsafen.android.internal.texttrackevent.AddCueEvent
import com.valsafen.android.internal.texttrackevent.ChangeEvent
import com.valsafen.android.internal.texttrackevent.CueChangeEvent
import com.valsafen.android.internal.texttrackevent.EnterCueEvent
import com.valsafen.android.internal.texttrackevent.ExitCueEvent
import com.valsafen.android.internal.texttrackevent.RemoveCueEvent
import com.valsafen.android.internal.texttrackevent.UpdateCueEvent
import com.valsafen.android.internal.track.IdGenerator
import com.valsafen.android.internal.track.InternalTrack
import java.util.Date
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * A simple implementation of the [TextTrack], providing:
 * * standard default properties
 * * a basic cue list
 */
internal open class TextTrackImpl(
    id: String? = null,
    uid: Int = IdGenerator.nextTrackUid(),
    label: String? = null,
    language: String? = null,
    kind: String? = null,
    private val inBandMetadataTrackDispatchType: String? = null,
    private var readyState: TextTrackReadyState = TextTrackReadyState.NONE,
    private val type: TextTrackType = TextTrackType.NONE,
    private val source: String? = null,
    private val isForced: Boolean = false,
    adapter: Adapter
) : InternalTrack(id, uid, label, language, kind), TextTrack {
    // fields
    private val cues: CueList
    /**
     * Cues active at the playback position, kept in start-then-end order by updateActiveCues and
     * also changed directly by enterCue, exitCue, removeCue and mutateCueTime.
     */
    private val activeCues: CueList
    /**
     * Position in cues where the next non-seeking scan of updateActiveCues begins; reset to zero
     * by removeAllCues and by change while the mode is disabled.
     */
    private var activeStartIndex = 0
    private val adapter: Adapter

    /**
     * The mode is held outside this class, so getMode and setMode read and write the adapter
     * directly.
     */
    interface Adapter {
        var mode: TextTrackMode
    }

    init {
        this.adapter = adapter
        cues = CueList()
        activeCues = CueList()
    }

    override fun getInBandMetadataTrackDispatchType(): String? = inBandMetadataTrackDispatchType

    override fun getReadyState(): TextTrackReadyState = readyState

    fun setReadyState(readyState: TextTrackReadyState) {
        this.readyState = readyState
    }

    override fun getType(): TextTrackType = type

    override fun getSource(): String? = source

    override fun isForced(): Boolean = isForced

    override fun getCues(): CueList = cues

    override fun getActiveCues(): CueList = activeCues

    override fun getMode(): TextTrackMode = adapter.mode

    override fun setMode(mode: TextTrackMode) {
        adapter.mode = mode
    }

    /**
     * Mutates the timing of a cue of this track in place through [block].
     * A cue that was active before stays active; if the cue can no longer be inserted into the cue list
     * after mutation, it is removed from the [TextTrack].
     */
    internal fun mutateCueTime(cue: AbstractTextCue, block: () -> Unit) {
        require(cue.track == this)
        // remove returns the former index or a negative value, so this records whether the cue was
        // active before the mutation.
        val isCueActive = activeCues.remove(cue) >= 0
        // Detaching before the block keeps the sorted list valid, since the block may change the
        // times it is ordered by; a cue missing from the list throws IllegalStateException.
        check(detachCue(cue))

        // perform mutation
        block()
        // If the list refuses the mutated cue, the cue loses its track reference and is reported
        // as removed.
        if (!insertCue(cue)) {
            cue.track = null
            val event = RemoveCueEvent(
                TextTrackEventTypes.REMOVECUE,
                Date(),
                this,
                cue
            )
            dispatchEventSync(event)
            return
        }
        // Re-adding happens without a time check; the next updateActiveCues drops the cue if it is
        // no longer active.
        if (isCueActive) {
            activeCues.add(cue)
        }
    }

    //region Internal track processing
    fun addCues(cues: List<AbstractTextCue>) {
        // The list is told the batch size before any insertion.
        this.cues.beforeBulkAdd(cues.size)
        val eventsToDispatch: MutableList<AddCueEvent> = ArrayList(cues.size)
        val eventsTimestamp = Date()
        for (cue in cues) {
            cue.track = this
            if (insertCue(cue)) {
                eventsToDispatch.add(
                    AddCueEvent(
                        TextTrackEventTypes.ADDCUE,
                        eventsTimestamp,
                        this,
                        cue
                    )
                )
            }
        }
        // Events go out only after the whole batch is inserted, so listeners already see the full
        // cue list; all share one timestamp.
        for (event in eventsToDispatch) {
            dispatchEventSync(event)
        }
    }

    fun addCue(cue: AbstractTextCue) {
        cue.track = this
        // A cue the list rejects produces no event.
        if (!insertCue(cue)) {
            return
        }
        val event = AddCueEvent(
            TextTrackEventTypes.ADDCUE,
            Date(),
            this,
            cue
        )
        dispatchEventSync(event)
    }

    fun updateCue(cue: AbstractTextCue) {
        val event = UpdateCueEvent(
            TextTrackEventTypes.UPDATECUE,
            Date(),
            this,
            cue
        )
        dispatchEventSync(event)
    }

    fun removeAllCues() {
        // The cues are copied first because the list is cleared before the remove events are sent.
        val copy: List<AbstractTextCue> = ArrayList(cues.asList())
        for (cue in copy) {
            cue.track = null
        }
        cues.clear()
        activeCues.clear()
        activeStartIndex = 0
        for (cue in copy) {
            val event = RemoveCueEvent(
                TextTrackEventTypes.REMOVECUE,
                Date(),
                this,
                cue
            )
            dispatchEventSync(event)
        }
    }

    /**
     * Collects cues ending at or before time and stops at the first cue starting at or after time,
     * since sorted order puts no finished cue after it. Example with time 10 and cues 0–5, 3–12,
     * 8–10, 11–14: it collects 0–5 and 8–10, skips 3–12 and stops at 11–14.
     */
    fun removeCuesBefore(time: Double): List<AbstractTextCue> {
        val copy: MutableList<AbstractTextCue> = ArrayList()
        val cueList = cues.asList()
        for (cue in cueList) {
            if (cue.endTime <= time) {
                copy.add(cue)
            } else if (time <= cue.startTime) {
                break
            }
        }
        // Removal runs after the scan so the list is not changed while it is being iterated.
        for (cue in copy) {
            removeCue(cue)
        }
        return copy
    }

    fun removeCue(cue: AbstractTextCue) {
        // The track reference is cleared even when the cue is not in this list, in which case no
        // event is sent.
        cue.track = null
        if (!detachCue(cue)) {
            return
        }
        activeCues.remove(cue)
        val event = RemoveCueEvent(
            TextTrackEventTypes.REMOVECUE,
            Date(),
            this,
            cue
        )
        dispatchEventSync(event)
    }

    fun change() {
        // While disabled the scan index resets, so the next updateActiveCues scans from the first
        // cue.
        if (getMode() === TextTrackMode.DISABLED) {
            activeStartIndex = 0
        }
        val event = ChangeEvent(
            TextTrackEventTypes.CHANGE,
            Date(),
            this
        )
        dispatchEventSync(event)
    }

    fun cueChange() {
        val event = CueChangeEvent(
            TextTrackEventTypes.CUECHANGE,
            Date(),
            this
        )
        dispatchEventSync(event)
    }

    fun getCueByUid(uid: Long): AbstractTextCue? {
        // Linear search over all cues; null when no cue has that uid.
        return cues.asList().firstOrNull { it.getUid() == uid }
    }

    fun enterCue(cue: AbstractTextCue) {
        // Unlike updateActiveCues, these change the active set without checking the cue's times.
        activeCues.add(cue)
        val event = EnterCueEvent(
            TextTrackEventTypes.ENTERCUE,
            Date(),
            this,
            cue
        )
        dispatchEventSync(event)
    }

    fun exitCue(cue: AbstractTextCue) {
        activeCues.remove(cue)
        val event = ExitCueEvent(
            TextTrackEventTypes.EXITCUE,
            Date(),
            this,
            cue
        )
        dispatchEventSync(event)
    }

    /**
     * Returns the earliest time the active set may next change: the smallest end time among active
     * cues or the start of the first cue not yet begun, or Duration.INFINITE when there is none.
     */
    internal fun updateActiveCues(currentTime: Duration, playerIsSeeking: Boolean): Duration {
        var nextChangeTime = Duration.INFINITE
        // remove no longer active cues
        val activeCueList = activeCues.textTrackCueList
        var recheckSort = false
        val currentTimeSecs = currentTime.toDouble(DurationUnit.SECONDS)
        // Drops cues no longer active at currentTime and lowers the next change time to the end of
        // each cue that stays.
        activeCueList.retainAll { cue: AbstractTextCue ->
            val isCueActive = cue.isActiveAt(currentTimeSecs)
            if (!isCueActive) {
                recheckSort = true
            } else {
                nextChangeTime = nextChangeTime.coerceAtMost(cue.endTime.toDuration(DurationUnit.SECONDS))
            }
            isCueActive
        }

        // find new active cues from normal track cues array
        var i = if (playerIsSeeking) 0 else activeStartIndex
        val cueList = cues.asList()
        val cueListSize = cueList.size
        while (i < cueListSize) {
            val cue = cueList[i]
            // Cues are sorted by start, so the first cue not yet begun ends the scan; at 5 s a cue
            // starting at 6 s stops it and caps the result at 6 s.
            if (cue.startTime.toDuration(DurationUnit.SECONDS) > currentTime) {
                nextChangeTime = nextChangeTime.coerceAtMost(cue.startTime.toDuration(DurationUnit.SECONDS))
                break
            }
            val isCueActive = cue.isActiveAt(currentTimeSecs)
            if (isCueActive) {
                // containsExact stops a cue kept by the retain step from being added twice.
                if (!SortedListUtil.containsExact(activeCueList, cue)) {
                    recheckSort = true
                    activeCueList.add(cue)
                }
                nextChangeTime = nextChangeTime.coerceAtMost(cue.endTime.toDuration(DurationUnit.SECONDS))
            }
            i++
        }
        // Stored so the next non-seeking call starts at the first cue that had not begun, or at
        // the end of the list.
        activeStartIndex = i
        // Removals and appended cues both set the flag, so sorting runs only when the active set
        // changed.
        if (recheckSort) {
            activeCueList.sortWith(compareCueByStartAndEndTime)
        }
        return nextChangeTime
    }

    fun insertCue(cue: AbstractTextCue): Boolean {
        // add returns the sorted insert position, or a negative value when the list rejects the
        // cue.
        val insertIndex = cues.add(cue)
        if (insertIndex < 0) {
            return false
        }

        // adjust active tracking index
        if (insertIndex < activeStartIndex) {
            activeStartIndex = insertIndex
        }
        return true
    }

    fun detachCue(cue: AbstractTextCue): Boolean {
        val removeIndex = cues.remove(cue)
        if (removeIndex < 0) {
            return false
        }

        // adjust tracking indexes
        if (removeIndex < activeStartIndex) {
            activeStartIndex--
        }
        return true
    }

    //endregion
}
