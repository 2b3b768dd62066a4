/*
 * Calls onStartOfflineLicenseCreation, the start counterpart to the helpers calling
 * onFinishOfflineLicenseCreation.
 */
package com.valsafen.android.internal.cache.media3

import com.valsafen.android.core.cache.SourceCacher

internal suspend fun notifyStartOfflineLicenseCreation(listener: SourceCacher.EventsListener) {
    listener.onStartOfflineLicenseCreation()
}
