package com.valsafen.mediacodec.bridge

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaDrm
import android.os.Build
import android.util.Base64
import com.valsafen.android.internal.drm.DrmUuids
import java.util.LinkedHashSet
import java.util.UUID

/**
 * Offline DRM session storage
 *
 * This class is used to persist DRM configuration and license keys.
 *
 * @param context Android context
 */
class DrmOfflineSessionStorage private constructor(context: Context) {
    companion object {
        private var instance: DrmOfflineSessionStorage?= null

        @JvmStatic
        fun getInstance(): DrmOfflineSessionStorage? = instance


        /**
         * Create DRM storage singleton
         *
         * @param context the Android context
         */
        @JvmStatic
        fun createInstance(context: Context?) {
            // Later calls are ignored once an instance exists, and so is a null context.
            if (context != null && instance == null) {
                instance = DrmOfflineSessionStorage(context)
            }
        }
    }

    private val sharedPreferences: SharedPreferences

    init {
        sharedPreferences = context.getSharedPreferences("theo_drm_offline_storage", 0)
    }

    private fun encodeKey(key: UUID): String {
        return key.toString()
    }

    private fun encodeKeySetId(keySetId: ByteArray): String {
        return Base64.encodeToString(keySetId, Base64.NO_WRAP)
    }

    private fun decodeKey(key: String): UUID {
        return UUID.fromString(key)
    }

    private fun decodeKeySetId(keySetId: String): ByteArray {
        return Base64.decode(keySetId, Base64.NO_WRAP)
    }

    private fun getMediaDrm(): MediaDrm? {
        try {
            // Creating MediaDrm can throw if the scheme is unsupported. Returning null still lets
            // the preference entries be cleared, without removing any license.
            return MediaDrm(DrmUuids.drmUuid)
        } catch (e: Exception) {
            return null
        }
    }

    private fun removeSessionData(key: UUID, mediaDrm: MediaDrm?) {
        // Offline licenses can only be removed through MediaDrm from Android 10 (API 29), so on
        // older devices the stored license stays on the device.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return
        }

        if (mediaDrm != null) {
            val keySetId: ByteArray? = getOfflineKeySetId(key)
            if (keySetId != null) {
                try {
                    mediaDrm.removeOfflineLicense(keySetId)
                } catch (e: IllegalArgumentException) {
                    // Key ids saved together share one keyset id, whose license is then already
                    // removed.
                }
            }
        }
    }

    /**
     * Get the offline keyset id stored for a certain key id
     *
     * This returns the keyset id previously saved using #saveSessions
     *
     * @param key the key id
     * @return the Offline keyset id
     */
    fun getOfflineKeySetId(key: UUID): ByteArray? {
        // A missing entry falls back to the default and is reported as null.
        val str: String = sharedPreferences.getString(encodeKey(key), "")!!
        if (str.length == 0) {
            return null
        }
        return decodeKeySetId(str)
    }

    /**
     * Get all the DRM key ids stored for the given offline asset
     *
     * @param taskId the id of the offline task
     * @return the set of key ids stored for the task
     */
    fun getTaskDrmData(taskId: String): Set<UUID> {
        val encodedKeys: Set<String> =
            sharedPreferences.getStringSet(taskId, emptySet<String>())!!
        val keys: LinkedHashSet<UUID> = linkedSetOf()
        for (str in encodedKeys) {
            keys.add(decodeKey(str))
        }
        return keys
    }

    /**
     * Checks whether the given offline asset has DRM information
     *
     * @param taskId the id of the offline task
     * @return True if DRM information is available, otherwise false.
     */
    fun hasDrmInfo(taskId: String): Boolean {
        // Returns true even when an empty set was saved.
        return sharedPreferences.contains(taskId)
    }

    /**
     * Removes the DRM keys for the given offline asset.
     *
     * @param taskId the id of the offline task
     */
    fun removeTaskDrmData(taskId: String) {
        if (!this.hasDrmInfo(taskId)) {
            return;
        }

        val mediaDrm: MediaDrm? = getMediaDrm();
        val encodedKeys: Set<String> =
            sharedPreferences.getStringSet(taskId, hashSetOf<String>())!!
        val editor: SharedPreferences.Editor = sharedPreferences.edit()

        try {
            for (encodedKey in encodedKeys)  {
                // The keyset id is looked up here, before its entry is removed. The editor's
                // removals only take effect at apply(), so the lookup still sees the stored value.
                removeSessionData(decodeKey(encodedKey), mediaDrm);
                editor.remove(encodedKey);
            }
            editor.remove(taskId)
            editor.apply()
        } finally {
            // Only the instance created in this method is released, also when a removal throws.
            mediaDrm?.release()
        }
    }

    /**
     * Save a list of key-ids and the corresponding Keyset id
     *
     * @param keyIds a list of all the key-ids
     * @param keySetId The Keyset id linked to the key-ids
     * @param mediaDrm The MediaDrm instance (optional)
     */
    fun saveSessions(keyIds: List<UUID>, keySetId: ByteArray, mediaDrm: MediaDrm?) {
        val editor: SharedPreferences.Editor = sharedPreferences.edit()

        for (key in keyIds) {
            // Remove previous data if needed
            removeSessionData(key, mediaDrm)

            // Save current data
            editor.putString(encodeKey(key), encodeKeySetId(keySetId))
        }
        editor.apply()
    }

    /**
     * Save the DRM keys for an offline asset by id
     *
     * @param taskId the id of the task
     * @param keyIds The DRM key ids linked to this task
     */
    fun saveTaskDrmData(taskId: String, keyIds: List<UUID>) {
        val encodedKeys: LinkedHashSet<String> = linkedSetOf()
        for (drmKey in keyIds) {
            encodedKeys.add(encodeKey(drmKey))
        }

        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        // This replaces any earlier set for the task. Duplicate key ids collapse into one entry.
        editor.putStringSet(taskId, encodedKeys)
        editor.apply()
    }
}
