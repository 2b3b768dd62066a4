/*
 * Forwards the LatencyManager properties it overrides to a replaceable current manager, so callers
 * keep one object while the manager behind it changes.
 */
package com.valsafen.android.internal.livelatency

import com.valsafen.android.api.latency.LatencyConfiguration
import com.valsafen.android.api.latency.LatencyManager

class SwappableLatencyManager(context: LatencyManager) : LatencyManager {
    private var currentContext: LatencyManager

    init {
        currentContext = context
    }

    fun setCurrentContext(newContext: LatencyManager) {
        // Swapping in the same instance does nothing.
        if (newContext === currentContext) return

        // Only the enabled flag carries over from the old manager to the new one; no other state
        // is copied.
        val enabled = currentContext.isEnabled
        currentContext = newContext
        newContext.isEnabled = enabled
    }

    fun getCurrentContext(): LatencyManager {
        return currentContext
    }

    override var isEnabled: Boolean
        get() = currentContext.isEnabled
        set(enabled) {
            currentContext.isEnabled = enabled
        }

    override val isMonitoringLivePlayback: Boolean
        get() = currentContext.isMonitoringLivePlayback

    override val currentLatency: Double?
        get() = currentContext.currentLatency

    override val currentLatencyConfiguration: LatencyConfiguration?
        get() = currentContext.currentLatencyConfiguration
}
