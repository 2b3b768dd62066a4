package com.valsafen.android.internal.lifecycle

import com.valsafen.android.internal.util.lifecycle.LifeCycleListener
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tracks the lifecycle of the app.
 * The class is used to notify the player when the app can be going in the background.
 */
class AppLifecycleTracker {
    /**
     * Listeners may add or remove themselves while being notified; iteration works on a snapshot,
     * so this never throws ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<LifeCycleListener>()
    private var isInBackground = false

    /**
     * Adds a listener to the tracker.
     * It'll be notified if an Activity of the app receives pause or resume.
     */
    fun addListener(listener: LifeCycleListener) {
        // Duplicate listeners are ignored, so each one is notified once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * Removes the given listener so it will no longer be notified of life cycle changes.
     */
    fun removeListener(listener: LifeCycleListener) {
        listeners.remove(listener)
    }

    /**
     * Whether the app is currently in background mode.
     * If so, then it means that there is currently no Activities of the app running, so that App
     * is going in the background.
     */
    fun isInBackground(): Boolean {
        return isInBackground
    }

    fun onResume() {
        isInBackground = false
        listeners.forEach {
            it.onTPVActivityResume()
        }
    }

    fun onPause() {
        // The flag is set before notifying, so listeners that query isInBackground() see the new
        // state.
        isInBackground = true
        listeners.forEach {
            it.onTPVActivityPause()
        }
    }

    fun removeAllListeners() {
        listeners.clear()
    }
}
