/*
 * Runs one HTTP(S) exchange over HttpURLConnection for coroutine callers. execute configures a
 * connection from openConnection and connects it, then executeRequest writes any POST or PUT body,
 * re-runs execute for up to two 3xx hops, stores response cookies and wraps the status, flattened
 * headers and body in an HttpResponse. abort, close and the body stream all act on shared state:
 * the stored connection, the redirect count and the body-reading job. The connection stays open
 * until that stream closes or abort runs.
 */
package com.valsafen.android.internal.http2

import android.util.Log

import com.valsafen.android.api.network.http.HTTPInterceptor
import com.valsafen.android.api.network.http.HTTPRequest
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import com.valsafen.android.internal.commonutils.TagLogger
import com.valsafen.android.internal.http.BaseHTTPRequest
import com.valsafen.android.internal.http.HttpResponse
import com.valsafen.android.internal.http.SslSocketFactoryProvider
import com.valsafen.android.internal.http.StreamBody
import com.valsafen.android.internal.http.getCookieHeader
import com.valsafen.android.internal.http.storeCookiesFromHeaders

import java.io.BufferedInputStream
import java.io.InputStream
import java.net.CookieHandler
import java.net.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runInterruptible

internal open class HttpUrlRequest(
    method: String,
    url: URL,
    headers: Map<String, String>,
    body: ByteArray? = null,
    type: RequestType = RequestType.UNKNOWN,
    subType: RequestSubType = RequestSubType.UNKNOWN,
    mediaType: RequestMediaType = RequestMediaType.UNKNOWN,
    responseType: ResponseType = ResponseType.UNKNOWN,
    connectTimeout: Int = 30000,
    readTimeout: Int = 30000,
    interceptors: List<HTTPInterceptor> = emptyList(),
) : BaseHTTPRequest(
    method,
    url,
    headers,
    body,
    type,
    subType,
    mediaType,
    responseType,
    connectTimeout,
    readTimeout,
    interceptors
), HTTPRequest, AutoCloseable {
    /**
     * Set only when a response body is created, and close cancels it to stop body reading; while
     * it is null, close does nothing.
     */
    private var runningRequestJob: Job? = null

    /**
     * Holds the latest connection opened by execute, replaced on each redirect; abort and the body
     * stream disconnect whatever it holds at that moment.
     */
    private var connection: HttpURLConnection? = null

    /**
     * Never reset, so the limit covers every execute call made on this instance.
     */
    private var numberOfRedirections: Int = 0

    /**
     * Uses the process-wide default handler if one is installed, else a CookieManager private to
     * this instance, whose cookies then carry only across its own redirects.
     */
    private val cookieHandler: CookieHandler by lazy { CookieHandler.getDefault() ?: CookieManager() }


    override suspend fun execute(): HttpResponse {
        try {
            // Only opening and connecting run inside runInterruptible, so cancellation can
            // interrupt a blocked connect; the body write and response read run afterwards in the
            // calling coroutine.
            return runInterruptible {
                openConnection(this@HttpUrlRequest.url).apply {
                    requestMethod = this@HttpUrlRequest.method
                    useCaches = true
                    connectTimeout = this@HttpUrlRequest.connectTimeout
                    readTimeout = this@HttpUrlRequest.readTimeout
                    instanceFollowRedirects = true
                    // A body is only written for POST and PUT, which needs output enabled before
                    // connect.
                    doOutput = this@HttpUrlRequest.method == "POST" || this@HttpUrlRequest.method == "PUT"
                    this@HttpUrlRequest.headers.forEach {
                        addRequestProperty(it.key, it.value)
                    }
                    // Stored cookies are added only when the caller gave no Cookie header, so an
                    // explicit one is never merged with stored ones.
                    if (!this@HttpUrlRequest.headers.containsKey("Cookie")) {
                        cookieHandler.getCookieHeader(
                            this@HttpUrlRequest.url.toURI(), requestProperties
                        )?.apply { addRequestProperty("Cookie", this) }
                    }
                    this@HttpUrlRequest.connection = this
                    connect()
                }
            }.executeRequest()
        } catch (e: Exception) {
            // Any failure, including one from a redirected call, disconnects the current
            // connection before the exception propagates.
            abort()
            throw e
        }
    }

    override fun abort() {
        connection?.disconnect()
    }

    override fun close(reason: String?) {
        runningRequestJob?.cancel("request closed with cause: $reason")
    }

    fun currentCookieHandler(): CookieHandler = cookieHandler

    /**
     * Every connection, including those for redirects, is created here, so an override changes all
     * of them.
     */
    open fun openConnection(url: URL): HttpURLConnection {
        return url.openConnection().toHttpConnection()
    }

    private fun URLConnection.toHttpConnection(): HttpURLConnection {
        val connection = this
        if (connection is HttpsURLConnection) {
            // The shared SSL socket factory is applied only when the provider returns one;
            // otherwise the connection keeps its default.
            SslSocketFactoryProvider.getSharedInstance(null)?.apply {
                connection.sslSocketFactory = socketFactory
            }
            connection.setHostnameVerifier(hostNameVerifier)
            return connection
        }
        if (connection is HttpURLConnection) {
            return connection
        }
        throw IllegalArgumentException("Unsupported protocol [${this@HttpUrlRequest.url.protocol}], Only Http(s) is supported.")
    }

    private suspend fun HttpURLConnection.executeRequest(): HttpResponse  {
        if (this@HttpUrlRequest.method == "POST" || this@HttpUrlRequest.method == "PUT") {
            this@HttpUrlRequest.body?.let { outputStream.write(it) }
        }
        handleRedirectionIfNeeded(headerFields)?.let { return it }
        // Inside this extension, url is the connection's own URL rather than the request property,
        // so cookies are filed under the address that answered.
        cookieHandler.storeCookiesFromHeaders(url.toURI(), headerFields)
        // For error statuses the body is read from errorStream, since inputStream throws there;
        // otherwise inputStream is used.
        return HttpResponse(
            this@HttpUrlRequest,
            url,
            headerFields.toSingleValueHeaders(),
            responseCode,
            responseMessage,
            createResponseBody(errorStream ?: inputStream)
        )
    }

    private suspend fun handleRedirectionIfNeeded(headers: Map<String, List<String>>): HttpResponse? {
        val connection = connection ?: return null
        val responseCode = connection.responseCode
        // At most two redirections are followed by re-executing the request.
        if (responseCode in 300..399 && numberOfRedirections < MAX_NUMBER_OF_REDIRECTIONS) {
            val redirectionLinks = headers["Location"]
            // Only the first Location value is used; a 3xx without one falls through and is
            // returned as an ordinary response.
            val redirectionLink = redirectionLinks?.firstOrNull()
            if (redirectionLink != null) {
                if (TagLogger.isTagEnabled("THEO_HTTP")) {
                    val message = "Received status code [$responseCode], with redirection URL to [${redirectionLink}]"
                    Log.v("THEO_HTTP", message)
                    TagLogger.dispatchLog(Log.VERBOSE, "THEO_HTTP", message)
                }
                // The new URL is resolved against the current one, so a path-only Location keeps
                // the current scheme and host.
                numberOfRedirections++
                url = URL(url, redirectionLink)
                // Opens a new connection and replaces the stored one, which is disconnected first;
                // the counter spans the whole chain.
                connection.disconnect()
                // With the limit of 2, a chain of 302, 302, 302 follows two hops and hands the
                // third 302 back as the response.
                return execute()
            }
        }
        return null
    }

    private fun createResponseBody(stream: InputStream): StreamBody {
        // The fresh Job replaces the scope's Job in the combined context, so close cancels this
        // body's reading without cancelling requestScope itself.
        val job = Job()
        runningRequestJob = job
        val readingScope = CoroutineScope(requestScope.coroutineContext + job)
        return StreamBody.Stream(ConnectionInputStream(stream), readingScope)
    }

    // Disconnects the underlying connection once the body stream is closed.
    private inner class ConnectionInputStream(stream: InputStream) :
        BufferedInputStream(stream, 1024 * 64) {
        override fun close() {
            connection?.disconnect()
            super.close()
        }
    }
}
