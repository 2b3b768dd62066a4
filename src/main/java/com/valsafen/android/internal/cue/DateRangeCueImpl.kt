/*
 * Date-range cue that adds a class, start and end dates, durations, SCTE-35 byte payloads and
 * custom attributes to the base cue, and uses an empty JSONObject as content. Its update overload
 * writes any changed date and duration fields, then hands the times to the base update, so one
 * update event is dispatched only when something changed. MapCustomAttributes reads typed values
 * from a plain map, converting between representations and throwing ClassCastException when a
 * value cannot be converted.
 */
package com.valsafen.android.internal.cue

import com.valsafen.android.api.player.track.texttrack.cue.DateRangeCue

import java.util.Date

import org.json.JSONObject

internal class DateRangeCueImpl(
    id: String,
    uid: Long,
    startTime: Double,
    endTime: Double,
    override val attributeClass: String?,
    override var startDate: Date,
    override var endDate: Date?,
    override var duration: Double?,
    override var plannedDuration: Double?,
    override val isEndOnNext: Boolean,
    override val scte35Cmd: ByteArray?,
    override val scte35Out: ByteArray?,
    override val scte35In: ByteArray?,
    override val customAttributes: DateRangeCue.CustomAttributes
) : AbstractTextCue(id, uid, startTime, endTime, JSONObject()), DateRangeCue {

    override fun sameCueAs(other: AbstractTextCue): Boolean {
        // A cue of any other type never matches, even with equal base fields.
        if (other !is DateRangeCueImpl) return false
        return super.sameCueAs(other) &&
                attributeClass == other.attributeClass &&
                startDate == other.startDate &&
                endDate == other.endDate &&
                duration == other.duration &&
                plannedDuration == other.plannedDuration &&
                isEndOnNext == other.isEndOnNext &&
                scte35Cmd.contentEquals(other.scte35Cmd) &&
                scte35Out.contentEquals(other.scte35Out) &&
                scte35In.contentEquals(other.scte35In) &&
                customAttributes == other.customAttributes
    }

    fun update(
        startTime: Double = this.startTime,
        endTime: Double = this.endTime,
        startDate: Date = this.startDate,
        endDate: Date? = this.endDate,
        duration: Double? = this.duration,
        plannedDuration: Double? = this.plannedDuration
    ) {
        // Time changes are only detected here; the base update applies them through setTimes.
        var propertiesChanged = this.startTime != startTime || this.endTime != endTime
        if (this.startDate != startDate) {
            this.startDate = startDate
            propertiesChanged = true
        }
        if (this.endDate != endDate) {
            this.endDate = endDate
            propertiesChanged = true
        }
        if (this.duration != duration) {
            this.duration = duration
            propertiesChanged = true
        }
        if (this.plannedDuration != plannedDuration) {
            this.plannedDuration = plannedDuration
            propertiesChanged = true
        }
        if (propertiesChanged) {
            // Example: if only duration goes from 10.0 to 12.0, duration is written, and the base
            // update receives unchanged times, so it skips setTimes but still dispatches the
            // event.
            update(startTime, endTime)
        }
    }

    class MapCustomAttributes(private val data: Map<String, Any?>) : DateRangeCue.CustomAttributes {

        override fun getBytes(key: String): ByteArray? = data[key]?.let {
            when (it) {
                is ByteArray -> it
                is Array<*> -> try {
                    val bytes = ByteArray(it.size)
                    var index = 0
                    for (element in it) {
                        bytes[index++] = element as Byte
                    }
                    bytes
                } catch (e: ClassCastException) {
                    throw CastExceptionFactory.create(key, "bytes")
                }
                is String -> it.toByteArray(Charsets.UTF_8)
                else -> throw CastExceptionFactory.create(key, "bytes")
            }
        }

        /**
         * A missing key or null value gives null; "1.5" parses to 1.5, while "abc" throws
         * ClassCastException.
         */
        override fun getDouble(key: String): Double? = data[key]?.let {
            when (it) {
                is Number -> it.toDouble()
                is String -> try { it.toDouble() } catch (e: NumberFormatException) { throw CastExceptionFactory.create(key, "double") }
                else -> throw CastExceptionFactory.create(key, "double")
            }
        }

        /**
         * Any non-null value is rendered with toString, so it never throws for a present key.
         */
        override fun getString(key: String): String? = data[key]?.toString()

        /**
         * Returns a new mutable copy, so edits by callers do not change the attributes.
         */
        override fun asMap(): Map<String, Any?> = data.toMutableMap()

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MapCustomAttributes) return false
            return data == other.data
        }

        override fun hashCode(): Int {
            return data.hashCode()
        }

        /**
         * Named companion, referenced by name in the getters above.
         */
        companion object CastExceptionFactory {
            fun create(key: String, targetType: String) = ClassCastException("Failed to get custom attribute for key $key as $targetType")
        }
    }
}
