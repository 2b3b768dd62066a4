/*
 * Builds a NativeAesDecryptor and turns any exception from cipher setup, such as a bad key length
 * or a buffer without a backing array, into a failed Result after optional logging.
 */
package com.valsafen.android.core.player.drm

import android.util.Log
import com.valsafen.android.internal.commonutils.TagLogger
import com.valsafen.android.internal.util.Result
import java.nio.ByteBuffer

class NativeAesDecryptorFactory {

    companion object {

        @JvmStatic
        fun create(key: ByteBuffer, iv: ByteBuffer): Result<NativeAesDecryptor> {
            return try {
                Result.success(NativeAesDecryptor(key, iv))
            } catch (e: Exception) {
                if (TagLogger.isTagEnabled(TAG)) {
                    val message = e.message.toString()
                    Log.e(TAG, message, e)
                    TagLogger.dispatchLog(Log.ERROR, TAG, message)
                }
                Result.failure(Exception("Error during initialization of the AES128 decryptor.", e))
            }
        }

        private const val TAG = "NativeAesFactory"
    }
}
