/*
 * Supplies one lazily created DefaultHttpClient through its companion object, which serves as the
 * HTTPClient.Provider. The request method does no network work itself; it only packs its arguments
 * into a new HttpUrlRequest.
 */
package com.valsafen.android.internal.http2

import android.content.Context
import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import com.valsafen.android.internal.network.http.ConfigurableHTTPClient
import com.valsafen.android.internal.network.http.HTTPClient
import java.net.URL

internal class DefaultHttpClient : ConfigurableHTTPClient {
    companion object : HTTPClient.Provider {
        /**
         * By default, lazy initialization is synchronized, so callers racing on first access all
         * get the same instance.
         */
        val instance: DefaultHttpClient by lazy { DefaultHttpClient() }
        /**
         * The context is ignored, so every caller gets the same shared client.
         */
        override fun getSharedInstance(context: Context): HTTPClient {
            return instance
        }
    }

    /**
     * The setter discards every assigned value, so options always returns the default Options
     * created here.
     */
    override var options: ConfigurableHTTPClient.Options = ConfigurableHTTPClient.Options()
        set(value) {
            // Do nothing
        }

    override fun request(
        method: String,
        url: URL,
        headers: Map<String, String>,
        body: ByteArray?,
        type: RequestType,
        subType: RequestSubType,
        mediaType: RequestMediaType,
        responseType: ResponseType,
        connectTimeout: Int,
        readTimeout: Int,
        interceptors: List<HTTPInterceptor>
    ): HttpUrlRequest {
        // Arguments are passed in the declared parameter order, so changing either signature means
        // matching this call.
        return HttpUrlRequest(method, url, headers, body, type, subType, mediaType, responseType, connectTimeout, readTimeout, interceptors)
    }

}
