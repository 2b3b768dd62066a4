/*
 * Outcome of a license callback: either a request to perform or license bytes already obtained.
 */
package com.valsafen.android.internal.drm3

import com.valsafen.android.api.contentprotection.Request

internal sealed class LicenseResult {
    class RequestResult(val request: Request) : LicenseResult()
    class ResponseResult(val response: ByteArray) : LicenseResult()
}
