/*
 * Wraps an optional InternalCastIntegration as a Chromecast. It delegates state queries and
 * session commands to it and re-dispatches its state-change and error events to this object's own
 * listeners. Replacing the integration through the castIntegration setter moves the event
 * listeners and the stored connection callback from the old integration to the new one. Callers
 * may therefore set the callback before any integration exists. With no integration, commands do
 * nothing and state reads UNAVAILABLE.
 */
package com.valsafen.android.internal.globalcast

import com.valsafen.android.api.cast.CastStrategy
import com.valsafen.android.api.cast.chromecast.CastError
import com.valsafen.android.api.cast.chromecast.Chromecast
import com.valsafen.android.api.cast.chromecast.ChromecastConnectionCallback
import com.valsafen.android.api.cast.chromecast.PlayerCastState
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.chromecast.ChromecastEvent
import com.valsafen.android.api.event.chromecast.ChromecastEventTypes
import com.valsafen.android.internal.cast.chromecast.InternalCastIntegration
import com.valsafen.android.internal.chromecastevent.ErrorEvent
import com.valsafen.android.internal.chromecastevent.StateChangeEvent
import com.valsafen.android.internal.eventdispatcher.EventDispatcher2
import java.util.Date

class ChromecastImpl : EventDispatcher2<ChromecastEvent<*>>(), Chromecast {

    var castIntegration: InternalCastIntegration? = null
        set(value) {
            // Reads the state from the old integration so that a change caused by the swap itself
            // can be reported once below.
            val oldState = state
            if (field != null) {
                // Detaches the old integration so it no longer forwards events or calls back into
                // this wrapper's callback.
                field?.apply {
                    removeEventListener(ChromecastEventTypes.STATECHANGE, forwardChromecastEvent)
                    removeEventListener(ChromecastEventTypes.ERROR, forwardChromecastEvent)
                    setConnectionCallback(null)
                }
            }
            field = value
            if (field != null) {
                field?.apply {
                    addEventListener(ChromecastEventTypes.STATECHANGE, forwardChromecastEvent)
                    addEventListener(ChromecastEventTypes.ERROR, forwardChromecastEvent)
                    // Re-applies the callback stored by setConnectionCallback, which may have been
                    // set before this integration was attached.
                    setConnectionCallback(callback)
                }
            }
            // Going from no integration (UNAVAILABLE) to one that is CONNECTED dispatches one
            // STATECHANGE carrying CONNECTED. Swapping between two integrations in the same state
            // dispatches nothing.
            if (state != oldState) {
                dispatchEvent(StateChangeEvent(ChromecastEventTypes.STATECHANGE, Date(), state))
            }
            // An error already held by the new integration is replayed as an ERROR event, so
            // listeners see it without waiting for a fresh one. Setting null dispatches no error.
            value?.error?.let { dispatchEvent(ErrorEvent(ChromecastEventTypes.ERROR, Date(), it)) }
        }
    val castStrategy: CastStrategy?
        get() {
            return castIntegration?.castStrategy
        }

    override val isCasting: Boolean
        get() {
            return castIntegration?.isCasting ?: false
        }

    override val error: CastError?
        get() {
            return castIntegration?.error
        }

    override val receiverName: String?
        get() {
            return castIntegration?.receiverName
        }

    override val state: PlayerCastState
        get() {
            return castIntegration?.state ?: PlayerCastState.UNAVAILABLE
        }

    /**
     * Kept here so that the castIntegration setter can hand it to integrations attached later.
     */
    private var callback: ChromecastConnectionCallback? = null

    override fun start() {
        castIntegration?.start()
    }

    override fun join() {
        castIntegration?.join()
    }

    override fun leave() {
        castIntegration?.leave()
    }

    fun exit() {
        castIntegration?.exit()
    }

    override fun stop() {
        castIntegration?.stop()
    }

    override fun setConnectionCallback(callback: ChromecastConnectionCallback?) {
        this.callback = callback
        castIntegration?.setConnectionCallback(callback)
    }

    /**
     * The same listener instance is used for both adding and removing, so the setter's
     * removeEventListener calls match the listeners it added.
     */
    private val forwardChromecastEvent: EventListener<ChromecastEvent<*>> = EventListener<ChromecastEvent<*>> { event -> dispatchEvent(event) }
}
