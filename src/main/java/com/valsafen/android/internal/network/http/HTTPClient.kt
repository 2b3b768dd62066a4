/*
 * Defines the contract for sending HTTP requests. request takes a method, URL, headers, an
 * optional body, classification enums, timeouts and interceptors, and returns a BaseHTTPRequest.
 * Provider returns a shared client for a Context.
 */
package com.valsafen.android.internal.network.http

import android.content.Context
import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import com.valsafen.android.internal.http.BaseHTTPRequest
import java.net.URL

internal interface HTTPClient {
    interface Provider {
        fun getSharedInstance(context: Context): HTTPClient
    }
    fun request(
        method: String,
        url: URL,
        headers: Map<String, String>,
        body: ByteArray? = null,
        type: RequestType = RequestType.UNKNOWN,
        subType: RequestSubType = RequestSubType.UNKNOWN,
        mediaType: RequestMediaType = RequestMediaType.UNKNOWN,
        responseType: ResponseType = ResponseType.UNKNOWN,
        connectTimeout: Int = 30 * 1000,
        readTimeout: Int = 30 * 1000,
        interceptors: List<HTTPInterceptor> = emptyList(),
    ): BaseHTTPRequest
}
