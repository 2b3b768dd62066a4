/*
 * Forwards key ids and the renewal flag to onOfflineLicenseEvent with a null error, unlike
 * notifyLicenseCreationFailed.
 */
package com.valsafen.android.internal.cache.media3

import com.valsafen.android.core.cache.SourceCacher

internal suspend fun notifyOfflineLicenseEvent(
    listener: SourceCacher.EventsListener,
    keyIds: List<ByteArray>,
    isLicenseRenewal: Boolean
) {
    listener.onOfflineLicenseEvent(keyIds, null, isLicenseRenewal)
}
