/*
 * A third helper making the bare onFinishOfflineLicenseCreation call, like
 * notifyLicenseCreationCompleted and notifyLicenseCreationEnded.
 */
package com.valsafen.android.internal.cache.media3

import com.valsafen.android.core.cache.SourceCacher

internal suspend fun notifyLicenseCreationFinished(listener: SourceCacher.EventsListener) {
    listener.onFinishOfflineLicenseCreation()
}
