/*
 * Base for track quality descriptions. It stores id, uid, name, bandwidth and codecs, serves them
 * through the Quality getters, and sends quality events as an EventDispatcher2. Subclasses change
 * the mutable fields through applyUpdate. uid is fixed at construction.
 */
package com.valsafen.android.internal.quality

import com.valsafen.android.api.event.track.mediatrack.quality.QualityEvent
import com.valsafen.android.api.event.track.mediatrack.quality.QualityEventTypes
import com.valsafen.android.api.player.track.mediatrack.quality.Quality
import com.valsafen.android.internal.qualityevent.QualityUpdateEvent
import com.valsafen.android.internal.dispatcher.EventDispatcher2
import java.util.Date

internal abstract class AbstractQuality(
    id: String,
    uid: Int,
    name: String?,
    bandwidth: Long,
    codecs: String?
) : EventDispatcher2<QualityEvent<*>>(), Quality {

    private var _id: String
    private val _uid: Int
    private var _name: String?
    private var _bandwidth: Long
    private var _codecs: String?

    init {
        _id = id
        _uid = uid
        _name = name
        _bandwidth = bandwidth
        _codecs = codecs
    }

    override fun getId(): String {
        return _id
    }

    override fun getUid(): Int {
        return _uid
    }

    override fun getName(): String? {
        return _name
    }

    override fun getBandwidth(): Long {
        return _bandwidth
    }

    override fun getCodecs(): String? {
        return _codecs
    }

    /**
     * Each default is the current value, so callers pass only what changed; for example,
     * applyUpdate(bandwidth = 800000) keeps id, name and codecs. There is no comparison here, so
     * every call sends an UPDATE event.
     */
    fun applyUpdate(
        id: String = _id,
        name: String? = _name,
        bandwidth: Long = _bandwidth,
        codecs: String? = _codecs
    ) {
        _id = id
        _name = name
        _bandwidth = bandwidth
        _codecs = codecs

        // The event is sent after all fields are assigned, so listeners that read the getters see
        // the new values, stamped with the current time.
        dispatchEventSync(QualityUpdateEvent(QualityEventTypes.UPDATE, Date()))
    }

}
