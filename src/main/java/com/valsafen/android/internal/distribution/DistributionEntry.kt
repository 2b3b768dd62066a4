/*
 * Fetches and caches one distribution's description from a discovery service, and refreshes it
 * after a failure or after an hour. Constructing the entry starts the first fetch at once through
 * update(). Later getResult() calls reuse that Deferred until the error flag or the age check asks
 * for a new one. fetchDistribution() picks the base URL and hands the HTTP work to fetchFromUrl(),
 * which parses either response shape into a Distribution. A completion handler on each Deferred
 * sets the shared error flag.
 */
package com.valsafen.android.internal.distribution

import android.net.Uri
import android.util.Log
import com.valsafen.android.api.theolive.THEOLiveConfig
import com.valsafen.android.internal.channel.Distribution
import com.valsafen.android.internal.channel.DistributionDeletedException
import com.valsafen.android.internal.channel.DistributionFetchException
import com.valsafen.android.internal.channel.Publication
import com.valsafen.android.internal.channel.mapToDistribution
import com.valsafen.android.internal.commonutils.TagLogger
import com.valsafen.android.internal.network.DefaultNetwork
import com.valsafen.android.internal.util.gson.ValsaFenSerializer
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class DistributionEntry(
    private val distributionId: String,
    private val network: DefaultNetwork,
    private val config: THEOLiveConfig,
    private val deviceType: String,
    private val headers: Map<String, String>,
    private val scope: CoroutineScope
) {
    /**
     * Age mark for the current fetch; update() resets it, so the 60-minute window counts from when
     * a fetch starts, not from when it finishes.
     */
    private var creationTime = TimeSource.Monotonic.markNow()
    /**
     * Written by the completion handler, which can run on the scope's thread, and read by
     * getResult() on the caller's thread.
     */
    @Volatile
    private var isError: Boolean = false
    private lateinit var result: Deferred<Distribution>

    init {
        update()
    }

    /**
     * A failed or cancelled fetch, or one started over 60 minutes ago, is replaced before it is
     * returned. Otherwise every caller shares the same Deferred.
     */
    fun getResult(): Deferred<Distribution> {
        if (isError || isExpired()) {
            update()
        }
        return result
    }

    fun isExpired(): Boolean {
        return creationTime.elapsedNow() > 60.minutes
    }

    fun fetchDistribution(): Deferred<Distribution> {
        return scope.async {
            var baseUrls : List<String>
            // A configured discovery URL replaces the built-in default rather than adding to it,
            // so the list always holds exactly one entry.
            if (!config.discoveryUrl.isNullOrEmpty()) {
                baseUrls = listOf(config.discoveryUrl!!)
            } else {
                baseUrls = listOf(DISCOVERY_URL)
            }

            for (baseUrl in baseUrls) {
                val queryParams = mapOf(
                    "deviceType" to deviceType,
                    "osName" to "android",
                    "sdkType" to "native"
                )

                // Only DistributionFetchException moves on to the next base URL. Any other
                // exception fails the Deferred straight away.
                try {
                    return@async fetchFromUrl(
                        id = distributionId,
                        baseUrl = baseUrl,
                        hs = headers,
                        query = queryParams
                    )
                } catch (e: DistributionFetchException) {
                    // try the next discovery url
                }
            }
            // Reached only when every base URL failed with DistributionFetchException.
            throw DistributionFetchException()
        }
    }

    /**
     * Appends the id as a path segment and the query pairs as parameters, then issues a GET. A
     * non-200 status or an IOException becomes DistributionFetchException, and a response marked
     * deleted becomes DistributionDeletedException.
     */
    suspend fun fetchFromUrl(id: String, baseUrl: String, hs: Map<String, String>, query: Map<String, String> = emptyMap()): Distribution {
        if (TagLogger.isTagEnabled(TAG)) {
            val logMessage = "fetchDistribution id $id"
            Log.d(TAG, logMessage)
            TagLogger.dispatchLog(Log.DEBUG, TAG, logMessage)
        }
        val uri = Uri.parse(baseUrl)
            .buildUpon()
            .appendPath(id)

        for ((key, value) in query) {
            uri.appendQueryParameter(key, value)
        }

        val url = URL(uri.build().toString())

        val headers = hs.toMutableMap()
        val request = network.createInterceptableRequest("GET", url, headers)
        // use closes the request on every path, including the thrown ones.
        return request.use {
            try {
                if (TagLogger.isTagEnabled(TAG)) {
                    val logMessage = "fetching from $url"
                    Log.d(TAG, logMessage)
                    TagLogger.dispatchLog(Log.DEBUG, TAG, logMessage)
                }

                val response = request.open()
                if (response.status != HttpURLConnection.HTTP_OK) {
                    throw DistributionFetchException()
                }

                val body = response.getBody().decodeToString()
                // The response shape is chosen from the URL path. A base whose path contains
                // "distributions" is parsed directly, and any other path is parsed as a
                // Publication and mapped.
                val data = if (request.url.path.contains("distributions")) {
                    ValsaFenSerializer.fromJson(body, Distribution::class.java)
                } else {
                    ValsaFenSerializer.fromJson(body, Publication::class.java).mapToDistribution()
                }.apply {
                    // Each endpoint gets the distribution-level target latency copied onto it.
                    endpoints.forEach {
                        it.targetLatency = this.targetLatency
                    }
                }
                if (data.deleted) {
                    throw DistributionDeletedException()
                }
                data
            } catch (e: IOException) {
                // I/O failures are reported as a failed fetch
                throw DistributionFetchException()
            }
        }
    }

    /**
     * Clears the error flag before starting the new fetch, so a failure of the new Deferred is the
     * only thing that can set it again.
     */
    fun update() {
        isError = false
        creationTime = TimeSource.Monotonic.markNow()
        result = fetchDistribution()
        // The cause is non-null on both failure and cancellation, so either one makes the next
        // getResult() fetch again.
        result.invokeOnCompletion { it?.let { isError = true } }
    }

    suspend fun await() = getResult().await()

    /**
     * Cancelling sets the error flag through the completion handler, so a later getResult() starts
     * a fresh fetch.
     */
    fun cancel() {
        getResult().cancel()
    }

    companion object {
        private const val TAG = "THEO_Live"
        private const val DISCOVERY_URL = "https://discovery.example/v2/publications/"
    }
}
