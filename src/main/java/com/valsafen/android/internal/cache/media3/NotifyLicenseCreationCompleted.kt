/*
 * Makes the same onFinishOfflineLicenseCreation call as notifyLicenseCreationEnded and
 * notifyLicenseCreationFinished.
 */
package com.valsafen.android.internal.cache.media3

import com.valsafen.android.core.cache.SourceCacher

internal suspend fun notifyLicenseCreationCompleted(listener: SourceCacher.EventsListener) {
    listener.onFinishOfflineLicenseCreation()
}
