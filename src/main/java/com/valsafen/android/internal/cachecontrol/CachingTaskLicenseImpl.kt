/*
 * Forwards license renewal to its caching task: the no-argument renew passes null, and the other
 * passes the given DRM configuration.
 */
package com.valsafen.android.internal.cachecontrol

import com.valsafen.android.api.cache.CachingTaskLicense
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.internal.cache.CachingTaskImpl

internal class CachingTaskLicenseImpl(private val cachingTask: CachingTaskImpl) : CachingTaskLicense {
    override fun renew() {
        cachingTask.renew(null)
    }

    override fun renew(drmConfiguration: DRMConfiguration) {
        cachingTask.renew(drmConfiguration)
    }
}
