/*
 * Calls the listener's onProgress with no arguments, so no progress value is sent.
 */
package com.valsafen.android.internal.cache.media3

import com.valsafen.android.core.cache.SourceCacher

internal suspend fun notifyProgress(listener: SourceCacher.EventsListener) {
    listener.onProgress()
}
