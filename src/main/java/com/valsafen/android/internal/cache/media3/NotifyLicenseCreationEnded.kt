/*
 * Calls onFinishOfflineLicenseCreation with no arguments, exactly as
 * notifyLicenseCreationCompleted and notifyLicenseCreationFinished do.
 */
package com.valsafen.android.internal.cache.media3

import com.valsafen.android.core.cache.SourceCacher

internal suspend fun notifyLicenseCreationEnded(listener: SourceCacher.EventsListener) {
    listener.onFinishOfflineLicenseCreation()
}
