/*
 * Base cue that holds a cue's times, JSON content and active flag, and synchronously dispatches
 * enter, exit and update events to its listeners. Setting startTime or endTime goes through
 * update, which calls setTimes and then dispatches an update event. setTimes wraps the write in
 * the owning track's mutateCueTime when a track is attached. Equality and hashing use the id, the
 * times given at construction and the deep content, so a cue keeps its identity after its times
 * change.
 */
package com.valsafen.android.internal.cue

import com.valsafen.android.api.event.track.texttrack.texttrackcue.TextTrackCueEvent
import com.valsafen.android.api.event.track.texttrack.texttrackcue.TextTrackCueEventTypes
import com.valsafen.android.api.player.track.texttrack.cue.TextTrackCue
import com.valsafen.android.internal.commonutils.deepEquals
import com.valsafen.android.internal.commonutils.deepHashCode
import com.valsafen.android.internal.cueevent.CueEnterEvent
import com.valsafen.android.internal.cueevent.CueExitEvent
import com.valsafen.android.internal.cueevent.CueUpdateEvent
import com.valsafen.android.internal.event.EventDispatcher
import com.valsafen.android.internal.player.track.texttrack.TextTrackImpl
import com.valsafen.android.internal.uid.IdGenerator

import java.lang.ref.WeakReference
import java.util.Date


import org.json.JSONObject

internal open class AbstractTextCue(
    override val id: String,
    override val uid: Long = IdGenerator.nextCueUid(),
    startTime: Double,
    endTime: Double,
    override val content: JSONObject?
) : EventDispatcher<TextTrackCueEvent<*>>(), TextTrackCue {

    private var _startTime = startTime
    private var _endTime = endTime

    /**
     * The start time of the cue.
     */
    override var startTime: Double
        get() = _startTime
        set(value) {
            // Assigning the current value returns early, so no update event is dispatched.
            if (_startTime == value) return
            // Only the changed bound is passed; the other defaults to the current value inside
            // update.
            update(startTime = value)
        }

    /**
     * the end time of the cue.
     */
    override var endTime: Double
        get() = _endTime
        set(value) {
            if (_endTime == value) return
            update(endTime = value)
        }

    /**
     * whether or not the cue is active.
     */
    var isActive: Boolean = false
        private set

    /**
     * Captured once so that equals and hashCode stay stable while the mutable times change, which
     * keeps a cue findable in hash-based collections after a time edit.
     */
    private val initialStartTime = startTime
    private val initialEndTime = endTime

    override val track: TextTrackImpl? get() = _track?.get()
    /**
     * A weak reference does not keep the track reachable; once it is collected, track reads null
     * and setTimes writes the fields directly.
     */
    private var _track: WeakReference<TextTrackImpl>? = null // weak reference to the track
    internal fun setTrack(impl: TextTrackImpl?) {
        _track = impl?.let { WeakReference(it) }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AbstractTextCue) return false
        return sameCueAs(other)
    }

    /**
     * Open so subclasses can compare their own fields on top of this one; content is compared
     * deeply, and null content matches only null content.
     */
    open fun sameCueAs(other: AbstractTextCue): Boolean {
        return id == other.id &&
                initialStartTime == other.initialStartTime &&
                initialEndTime == other.initialEndTime &&
                (content?.deepEquals(other.content) ?: (other.content == null))
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + initialStartTime.hashCode()
        result = 31 * result + initialEndTime.hashCode()
        result = 31 * result + contentHashCode
        return result
    }

    /**
     * Computed on the first hashCode call and then cached, without synchronization.
     */
    val contentHashCode by lazy(LazyThreadSafetyMode.NONE) {
        content?.deepHashCode() ?: 0
    }

    /**
     * Dispatch cue enter event.
     */
    fun enter() {
        isActive = true
        dispatchEventSync(
            CueEnterEvent(
                TextTrackCueEventTypes.ENTER,
                Date(),
                this
            )
        )
    }

    /**
     * Dispatch cue exit event.
     */
    fun exit() {
        isActive = false
        dispatchEventSync(
            CueExitEvent(
                TextTrackCueEventTypes.EXIT,
                Date(),
                this
            )
        )
    }

    /**
     * Dispatch cue update event.
     */
    fun update(startTime: Double = this.startTime, endTime: Double = this.endTime) {
        // When both values equal the current times, setTimes is skipped but the update event is
        // still dispatched.
        if (startTime != this.startTime || endTime != this.endTime) {
            setTimes(startTime, endTime)
        }
        dispatchEventSync(
            CueUpdateEvent(
                TextTrackCueEventTypes.UPDATE,
                Date(),
                this
            )
        )
    }

    open fun setTimes(startTime: Double, endTime: Double) {
        val impl = track
        if (impl == null) {
            _startTime = startTime
            _endTime = endTime
        } else {
            // With a track attached, the field writes run inside the block passed to the track's
            // mutateCueTime.
            impl.mutateCueTime(this) {
                _startTime = startTime
                _endTime = endTime
            }
        }
    }
}
