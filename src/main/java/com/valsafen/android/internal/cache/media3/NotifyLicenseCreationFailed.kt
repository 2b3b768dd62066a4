/*
 * Reports a failed offline license request to the listener as a CachingTaskError with code
 * CACHE_CONTENT_PROTECTION_ERROR, built from the DRM session exception.
 */
package com.valsafen.android.internal.cache.media3

import androidx.media3.exoplayer.drm.DrmSession
import com.valsafen.android.api.cache.CachingTaskError
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.core.cache.SourceCacher

internal suspend fun notifyLicenseCreationFailed(
    listener: SourceCacher.EventsListener,
    exception: DrmSession.DrmSessionException,
    isLicenseRenewal: Boolean
) {
    val error = CachingTaskError(
        ErrorCode.CACHE_CONTENT_PROTECTION_ERROR,
        exception.message ?: "Error while creating offline license",
        exception
    )
    // An empty key id list goes with the error, and isLicenseRenewal is passed through unchanged.
    listener.onOfflineLicenseEvent(emptyList(), error, isLicenseRenewal)
}
