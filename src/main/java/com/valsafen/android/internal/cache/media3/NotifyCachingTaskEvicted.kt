package com.valsafen.android.internal.cache.media3

import com.valsafen.android.api.cache.CachingTaskStatus
import com.valsafen.android.core.cache.SourceCacher

/**
 * The status is always EVICTED; notifyCachingStatusChanged takes any other status.
 */
internal suspend fun notifyCachingTaskEvicted(listener: SourceCacher.EventsListener) {
    listener.onStateChange(CachingTaskStatus.EVICTED)
}
