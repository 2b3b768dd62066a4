/*
 * Wraps a swappable HespApi so callers keep one object and one listener list while the underlying
 * context changes. API calls go to currentContext. A single forwarding listener stays registered
 * on whichever context is current and repeats onGoLive and onLatencyRecoverySeek to every
 * registered listener. destroy detaches it from the last context.
 */
package com.valsafen.android.internal.hesp2

import com.valsafen.android.api.hesp.HespApi
import org.json.JSONObject

class ListenerForwardingHespApi(context: HespApi) : HespApi {
    private val listeners = mutableListOf<HespApi.EventListener>()
    var currentContext: HespApi = context
        set(newContext) {
            // Assigning the same instance returns early, so the forwarder is never registered
            // twice on one context.
            if (newContext === field) return
            field.removeEventListener(forwardingEventListener)
            field = newContext
            newContext.addEventListener(forwardingEventListener)
        }
    private val forwardingEventListener = object : HespApi.EventListener {
        override fun onGoLive() {
            for (listener in listeners) listener.onGoLive()
        }

        override fun onLatencyRecoverySeek() {
            for (listener in listeners) listener.onLatencyRecoverySeek()
        }
    }

    /**
     * Runs after the forwardingEventListener initializer above, because Kotlin runs initializers
     * in declaration order, so a non-null listener is registered.
     */
    init {
        context.addEventListener(forwardingEventListener)
    }

    /**
     * Duplicates are kept: a listener added twice hears each event twice, and remove drops only
     * the first occurrence.
     */
    override fun addEventListener(eventListener: HespApi.EventListener) {
        listeners.add(eventListener)
    }

    override fun removeEventListener(eventListener: HespApi.EventListener) {
        listeners.remove(eventListener)
    }

    override fun goLive() {
        currentContext.goLive()
    }

    override fun isLive(): Boolean {
        return currentContext.isLive()
    }

    override fun getManifest(): JSONObject? {
        return currentContext.getManifest()
    }

    fun destroy() {
        listeners.clear()
        currentContext.removeEventListener(forwardingEventListener)
    }
}
