// Stand-in for HaishinKit (com.haishinkit): events, their listeners and their dispatcher.
package com.haishinkit.rtmp.event

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Event(val type: String, val target: Any?, val data: Any?) {
    companion object {
        const val RTMP_STATUS = "rtmpStatus"
    }
}

interface IEventListener {
    fun handleEvent(event: Event)
}

object EventUtils {
    /** The event's data as a map, or an empty map when the data is none. */
    fun toMap(event: Event): Map<String, Any?> =
        (event.data as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value } ?: emptyMap()
}

open class EventDispatcher {
    private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<IEventListener>>()

    fun addEventListener(type: String, listener: IEventListener) {
        listeners.getOrPut(type) { CopyOnWriteArrayList() }.addIfAbsent(listener)
    }

    fun removeEventListener(type: String, listener: IEventListener) {
        listeners[type]?.remove(listener)
    }

    /** Calls each listener of the type on the calling thread. */
    fun dispatchEventWith(type: String, data: Any?) {
        val event = Event(type, this, data)
        listeners[type]?.forEach { it.handleEvent(event) }
    }

    protected fun removeAllListeners() = listeners.clear()
}
