/*
 * A media DataSource whose open checks persistent storage in a fixed order: manifest entries, then
 * segment entries, then progressive file paths, and finally the upstream source. Whichever source
 * matches becomes currentDataSource. read, getUri, getResponseHeaders and close all delegate to
 * it, so open must come before read, and close acts on the source picked by the latest open. Each
 * storage lookup blocks the calling thread through runBlocking.
 */
package com.valsafen.android.internal.cache2

import android.content.ContentResolver
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.TransferListener
import com.valsafen.android.core.cache.PersistentStorage
import kotlinx.coroutines.runBlocking
import java.nio.ByteBuffer
import kotlin.math.min

class CachingDataSource internal constructor (
    private val storage: PersistentStorage,
    private val upstreamDataSource: DataSource,
) : DataSource {

    /**
     * Every created source gets its own upstream source from the wrapped factory but shares the
     * same storage.
     */
    class Factory internal constructor(
        private val storage: PersistentStorage,
        private val upstreamDataSourceFactory: DataSource.Factory)
    : DataSource.Factory {
        override fun createDataSource(): CachingDataSource {
            return CachingDataSource(
                storage,
                upstreamDataSourceFactory.createDataSource(),
            )
        }
    }

    /**
     * The buffer's position is moved by MemoryDataSource.open and advanced by read.
     */
    internal class CachedData(
        val uri: Uri,
        val data: ByteBuffer
    )

    // Serves data that was loaded from the persistent storage into memory.
    internal inner class MemoryDataSource : BaseDataSource(false) {
        /**
         * The outer open assigns this before calling open; if it is null, open and read throw
         * through checkNotNull.
         */
        var cachedData: CachedData? = null
        override fun open(dataSpec: DataSpec): Long {
            val cachedData = checkNotNull(cachedData)
            transferInitializing(dataSpec)
            // An unset length means everything from the position to the buffer limit; for example,
            // limit 1000 and position 200 give 800, while a position beyond the limit gives a
            // negative value and the out-of-range error.
            var availableLength = dataSpec.length
            if (availableLength == C.LENGTH_UNSET.toLong()) {
                availableLength = cachedData.data.limit() - dataSpec.position
            }
            if (availableLength < 0) {
                throw DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)
            } else {
                // Reads start at the requested position.
                cachedData.data.position(dataSpec.position.toInt())
                transferStarted(dataSpec)
                return availableLength
            }
        }

        override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
            val cachedData = checkNotNull(cachedData)
            if (readLength == 0) {
                return 0
            }
            if (!cachedData.data.hasRemaining()) {
                return C.RESULT_END_OF_INPUT
            }
            // This caps the copy at what is left; for example, readLength 4096 with 1000 remaining
            // copies 1000.
            val bytesToRead = min(readLength, cachedData.data.remaining())
            cachedData.data.get(buffer, offset, bytesToRead)
            bytesTransferred(bytesToRead)
            return bytesToRead
        }

        override fun getUri(): Uri? {
            return cachedData?.uri
        }

        override fun getResponseHeaders(): Map<String, List<String?>> {
            return emptyMap()
        }

        /**
         * Clearing cachedData ends the transfer only once, so a second close does nothing.
         */
        override fun close() {
            cachedData?.let {
                cachedData = null;
                transferEnded()
            }
        }
    }

    /**
     * Before any open, the delegating calls go to the upstream source.
     */
    private var currentDataSource: DataSource = upstreamDataSource
    private val cacheDataSource = MemoryDataSource()
    private val fileDataSource = FileDataSource()

    /**
     * The listener is registered on all three inner sources so transfer events are reported
     * whichever one serves the data.
     */
    override fun addTransferListener(transferListener: TransferListener) {
        cacheDataSource.addTransferListener(transferListener)
        fileDataSource.addTransferListener(transferListener)
        upstreamDataSource.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        runBlocking {
            // On a manifest hit, getUri reports the stored responseURL rather than the requested
            // URI.
            storage.manifests.getEntryWithKey(createManifestEntryKey(dataSpec))
        }
            ?.let {
                cacheDataSource.cachedData = CachedData(
                    uri = Uri.parse(it.responseURL),
                    data = ByteBuffer.wrap(it.data.toByteArray()),
                )
                currentDataSource = cacheDataSource
                return cacheDataSource.open(dataSpec)
            }
        runBlocking {
            // The segment key includes the byte range, so a partial request only hits an entry
            // stored under exactly that range.
            storage.segments.getEntryWithKey(createSegmentEntryKey(dataSpec))
        }
            ?.let {
                cacheDataSource.cachedData = CachedData(
                    uri = dataSpec.uri,
                    data = it.data.asReadOnlyBuffer(),
                )
                currentDataSource = cacheDataSource
                return cacheDataSource.open(dataSpec)
            }

        runBlocking {
            // Progressive entries are looked up by the plain URI string. The stored path becomes a
            // file URI that keeps the original request's position and length.
            storage.progressives.getPathWithKey(dataSpec.uri.toString())
        }
            ?.let {
                val uri = Uri.Builder().also { uri ->
                    uri.scheme(ContentResolver.SCHEME_FILE)
                    uri.path(it)
                }.build()
                currentDataSource = fileDataSource
                return fileDataSource.open(dataSpec.withUri(uri))
            }
        // With no storage hit, data comes from the network source.
        currentDataSource = upstreamDataSource
        return upstreamDataSource.open(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        return currentDataSource.read(buffer, offset, readLength)
    }

    override fun getUri(): Uri? {
        return currentDataSource.uri
    }

    override fun getResponseHeaders(): Map<String, List<String>> {
        return currentDataSource.responseHeaders
    }

    override fun close() {
        currentDataSource.close()
    }
}
