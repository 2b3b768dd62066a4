/*
 * Implements the public Network interface on top of a ConfigurableHTTPClient. Setting
 * configuration, including the one passed at construction, rewrites the client's options, so the
 * useHttpEngine choice follows the current configuration. Interceptors are kept in a copy-on-write
 * list. Each request receives its own snapshot of that list, so adding or removing interceptors
 * later does not change requests already made.
 */
package com.valsafen.android.internal.network

import com.valsafen.android.api.network.Network
import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import com.valsafen.android.api.player.NetworkConfiguration
import com.valsafen.android.internal.http2.DefaultHttpClient
import com.valsafen.android.internal.network.http.ConfigurableHTTPClient
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

internal class DefaultNetwork(
    configuration: NetworkConfiguration? = null,
    private val client: ConfigurableHTTPClient = DefaultHttpClient.instance,
) : Network {

    private val interceptors = CopyOnWriteArrayList<HTTPInterceptor>()

    var configuration: NetworkConfiguration? = null
        set(value) {
            field = value
            // A null configuration, or one without useHttpEngine set, maps to useHttpEngine =
            // false.
            client.options = ConfigurableHTTPClient.Options(useHttpEngine = value?.useHttpEngine ?: false)
        }

    init {
        // Goes through the setter so the client options follow the initial configuration.
        this.configuration = configuration
    }

    override fun addHTTPInterceptor(interceptor: HTTPInterceptor) {
        interceptors.add(interceptor)
    }

    override fun removeHTTPInterceptor(interceptor: HTTPInterceptor) {
        interceptors.remove(interceptor)
    }

    /**
     * Both timeouts default to 30000 unless given. The interceptor list is copied for each call,
     * so the request keeps the set that was registered when it was created.
     */
    fun createInterceptableRequest(
        method: String,
        url: URL,
        headers: Map<String, String>,
        outputBytes: ByteArray? = null,
        type: RequestType = RequestType.UNKNOWN,
        subType: RequestSubType = RequestSubType.UNKNOWN,
        mediaType: RequestMediaType = RequestMediaType.UNKNOWN,
        responseType: ResponseType = ResponseType.UNKNOWN,
        connectTimeout: Int = 30000,
        readTimeout: Int = 30000,
    ) = client.request(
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
        CopyOnWriteArrayList(interceptors),
    )
}
