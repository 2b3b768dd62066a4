package com.valsafen.android.internal.cache.media3

import com.valsafen.android.api.cache.CachingTaskStatus
import com.valsafen.android.core.cache.SourceCacher

/**
 * The status is always EVICTED; NotifyCachingStatusChanged takes any other status.
 */
internal suspend fun NotifyCachingTaskEvicted(listener: SourceCacher.EventsListener) {
    listener.onStateChange(CachingTaskStatus.EVICTED)
}
