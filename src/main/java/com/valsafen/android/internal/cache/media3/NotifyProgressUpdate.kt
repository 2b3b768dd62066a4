package com.valsafen.android.internal.cache.media3

import com.valsafen.android.core.cache.SourceCacher

/**
 * Same onProgress call as NotifyProgress; passes no progress value.
 */
internal suspend fun NotifyProgressUpdate(listener: SourceCacher.EventsListener) {
    listener.onProgress()
}
