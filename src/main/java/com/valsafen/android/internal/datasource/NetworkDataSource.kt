/*
 * Serves the player's HTTP loads, such as manifests, segments and DRM payloads, through a
 * DefaultNetwork request while meeting the media3 HttpDataSource contract. open merges headers and
 * adds a Range header, labels the request from the spec's DataSpecMetadata, and sends it blocking
 * on the IO dispatcher. It then builds a body stream, copied to byte-received listeners when any
 * exist and unzipped when gzip-encoded. read pulls from that stream up to the computed length, and
 * close releases the stream and the request. Each open, read and close reuses the instance's
 * fields, so calls must run in that order on one source.
 */
package com.valsafen.android.internal.datasource

import android.annotation.SuppressLint
import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.HttpUtil
import androidx.media3.datasource.TransferListener
import com.valsafen.android.api.network.http.RequestMediaType
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.network.http.ResponseType
import com.valsafen.android.internal.commonutils.TagLogger
import com.valsafen.android.internal.commonutils.toInputStream
import com.valsafen.android.internal.http.BaseHTTPRequest
import com.valsafen.android.internal.network.DefaultNetwork
import com.valsafen.android.internal.upstream.BytesReceivedListener
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.URL
import java.util.ArrayList
import java.util.HashMap
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking

/**
 * Serves both as the switch that enables verbose logging of CMCD headers and query parameters and
 * as the log tag.
 */
private const val THEO_CMCD = "THEO_CMCD"

class NetworkDataSource(
    private val network: DefaultNetwork, private val defaultRequestProperties: HttpDataSource.RequestProperties
) : HttpDataSource {

    /**
     * Each source it creates shares the same network but gets the default request properties that
     * BaseFactory hands over.
     */
    class Factory(private val network: DefaultNetwork) : HttpDataSource.BaseFactory() {

        override fun createDataSourceInternal(
            defaultRequestProperties: HttpDataSource.RequestProperties,
        ): NetworkDataSource {
            return NetworkDataSource(network, defaultRequestProperties)
        }
    }

    /**
     * Properties set on this instance override the factory defaults in open, and the spec's own
     * headers override them in turn.
     */
    private val requestProperties = HttpDataSource.RequestProperties()

    private var dataSpec: DataSpec? = null
    private var httpRequest: BaseHTTPRequest? = null
    private var inputStream: InputStream? = null
    private var responseUri: Uri? = null
    /**
     * Stays 0 until the first response arrives.
     */
    private var responseCode = 0
    private var responseHeaders: Map<String, List<String>> = mutableMapOf()
    /**
     * Ensures onTransferEnd is sent only after onTransferStart, and only once for each open.
     */
    private var opened = false
    /**
     * Either a byte budget for read or C.LENGTH_UNSET, which means read until the stream ends.
     */
    private var bytesToRead: Long = 0
    /**
     * Counts only bytes returned by read. Bytes discarded by skipBytes are not counted here.
     */
    private var bytesRead: Long = 0
    private val listeners = ArrayList<TransferListener>()
    private val bytesReceivedListeners = ArrayList<BytesReceivedListener>()

    override fun addTransferListener(transferListener: TransferListener) {
        listeners.add(transferListener)
        // Opted-in listeners also stay in listeners, so they get both the raw chunks and the usual
        // transfer callbacks.
        if (transferListener is BytesReceivedListener && transferListener.supportsBytesReceived()) {
            bytesReceivedListeners.add(transferListener)
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        bytesRead = 0
        bytesToRead = 0
        listeners.forEach { it.onTransferInitializing(this, dataSpec, true) }

        // Set the request headers.
        val headers : MutableMap<String, String> = HashMap()
        // The maps are applied in rising priority: spec headers overwrite instance properties,
        // which overwrite the defaults.
        headers.putAll(defaultRequestProperties.snapshot)
        headers.putAll(requestProperties.snapshot)
        headers.putAll(dataSpec.httpRequestHeaders)
        val rangeHeader = HttpRange.rangeHeader(dataSpec.position, dataSpec.length)
        // No Range header is sent when rangeHeader returns null.
        if (rangeHeader != null) {
            headers["Range"] = rangeHeader
        }

        // Request with extracted data.
        val dataSpecMetadata = dataSpec.customData as? DataSpecMetadata
        // Without DataSpecMetadata, the type, subtype and media type all fall back to UNKNOWN.
        // Initialization segments are typed as SEGMENT and marked only through the
        // INITIALIZATION_SEGMENT subtype.
        val httpRequest = network.createInterceptableRequest(
            method = dataSpec.httpMethodString,
            url = URL(dataSpec.uri.toString()),
            headers = headers,
            body = dataSpec.httpBody,
            requestType = when (dataSpecMetadata?.dataType) {
                C.DATA_TYPE_MEDIA_INITIALIZATION -> RequestType.SEGMENT
                C.DATA_TYPE_MEDIA -> RequestType.SEGMENT
                C.DATA_TYPE_MANIFEST -> RequestType.MANIFEST
                C.DATA_TYPE_DRM -> RequestType.CONTENT_PROTECTION
                else -> RequestType.UNKNOWN
            },
            requestSubType = when (dataSpecMetadata?.dataType) {
                C.DATA_TYPE_MEDIA_INITIALIZATION -> RequestSubType.INITIALIZATION_SEGMENT
                else -> RequestSubType.UNKNOWN
            },
            mediaType = when(dataSpecMetadata?.trackType) {
                C.TRACK_TYPE_AUDIO -> RequestMediaType.AUDIO
                C.TRACK_TYPE_VIDEO -> RequestMediaType.VIDEO
                C.TRACK_TYPE_TEXT -> RequestMediaType.TEXT
                C.TRACK_TYPE_IMAGE -> RequestMediaType.IMAGE
                else -> RequestMediaType.UNKNOWN
            },
            responseType = ResponseType.UNKNOWN,
        )
        this.httpRequest = httpRequest
        // Messages go both to logcat and through TagLogger.dispatchLog.
        if (TagLogger.isTagEnabled(THEO_CMCD)) {
            val logMessage = "HTTP request headers: $headers | HTTP query parameters: ${dataSpec.uri.query}"
            android.util.Log.v(THEO_CMCD, logMessage)
            TagLogger.dispatchLog(Log.VERBOSE, THEO_CMCD, logMessage)
        }
        val response = try {
            // HttpDataSource.open is synchronous, so the calling thread blocks until the request
            // opens. An IOException releases the request before it is rethrown as a TYPE_OPEN
            // error.
            runBlocking(Dispatchers.IO) {
                httpRequest.open()
            }
        } catch (e: IOException) {
            closeRequest()
            throw HttpDataSource.HttpDataSourceException.createForIOException(
                e, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN
            )
        }

        // Extract data from response.
        val responseCode = response.status
        val responseMessage = response.statusText
        val responseHeaders =
            response.headers.entries.associate { it.key to listOf(it.value) }
        this.responseCode = responseCode
        this.responseHeaders = responseHeaders
        // getUri returns this URL ahead of the requested one.
        this.responseUri = Uri.parse(response.url.toString())

        if (responseCode in 200..299) {
            var skipBytes = 0L
            // A 200 for a nonzero position means the whole body came back, not a partial 206
            // response. The stream must then be advanced by hand, for example by discarding 1000
            // bytes when position is 1000.
            if (responseCode == 200 && dataSpec.position != 0L) {
                skipBytes = dataSpec.position
            }

            // If the response is GZIP-encoded, then the data is potentially compressed making Content-Length not reflect the actual length.
            val isCompressed =
                response.headers["Content-Encoding"]
                    .equals("gzip", ignoreCase = true)
            // Content-Length counts compressed bytes here, so only the spec's length is trusted,
            // and it may be unset.
            if (isCompressed) {
                bytesToRead = dataSpec.length
            } else if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
                bytesToRead = dataSpec.length
            } else {
                // If the length cannot be found, LENGTH_UNSET is passed to the consumer.
                val contentLengthHeader = response.headers["Content-Length"]
                val contentRangeHeader = response.headers["Content-Range"]
                val contentLength = HttpUtil.getContentLength(contentLengthHeader, contentRangeHeader)
                bytesToRead =
                    if ((contentLength == C.LENGTH_UNSET.toLong())) C.LENGTH_UNSET.toLong() else (contentLength - skipBytes)
            }

            var stream: InputStream? = null
            val responseStream = try {
                stream = if (bytesReceivedListeners.isNotEmpty()) {
                    // The body arrives in chunks of 131072 bytes. Listeners see each chunk before
                    // it enters the stream, so they count compressed bytes when gzip applies.
                    response.bodyAsFlow(131072).onEach { responseChunk ->
                        bytesReceivedListeners.forEach {
                            it.onBytesReceived(this@NetworkDataSource, dataSpec, responseChunk, true)
                        }
                    }.toInputStream(131072)
                } else {
                    response.bodyAsStream(131072)
                }
                if (isCompressed) {
                    GZIPInputStream(stream)
                } else {
                    stream
                }
            } catch (e: IOException) {
                // Closes the body stream if building the GZIPInputStream failed.
                stream?.close()
                closeRequest()
                throw HttpDataSource.HttpDataSourceException(
                    e,
                    dataSpec,
                    PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                    HttpDataSource.HttpDataSourceException.TYPE_OPEN
                )
            }
            inputStream = responseStream
            // opened is set before skipping, so a failed skip still leads close to send
            // onTransferEnd.
            opened = true
            listeners.forEach { it.onTransferStart(this, dataSpec, true) }
            try {
                // Skipped bytes are reported to listeners through onBytesTransferred but not added
                // to bytesRead.
                skipBytes(responseStream, skipBytes, dataSpec)
            } catch (e: IOException) {
                closeRequest()
                // Exceptions skipBytes has already typed, for interruption or a short body, are
                // rethrown unchanged.
                if (e is HttpDataSource.HttpDataSourceException) {
                    throw e
                }
                throw HttpDataSource.HttpDataSourceException(
                    e,
                    dataSpec,
                    PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                    HttpDataSource.HttpDataSourceException.TYPE_OPEN
                )
            }
            return bytesToRead
        } else {
            // A range starting exactly at the end of the document is an empty read, not an error.
            if (responseCode == 416) {
                val documentSize = HttpUtil.getDocumentSize(response.headers["Content-Range"])
                if (dataSpec.position == documentSize) {
                    // bytesToRead stays 0 and inputStream stays null here, so read returns end of
                    // input without touching the stream. For example, position 5000 against a
                    // document of 5000 bytes is read as empty.
                    opened = true
                    listeners.forEach { it.onTransferStart(this, dataSpec, true) }
                    return if (dataSpec.length == C.LENGTH_UNSET.toLong()) 0L else dataSpec.length
                }
            }
            // The error body goes into the exception. If reading it fails, an empty array is used,
            // and the request is closed either way.
            val errorStream = try {
                runBlocking(Dispatchers.IO) {
                    response.getBody()
                }
            } catch (e: IOException) {
                Util.EMPTY_BYTE_ARRAY
            } finally {
                closeRequest()
            }
            val cause =
                if (responseCode == 416) DataSourceException(
                    PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE
                ) else null
            throw HttpDataSource.InvalidResponseCodeException(
                responseCode,
                responseMessage,
                cause,
                responseHeaders,
                dataSpec,
                errorStream,
            )
        }
    }

    /**
     * Needs a successful open first. The budget caps each call: with bytesToRead 4000, bytesRead
     * 3900 and length 8192, at most 100 bytes are requested.
     */
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) {
            return 0
        }

        var readLength = length
        if (bytesToRead != C.LENGTH_UNSET.toLong()) {
            val bytesRemaining = bytesToRead - bytesRead
            if (bytesRemaining == 0L) {
                // The budget is used up, so end of input is reported without reading more.
                return C.RESULT_END_OF_INPUT
            }
            readLength = minOf(readLength.toLong(), bytesRemaining).toInt()
        }
        val read = inputStream!!.read(buffer, offset, readLength)
        if (read == -1) {
            return C.RESULT_END_OF_INPUT
        }

        bytesRead += read.toLong()
        listeners.forEach { it.onBytesTransferred(this, dataSpec!!, true, read) }
        return read
    }

    override fun setRequestProperty(name: String, value: String) {
        requestProperties[name] = value
    }


    override fun clearRequestProperty(name: String) {
        requestProperties.remove(name)
    }


    override fun clearAllRequestProperties() {
        requestProperties.clear()
    }


    /**
     * The finally block still releases the request, clears the stream and ends the transfer even
     * when closing the stream throws.
     */
    override fun close() {
        try {
            inputStream?.close()
        } catch (e: IOException) {
            throw HttpDataSource.HttpDataSourceException(
                e,
                dataSpec!!,
                PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                HttpDataSource.HttpDataSourceException.TYPE_CLOSE
            )
        } finally {
            inputStream = null
            closeRequest()
            if (opened) {
                opened = false
                // dataSpec is non-null here because opened is only set inside open.
                listeners.forEach { it.onTransferEnd(this, dataSpec!!, true) }
            }
        }
    }

    override fun getUri(): Uri? {
        return responseUri ?: dataSpec?.uri
    }

    override fun getResponseHeaders(): Map<String, List<String>> {
        return responseHeaders
    }


    override fun getResponseCode(): Int {
        return responseCode
    }

    /**
     * Repeated calls do nothing after the first, so both error paths and close can call it.
     */
    fun closeRequest() {
        if (httpRequest != null) {
            httpRequest!!.close()
            httpRequest = null
        }
    }

    /**
     * Attempts to skip the specified number of bytes in full.
     *
     * @param bytesToSkip The number of bytes to skip.
     * @param dataSpec    The [DataSpec].
     * @throws IOException If the skip cannot be completed.
     */
    @Throws(IOException::class)
    fun skipBytes(
        inputStream: InputStream,
        bytesToSkip: Long,
        dataSpec: DataSpec
    ) {
        if (bytesToSkip == 0L) {
            return
        }
        var bytesSkipped: Long = 0
        val skipBuffer = ByteArray(8192)
        // Discards the body in chunks of up to 8192 bytes. For example, 20000 bytes are read as
        // 8192, 8192 and then 3616.
        while (bytesSkipped < bytesToSkip) {
            val readLength = minOf(bytesToSkip - bytesSkipped, skipBuffer.size.toLong()).toInt()
            val read = inputStream.read(skipBuffer, 0, readLength)
            // Checked after each read so an interrupted loading thread stops skipping with a
            // TYPE_OPEN error.
            if (Thread.currentThread().isInterrupted) {
                throw HttpDataSource.HttpDataSourceException(
                    InterruptedIOException(),
                    dataSpec,
                    PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                    HttpDataSource.HttpDataSourceException.TYPE_OPEN
                )
            }
            // A body that ends before the target position counts as a read position out of range.
            if (read == -1) {
                throw HttpDataSource.HttpDataSourceException(
                    dataSpec,
                    PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE,
                    HttpDataSource.HttpDataSourceException.TYPE_OPEN
                )
            }
            bytesSkipped += read.toLong()
            listeners.forEach { it.onBytesTransferred(this, dataSpec, true, read) }
        }
    }
}
