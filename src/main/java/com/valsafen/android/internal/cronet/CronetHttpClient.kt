/*
 * Supplies HTTP requests whose connections come from a Cronet engine built with QUIC enabled. The
 * companion hands out one shared client, created lazily from the application context, and can
 * check beforehand whether a usable Cronet provider is installed. Each call to request packs its
 * arguments into a CronetRequest, which passes them all to HttpUrlRequest and overrides only
 * openConnection, so opening the connection is the one step that goes through Cronet.
 */
package com.valsafen.android.internal.cronet

import android.content.Context
import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import com.valsafen.android.internal.http2.HttpUrlRequest
import com.valsafen.android.internal.network.http.HTTPClient
import org.chromium.net.CronetEngine
import org.chromium.net.CronetProvider
import java.net.HttpURLConnection
import java.net.URL

class CronetHttpClient private constructor(context: Context) : HTTPClient {

    /**
     * Built once per client in init; every CronetRequest from this client uses it, because
     * CronetRequest is an inner class that reaches the outer instance.
     */
    private val cronetEngine: CronetEngine

    init {
        cronetEngine = CronetEngine.Builder(context)
            .enableQuic(true)
            .build()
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
        connectionTimeout: Int,
        readTimeout: Int,
        httpInterceptors: List<HTTPInterceptor>
    ): CronetRequest {
        return CronetRequest(
            method,
            url,
            headers,
            body,
            type,
            subType,
            mediaType,
            responseType,
            connectionTimeout,
            readTimeout,
            httpInterceptors
        )
    }

    inner class CronetRequest(
        method: String,
        url: URL,
        headers: Map<String, String>,
        body: ByteArray?,
        type: RequestType,
        subType: RequestSubType,
        mediaType: RequestMediaType,
        responseType: ResponseType,
        connectionTimeout: Int,
        readTimeout: Int,
        httpInterceptors: List<HTTPInterceptor>
    ) : HttpUrlRequest(
        method,
        url,
        headers,
        body,
        type,
        subType,
        mediaType,
        responseType,
        connectionTimeout,
        readTimeout,
        httpInterceptors
    ) {
        override fun openConnection(url: URL): HttpURLConnection {
            // The engine returns a URLConnection; the cast narrows it to the HttpURLConnection
            // type this override must return.
            return cronetEngine.openConnection(url) as HttpURLConnection
        }

    }

    companion object : HTTPClient.Provider {
        /**
         * Set on the first getSharedInstance call; later calls return it and ignore their context
         * argument.
         */
        private var instance: CronetHttpClient? = null

        override fun getSharedInstance(context: Context): HTTPClient {
            return instance ?: CronetHttpClient(context.applicationContext).also {
                instance = it
            }
        }

        fun isAvailable(context: Context): Boolean {
            try {
                // Returns false when the Cronet classes are not on the classpath, before any
                // provider lookup is tried.
                Class.forName("org.chromium.net.CronetProvider")
            } catch (e: ClassNotFoundException) {
                return false
            }
            // Only a provider that is both enabled and not the fallback counts, so a device with
            // just the fallback provider yields false.
            return CronetProvider.getAllProviders(context).any {
                it.name != CronetProvider.PROVIDER_NAME_FALLBACK && it.isEnabled
            }
        }
    }
}
