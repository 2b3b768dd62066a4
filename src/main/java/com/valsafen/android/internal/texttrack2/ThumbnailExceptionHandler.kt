/*
 * Serves as the coroutine exception handler for thumbnail parsing: an uncaught failure is logged
 * when the tag is enabled, and the controller's thumbnail track is then marked as errored.
 */
package com.valsafen.android.internal.texttrack2

import android.util.Log
import com.valsafen.android.api.player.track.texttrack.TextTrackReadyState
import com.valsafen.android.internal.log.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class ThumbnailExceptionHandler(
    private val controller: ThumbnailTrackController
) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        if (Logger.isTagEnabled("THEO_Media3")) {
            val message = "Error while parsing thumbnails: $exception"
            Log.e("THEO_Media3", message, exception)
            Logger.dispatchLog(Log.ERROR, "THEO_Media3", message)
        }
        // This runs whether or not logging is enabled, so the track state reflects the failure
        // even when nothing is logged.
        controller.track.readyState = TextTrackReadyState.ERROR
    }
}
