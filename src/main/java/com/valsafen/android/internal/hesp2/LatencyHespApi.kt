/*
 * Implements HespApi on top of a Media3 player and a live latency controller. Construction
 * registers an internal listener with the controller, which relays each latency recovery seek to
 * every HespApi listener. goLive sets the player's time to positive infinity and then notifies the
 * listeners itself. The stream is always reported as live, and no manifest is exposed. destroy
 * unregisters from the controller and drops all listeners.
 */
package com.valsafen.android.internal.hesp2

import com.valsafen.android.api.hesp.HespApi
import com.valsafen.android.internal.datasource.Media3Player
import com.valsafen.android.internal.latency.Media3LatencyManagerEventListener
import com.valsafen.android.internal.livelatency.LiveLatencyController
import org.json.JSONObject

/**
 * An implementation of HespApi that uses the Media3 live latency controller.
 * It doesn't call any *Playing API on the Media3Player.
 */
internal class LatencyHespApi(
    private val player: Media3Player,
    private val latencyManager: LiveLatencyController,
): HespApi {

    private val listeners: MutableList<HespApi.EventListener> = mutableListOf()
    /**
     * Kept in a field so that destroy removes the same instance that init registered.
     */
    private val latencyManagerListener: Media3LatencyManagerEventListener = object: Media3LatencyManagerEventListener {
        override fun onLatencyRecoverySeek() {
            for (listener in listeners) {
                listener.onLatencyRecoverySeek()
            }
        }
    }
    override fun getManifest(): JSONObject? {
        return null
    }

    init {
        latencyManager.addEventListener(latencyManagerListener)
    }

    override fun addEventListener(eventListener: HespApi.EventListener) {
        listeners.add(eventListener)
    }

    override fun removeEventListener(eventListener: HespApi.EventListener) {
        listeners.remove(eventListener)
    }

    override fun goLive() {
        player.setCurrentTime(Double.POSITIVE_INFINITY)
        for (listener in listeners) {
            listener.onGoLive()
        }
    }

    override fun isLive(): Boolean {
        return true
    }

    internal fun destroy() {
        latencyManager.removeEventListener(latencyManagerListener)
        listeners.clear()
    }
}
