/*
 * Answers whether this device can play a DRM encryption scheme or key system. Scheme support
 * depends only on the API level, while key-system support asks MediaDrm once per UUID and MIME
 * type pair and keeps the answer in the map for later calls.
 */
package com.valsafen.android.core.player.drm

import android.media.MediaDrm
import android.os.Build
import android.util.Log
import com.valsafen.android.internal.commonutils.TagLogger
import java.util.UUID

class DrmSupportChecker {

    private val supportedUuids  = HashMap<Pair<UUID, String>, Boolean>()

    fun supportsEncryptionScheme(encryptionScheme: String?): Boolean {
        return when (encryptionScheme) {
            "cenc" -> true
            "cbcs" -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
            else -> false
        }
    }

    fun supportsKeySystem(rawUuid: String, mimeType: String): Boolean {
        val uuid = UUID.fromString(rawUuid)
        if (playReadyUuid == uuid) {
            // PlayReady is never reported as supported
            return false
        }
        // Cached per UUID and mime type.
        return supportedUuids[uuid to mimeType] ?: MediaDrm.isCryptoSchemeSupported(uuid, mimeType).also {
            if (TagLogger.isTagEnabled(TAG)) {
                val message = "uuid: $uuid mime: $mimeType support: $it"
                Log.i(TAG, message)
                TagLogger.dispatchLog(Log.INFO, TAG, message)
            }
            supportedUuids[uuid to mimeType] = it
        }
    }

    companion object {
        private const val TAG = "DrmSupportChecker"
    }
}
