package com.valsafen.android.internal.cache.media3

import com.valsafen.android.api.cache.CachingTaskError
import com.valsafen.android.core.cache.SourceCacher

internal suspend fun NotifyCachingError(
    listener: SourceCacher.EventsListener,
    cachingTaskError: CachingTaskError
) {
    // Forwards the caller's error unchanged, unlike NotifyCachingFailure, which builds one.
    listener.onError(cachingTaskError)
}
