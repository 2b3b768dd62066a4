package com.valsafen.android.core.player.drm

import android.media.MediaDrm
import android.os.Build
import android.util.Log
import com.valsafen.android.internal.commonutils.TagLogger
import java.util.UUID

class DrmSupportChecker {

    private val supportedUuids  = HashMap<UUID, Boolean>()

    fun supportsEncryptionScheme(encryptionScheme: String?): Boolean {
        return when (encryptionScheme) {
            "cenc" -> true
            "cbcs" -> Build.VERSION.SDK_INT >= 25
            else -> false
        }
    }

    fun supportsKeySystem(rawUuid: String, mimeType: String): Boolean {
        // A malformed UUID string makes fromString throw IllegalArgumentException.
        val uuid = UUID.fromString(rawUuid)
        if (playReadyUuid == uuid) {
            // PlayReady is never reported as supported
            return false
        }
        // Cached per UUID only, so the first mime type queried for a UUID decides the answer for
        // every later mime type.
        return supportedUuids[uuid] ?: MediaDrm.isCryptoSchemeSupported(uuid, mimeType).also {
            if (TagLogger.isTagEnabled(TAG)) {
                val message = "uuid: $uuid mime: $mimeType support: $it"
                Log.i(TAG, message)
                TagLogger.dispatchLog(Log.INFO, TAG, message)
            }
            supportedUuids[uuid] = it
        }
    }

    companion object {
        private const val TAG = "DrmSupportChecker"
    }
}
