/*
 * Wraps an exception in a CachingTaskError with code CACHE_SOURCE_ERROR and hands it to the
 * listener's onError.
 */
package com.valsafen.android.internal.cache.media3

import com.valsafen.android.api.cache.CachingTaskError
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.core.cache.SourceCacher

internal suspend fun notifyCachingFailure(
    listener: SourceCacher.EventsListener,
    finalException: Exception
) {
    val error = CachingTaskError(
        ErrorCode.CACHE_SOURCE_ERROR,
        finalException.message ?: "An error occurred while caching.",
        finalException
    )
    listener.onError(error)
}
