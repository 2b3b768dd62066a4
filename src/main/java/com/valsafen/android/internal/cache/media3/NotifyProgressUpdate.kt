package com.valsafen.android.internal.cache.media3

import com.valsafen.android.core.cache.SourceCacher

/**
 * Same onProgress call as notifyProgress; passes no progress value.
 */
internal suspend fun notifyProgressUpdate(listener: SourceCacher.EventsListener) {
    listener.onProgress()
}
