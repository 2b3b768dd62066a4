/*
 * Acts as an HTTP client that forwards every request to one shared client chosen from its options.
 * resolveProvider picks HttpEngineProvider, CronetHttpClient or DefaultHttpClient, and the chosen
 * provider's shared instance, fetched with the stored context, becomes the delegate. The delegate
 * is picked once when the object is constructed and again only when options is set to a value that
 * differs from the current one. Requests take the delegate current at call time.
 */
package com.valsafen.android.internal.network

import android.content.Context
import android.os.Build
import android.os.ext.SdkExtensions
import android.util.Log
import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import com.valsafen.android.internal.commonutils.TagLogger
import com.valsafen.android.internal.cronet.CronetHttpClient
import com.valsafen.android.internal.httpengine.HttpEngineProvider
import com.valsafen.android.internal.http.BaseHTTPRequest
import com.valsafen.android.internal.http2.DefaultHttpClient
import com.valsafen.android.internal.network.http.ConfigurableHTTPClient
import com.valsafen.android.internal.network.http.HTTPClient
import java.net.URL

internal class SwitchingHttpClient @JvmOverloads constructor(
    private val context: Context,
    options: ConfigurableHTTPClient.Options = ConfigurableHTTPClient.Options(),
) : ConfigurableHTTPClient {
    /**
     * The initializer writes the backing field directly without running the setter, which is why
     * client resolves its own instance below.
     */
    override var options: ConfigurableHTTPClient.Options = options
        set(value) {
            // Setting an equal value keeps the current client instead of fetching the shared
            // instance again.
            if (field == value)
                return

            field = value

            this.client = resolveProvider(value).getSharedInstance(context)
        }

    private var client: HTTPClient = resolveProvider(options).getSharedInstance(context)

    override fun request(
        method: String,
        url: URL,
        headers: Map<String, String>,
        outputBytes: ByteArray?,
        type: RequestType,
        subType: RequestSubType,
        mediaType: RequestMediaType,
        responseType: ResponseType,
        connectTimeout: Int,
        readTimeout: Int,
        interceptors: List<HTTPInterceptor>,
    ): BaseHTTPRequest {
        return client.request(
            method,
            url,
            headers,
            outputBytes,
            type,
            subType,
            mediaType,
            responseType,
            connectTimeout,
            readTimeout,
            interceptors
        )
    }

    fun resolveProvider(options: ConfigurableHTTPClient.Options): HTTPClient.Provider {
        // SDK_INT is checked before SdkExtensions.getExtensionVersion because that class exists
        // only from Android R onward; the && stops before the call on older devices. HttpEngine is
        // used only when it is requested and the S extension level is at least 7.
        val provider: HTTPClient.Provider = if (options.useHttpEngine && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S) >= 7) {
            if (TagLogger.isTagEnabled("THEO_HTTP")) {
                Log.v("THEO_HTTP", "Using HttpEngine")
                TagLogger.dispatchLog(Log.VERBOSE, "THEO_HTTP", "Using HttpEngine")
            }
            HttpEngineProvider
        } else {
            // DefaultHttpClient is the default; it is replaced only when HttpEngine was requested
            // but is not supported and Cronet is available. For example, useHttpEngine = true on a
            // device with extension level 6 and Cronet present gives CronetHttpClient.
            var result: HTTPClient.Provider = DefaultHttpClient;
            if (options.useHttpEngine && CronetHttpClient.isAvailable(context)) {
                if (TagLogger.isTagEnabled("THEO_HTTP")) {
                    Log.v("THEO_HTTP", "Using CronetEngine")
                    TagLogger.dispatchLog(Log.VERBOSE, "THEO_HTTP", "Using CronetEngine")
                }
                result = CronetHttpClient;
            }
            // This check only decides whether to log; the chosen provider is not changed.
            if (result == DefaultHttpClient) {
                if (TagLogger.isTagEnabled("THEO_HTTP")) {
                    Log.v("THEO_HTTP", "Using URLConnection")
                    TagLogger.dispatchLog(Log.VERBOSE, "THEO_HTTP", "Using URLConnection")
                }
            }
            result
        }
        return provider;
    }
}
