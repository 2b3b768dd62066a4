package com.valsafen.android.internal.cache.media3

import com.valsafen.android.api.cache.CachingTaskError
import com.valsafen.android.core.cache.SourceCacher

internal suspend fun notifyCachingError(
    listener: SourceCacher.EventsListener,
    cachingTaskError: CachingTaskError
) {
    // Forwards the caller's error unchanged, unlike notifyCachingFailure, which builds one.
    listener.onError(cachingTaskError)
}
