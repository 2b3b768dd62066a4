/*
 * Wraps an AES-CBC cipher with PKCS5 padding that decrypts one stream in a single pass. The key
 * and IV are fixed at construction, update feeds chunks and returns whatever clear data is ready,
 * and either doFinal ends the stream and strips the padding. Failures in doFinal are logged when
 * the tag is enabled and returned as a failed Result instead of being thrown, while the
 * constructor itself can throw.
 */
package com.valsafen.android.core.player.drm

import android.util.Log
import com.valsafen.android.internal.commonutils.TagLogger
import com.valsafen.android.internal.util.Result
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class NativeAesDecryptor(key: ByteBuffer, iv: ByteBuffer) {
    private val cipher: Cipher = Cipher
        .getInstance(/* transformation = */ "AES/CBC/PKCS5Padding")
        .apply {
            // Each buffer's backing array is read from arrayOffset for limit bytes, so both
            // buffers must be array-backed, and their position is ignored.
            val ivParameterSpec = IvParameterSpec(iv.array(), iv.arrayOffset(), iv.limit())
            val secretKeySpec = SecretKeySpec(key.array(), key.arrayOffset(), key.limit(), "AES")
            init(
                /* opmode = */ Cipher.DECRYPT_MODE,
                /* key = */ secretKeySpec,
                /* params = */ ivParameterSpec
            )
        }

    fun doFinal(): Result<ByteBuffer> {
        return try {
            val clearData = cipher.doFinal()
            Result.success(ByteBuffer.wrap(clearData))
        } catch (e: Exception) {
            if (TagLogger.isTagEnabled(TAG)) {
                val message = e.message.toString()
                Log.e(TAG, message, e)
                TagLogger.dispatchLog(Log.ERROR, TAG, message)
            }
            Result.failure(Exception("Error during AES128 decrypt.", e))
        }
    }

    fun update(data: ByteBuffer): ByteBuffer {
        // The output can be shorter than the input, because the cipher holds back the last block
        // until doFinal. With no output, such as for empty input, the cipher returns null.
        val clearPartialData = cipher.update(data.array(), data.arrayOffset(), data.limit())
        return ByteBuffer.wrap(clearPartialData ?: ByteArray(0))
    }

    /**
     * Decrypts the last chunk together with any block that update held back; a wrong key or
     * damaged data usually shows up here as a padding exception.
     */
    fun doFinal(data: ByteBuffer): Result<ByteBuffer> {
        return try {
            val clearData = cipher.doFinal(data.array(), data.arrayOffset(), data.limit())
            Result.success(ByteBuffer.wrap(clearData))
        } catch (e: Exception) {
            if (TagLogger.isTagEnabled(TAG)) {
                val message = e.message.toString()
                Log.e(TAG, message, e)
                TagLogger.dispatchLog(Log.ERROR, TAG, message)
            }
            Result.failure(Exception("Error during AES128 decrypt.", e))
        }
    }

    companion object {
        private const val TAG = "NativeAesDecryptor"
    }
}
