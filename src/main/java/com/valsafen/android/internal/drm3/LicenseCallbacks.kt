/*
 * Bridges callback-based license APIs into suspending calls and maps between DRM identifiers. The
 * identifiers are media3 scheme UUIDs, KeySystemId, RequestSubType, RequestMethod and HTTP method
 * codes. It also wraps failures as MediaDrmCallbackException for the media3 DRM callback path.
 * Each await function suspends until its handler invokes exactly one method on the supplied
 * callback object.
 */
package com.valsafen.android.internal.drm3

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.drm.MediaDrmCallbackException
import com.google.common.collect.ImmutableMap
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.LicenseRequestCallback
import com.valsafen.android.api.contentprotection.LicenseResponseCallback
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.contentprotection.RequestMethod
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.KeySystemConfiguration
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Resumes with the license bytes or throws the reported exception. The handler must call only one
 * callback method, and only once, because resuming the same continuation twice throws
 * IllegalStateException.
 */
internal suspend fun awaitLicenseResponse(
    callbackHandler: (LicenseResponseCallback) -> Unit
): ByteArray = suspendCoroutine { c ->
    callbackHandler(object : LicenseResponseCallback {
        override fun respond(license: ByteArray) {
            c.resume(license)
        }

        override fun error(exception: Throwable) {
            c.resumeWithException(exception)
        }
    })
}

/**
 * Key systems without a license sub-type map to UNKNOWN rather than failing.
 */
internal fun KeySystemId.toRequestSubType(): RequestSubType {
    return when (this) {
        KeySystemId.WIDEVINE -> RequestSubType.WIDEVINE_LICENSE
        KeySystemId.PLAYREADY -> RequestSubType.PLAYREADY_LICENSE
        KeySystemId.CLEAR_KEY -> RequestSubType.CLEARKEY_LICENSE
        else -> RequestSubType.UNKNOWN
    }
}

internal fun UUID.toKeySystemId(): KeySystemId? {
    return when {
        this == C.WIDEVINE_UUID -> KeySystemId.WIDEVINE
        this == C.PLAYREADY_UUID -> KeySystemId.PLAYREADY
        this == C.CLEARKEY_UUID -> KeySystemId.CLEAR_KEY
        // The common PSSH scheme is treated as ClearKey, so both UUIDs resolve to CLEAR_KEY.
        this == C.COMMON_PSSH_UUID -> KeySystemId.CLEAR_KEY
        else -> null
    }
}

/**
 * No real HTTP exchange backs this exception. It carries an empty URI, empty response headers and
 * zero bytes loaded, with this throwable as the cause.
 */
internal fun Throwable.toDrmCallbackException(): MediaDrmCallbackException {
    return MediaDrmCallbackException(
        DataSpec.Builder().setUri(Uri.EMPTY).build(),
        Uri.EMPTY,
        ImmutableMap.of(),
        0,
        this
    )
}

/**
 * Unlike awaitLicenseResponse, the callback may either hand back a Request for the caller to send
 * or give the license directly. Each outcome is wrapped in the matching LicenseResult variant. The
 * one-call-only rule still applies.
 */
internal suspend fun awaitLicenseRequest(callbackHandler: (callback: LicenseRequestCallback) -> Unit): LicenseResult =
    suspendCoroutine { c ->
        callbackHandler(object : LicenseRequestCallback {
            override fun request(request: Request) {
                c.resume(LicenseResult.RequestResult(request))
            }

            override fun respond(license: ByteArray) {
                c.resume(LicenseResult.ResponseResult(license))
            }

            override fun error(exception: Throwable) {
                c.resumeWithException(exception)
            }
        })
    }

internal fun DRMConfiguration.getKeySystemConfiguration(keySystemId: KeySystemId): KeySystemConfiguration? {
    return when (keySystemId) {
        KeySystemId.WIDEVINE -> widevine
        KeySystemId.PLAYREADY -> playready
        KeySystemId.CLEAR_KEY -> clearkey
        else -> null
    }
}

/**
 * Only Widevine has a certificate sub-type here. Every other key system yields UNKNOWN.
 */
internal fun KeySystemId.toCertificateRequestSubType(): RequestSubType {
    return when (this) {
        KeySystemId.WIDEVINE -> RequestSubType.WIDEVINE_CERTIFICATE
        else -> RequestSubType.UNKNOWN
    }
}

/**
 * Any method not listed falls back to POST.
 */
internal fun RequestMethod.toHttpMethodCode(): Int {
    return when (this) {
        RequestMethod.GET -> DataSpec.HTTP_METHOD_GET
        RequestMethod.HEAD -> DataSpec.HTTP_METHOD_HEAD
        RequestMethod.POST -> DataSpec.HTTP_METHOD_POST
        else -> DataSpec.HTTP_METHOD_POST
    }
}
