/*
 * Base for HTTP requests whose subclasses supply execute, abort and close, while open drives a
 * single send on the IO dispatcher. Open runs once. It snapshots the mutable request fields, shows
 * that snapshot to each interceptor and hands it back through finish. It then takes a response
 * stored by update, or else calls execute, and passes the result through each interceptor's
 * onResponse. Update is the way request fields and a ready response get replaced.
 */
package com.valsafen.android.internal.http

import com.valsafen.android.api.network.http.CompleteHTTPResponse
import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.HTTPRequest
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType

import com.valsafen.android.internal.commonutils.TagLogger

import java.io.IOException
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.flowOf

internal abstract class BaseHTTPRequest(
    override var method: String,
    override var url: URL,
    override var headers: Map<String, String>,
    override var body: ByteArray? = null,
    override val type: RequestType = RequestType.UNKNOWN,
    override val subType: RequestSubType = RequestSubType.UNKNOWN,
    override val mediaType: RequestMediaType = RequestMediaType.UNKNOWN,
    override val responseType: ResponseType = ResponseType.UNKNOWN,
    override var connectTimeout: Int = 30_000,
    override var readTimeout: Int = 30_000,
    private val interceptors: List<HTTPInterceptor> = listOf(),
) : HTTPRequest, AutoCloseable {
    /**
     * Open runs its work in this scope and suspends the caller until that work completes.
     */
    val ioScope = CoroutineScope(Dispatchers.IO)
    /**
     * Set only by update; when present, open returns it instead of calling execute.
     */
    private var response: HttpResponse? = null
    /**
     * Set before any other work in open, so even a failed open cannot be repeated.
     */
    private var opened = false

    @Throws(IOException::class)
    abstract suspend fun execute(): HttpResponse

    @Throws(IOException::class)
    abstract fun abort()

    abstract fun close(reason: String? = null)

    /**
     * Lets use blocks and other AutoCloseable callers close with a null reason.
     */
    override fun close() = close(null)

    /**
     * Copies the current field values into a RequestData for interceptors to edit; the interceptor
     * list is not part of it.
     */
    fun snapshot(): RequestData = RequestData(
        method = method,
        url = url,
        headers = headers,
        body = body,
        type = type,
        subType = subType,
        mediaType = mediaType,
        responseType = responseType,
        connectTimeout = connectTimeout,
        readTimeout = readTimeout,
    )

    fun update(method: String, url: URL, headers: Map<String, String>, body: ByteArray? = null, response: CompleteHTTPResponse? = null, connectTimeout: Int, readTimeout: Int) {
        this.method = method
        this.url = url
        this.headers = headers
        this.body = body
        this.connectTimeout = connectTimeout
        this.readTimeout = readTimeout
        // The completed body becomes a single-emission flow, so the stored response has the same
        // streamed body shape as one from execute.
        this.response = response?.let {
            HttpResponse(it.request, it.url, it.headers, it.status, it.statusText, StreamBody.FlowBody(flowOf(it.body)))
        }
    }

    // Interceptors may modify the request before it is sent and the response after it arrives.
    @Throws(IOException::class)
    suspend fun open(): HttpResponse = ioScope.async {
        if (opened) {
            throw IllegalStateException("Request is already opened")
        }
        opened = true
        if (interceptors.isNotEmpty()) {
            val requestData = snapshot()
            interceptors.forEach { it.onRequest(requestData) }
            requestData.finish(this@BaseHTTPRequest)
            TagLogger.logVerbose("THEO_HTTP", "Opening [$method] connection to [$url] - headers: $headers")
        }
        val resp = response ?: execute()
        if (interceptors.isEmpty()) {
            return@async resp
        }
        try {
            val interceptableResponse = resp.toInterceptable()
            interceptors.forEach { it.onResponse(interceptableResponse) }
            interceptableResponse.finish()
        } catch (e: Exception) {
            // A failure in any onResponse call or in finish aborts the request before the
            // exception is rethrown.
            abort()
            throw e
        }
    }.await()
}
