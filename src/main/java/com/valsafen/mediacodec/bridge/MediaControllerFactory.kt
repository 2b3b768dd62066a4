package com.valsafen.mediacodec.bridge

import com.valsafen.android.internal.lifecycle.AppLifecycleTracker
import com.valsafen.android.internal.mediacontroller.LifecycleMediaController

/**
 * Factory for MediaController instances.
 *
 * @param lifecycleManager an application lifecycle handler.
 */
class MediaControllerFactory(private val lifecycleManager: AppLifecycleTracker = AppLifecycleTracker()) {
    private var currentMediaController: MediaController? = null

    /**
     * Return a new mediacontroller object.
     */
    fun create(): MediaController {
        // Each call replaces the stored controller, so only the latest one is kept.
        currentMediaController = LifecycleMediaController(lifecycleManager)
        return requireNotNull(currentMediaController)
    }
}
