/*
 * Passes whatever caching status the caller gives straight to the listener's onStateChange, with
 * no check or mapping.
 */
package com.valsafen.android.internal.cache.media3

import com.valsafen.android.api.cache.CachingTaskStatus
import com.valsafen.android.core.cache.SourceCacher

internal suspend fun notifyCachingStatusChanged(
    listener: SourceCacher.EventsListener,
    status: CachingTaskStatus
) {
    listener.onStateChange(status)
}
