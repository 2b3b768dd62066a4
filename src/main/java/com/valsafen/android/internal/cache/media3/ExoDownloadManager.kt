package com.valsafen.android.internal.cache.media3

import android.content.Context
import android.util.Log

import androidx.media3.database.DatabaseIOException
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.WritableDownloadIndex
import androidx.media3.exoplayer.scheduler.Requirements

import com.valsafen.android.api.event.cache.CacheEvent
import com.valsafen.android.internal.commonutils.TagLogger
import com.valsafen.android.internal.datasource.NetworkDataSource
import com.valsafen.android.internal.downloads.CachingDownloaderFactory
import com.valsafen.android.internal.downloads.STOP_REASON_PAUSED
import com.valsafen.android.internal.downloads.copy
import com.valsafen.android.internal.event.EventDispatcher2
import com.valsafen.android.internal.network.DefaultNetwork

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class ExoDownloadManager(
    context: Context,
    private val network: DefaultNetwork,
    private val cache: Cache,
    private val cacheKeyFactory: CacheKeyFactory,
    private val downloadIndex: WritableDownloadIndex
) : EventDispatcher2<CacheEvent<*>>(), DownloadManager.Listener {

    /**
     * Listeners can add or remove themselves during a notification without a
     * ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    /**
     * All downloaders share these 6 threads.
     */
    private val downloadExecutor = Executors.newFixedThreadPool(6)

    /**
     * The scope is used within this class for coroutines. Its job is also the parent of the initialized deferred.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Cancelling job also cancels this deferred, so ensureInitialized then throws.
     */
    private val initialized: CompletableDeferred<Boolean> = CompletableDeferred(parent = job)

    /**
     * The ExoDownloadManager has its own instance of a DownloadManager, which starts paused and is resumed
     * once the terminal downloads are loaded.
     */
    private val downloadManager: DownloadManager = run {
        val upstreamFactory =
            DefaultDataSource.Factory(context, NetworkDataSource.Factory(network))

        val cacheDataSourceFactory = CacheDataSource.Factory().apply {
            setCache(cache)
            setCacheKeyFactory(cacheKeyFactory)
            setUpstreamDataSourceFactory(upstreamFactory)
        }

        DownloadManager(
            context,
            downloadIndex,
            CachingDownloaderFactory(cacheDataSourceFactory, downloadExecutor)
        ).also {
            // Starts paused so nothing downloads before onInitialized has stopped the queued and
            // running downloads and merged the terminal ones; downloads are resumed only once both
            // are done.
            it.pauseDownloads()
            it.addListener(this@ExoDownloadManager)
        }
    }

    /**
     * The latest known download for each request id.
     */
    private val downloadByRequestId = mutableMapOf<String, Download>()

    /**
     * This set is used to make a distinction between a remove that should only remove the request vs one
     * that also should remove the files
     */
    private val temporarilyRemovedDownloads = mutableSetOf<DownloadRequest>()

    fun applyStopReason(id: String, stopReason: Int) {
        downloadManager.setStopReason(id, stopReason)
        val download = downloadByRequestId[id]
        // The map is updated right away instead of waiting for onDownloadChanged. An unknown id
        // changes only the manager's state.
        if (download != null && download.stopReason != stopReason) {
            downloadByRequestId[id] = download.copy(stopReason = stopReason)
        }
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    /**
     * Keeps the stop reason of a known download; a new download is added stopped (STOP_REASON_PAUSED).
     */
    fun addOrUpdateDownload(request: DownloadRequest) {
        // Throws IllegalStateException if the manager has not finished initializing.
        check(downloadManager.isInitialized)

        val currentDownload = downloadByRequestId[request.id]
        // An existing download keeps its stop reason, so re-adding updates its request without
        // resuming or pausing it.
        val stopReason = currentDownload?.stopReason ?: STOP_REASON_PAUSED
        downloadManager.addDownload(request, stopReason)
    }

    suspend fun ensureInitialized() {
        initialized.await()
    }

    fun getDownloadByRequestId(id: String): Download? {
        check(downloadManager.isInitialized)

        return downloadByRequestId[id]
    }

    override fun onDownloadChanged(
        downloadManager: DownloadManager,
        download: Download,
        finalException: Exception?
    ) {
        // Once the download changes it is no longer temporarily removed
        // This can happen because we add the same download to the exoDownloadManager with a different stopReason
        temporarilyRemovedDownloads.remove(download.request)
        downloadByRequestId[download.request.id] = download
        notifyDownloadChanged(download = download, finalException = finalException)
    }

    override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
        // Check if we temporarily removed this download
        // If the download is in the set don't forget to remove it from the set
        if (temporarilyRemovedDownloads.remove(download.request)) {
            return
        }
        downloadByRequestId.remove(download.request.id)
        notifyDownloadRemoved(download = download)
    }

    override fun onInitialized(downloadManager: DownloadManager) {
        check(downloadManager.isInitialized)

        // currentDownloads leaves out completed and failed downloads; those are read from the
        // index below.
        for (download in downloadManager.currentDownloads) {
            downloadByRequestId[download.request.id] = download
            // Downloads left queued or running at startup get stop reason 1000, so they do not
            // restart when downloads are resumed.
            if (download.state == Download.STATE_QUEUED || download.state == Download.STATE_DOWNLOADING) {
                pauseDownload(requestId = download.request.id)
            }
        }

        scope.launch {
            val terminalDownloads = loadTerminalDownloads()
            for (download in terminalDownloads) {
                downloadByRequestId[download.request.id] = download
            }

            downloadManager.resumeDownloads()

            // Completed only after the terminal downloads are merged, so callers of
            // ensureInitialized see the full map.
            initialized.complete(true)

            // Every known download, terminal ones included, is reported once after initialization.
            for ((_, download) in downloadByRequestId) {
                notifyDownloadChanged(download)
            }
        }
    }

    override fun onRequirementsStateChanged(
        downloadManager: DownloadManager,
        requirements: Requirements,
        notMetRequirements: Int
    ) {
        // Zero means every requirement is met. Otherwise the value holds the flags of the unmet
        // requirements.
        if (notMetRequirements == 0) return
        if (TagLogger.isTagEnabled("THEO_Cache")) {
            val message = "Caching paused because of requirements that are not met: $notMetRequirements"
            Log.v("THEO_Cache", message)
            TagLogger.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
    }

    fun pauseDownload(requestId: String) {
        check(downloadManager.isInitialized)

        applyStopReason(requestId, STOP_REASON_PAUSED)
    }

    /**
     * This removes the download from the downloadManager
     */
    fun removeDownload(request: DownloadRequest) {
        check(downloadManager.isInitialized)

        // Clears any pending mark so this removal is reported and the map entry is dropped.
        temporarilyRemovedDownloads.remove(request)
        downloadManager.removeDownload(request.id)
    }

    /**
     * This removes the downloaded files from the device, by re-adding the download to the download manager in a stopped state.
     */
    fun removeDownloadedFiles(request: DownloadRequest) {
        check(downloadManager.isInitialized)

        // Added before the remove so onDownloadRemoved ignores it: the map entry stays and
        // listeners get no removal. Re-adding it with STOP_REASON_PAUSED then fires
        // onDownloadChanged, which clears the mark.
        temporarilyRemovedDownloads.add(request)
        downloadManager.removeDownload(request.id)
        downloadManager.addDownload(request, STOP_REASON_PAUSED)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun resumeDownload(requestId: String) {
        check(downloadManager.isInitialized)

        applyStopReason(requestId, Download.STOP_REASON_NONE)
    }

    private suspend fun loadTerminalDownloads(): List<Download> {
        // The index is read on the IO dispatcher; await resumes on Main, so the map is written
        // there.
        return scope.async(Dispatchers.IO) {
            try {
                downloadIndex.getDownloads(
                    Download.STATE_COMPLETED,
                    Download.STATE_FAILED
                ).use { cursor ->
                    buildList(cursor.count) {
                        while (cursor.moveToNext()) {
                            add(cursor.download)
                        }
                    }
                }
            } catch (e: DatabaseIOException) {
                if (TagLogger.isTagEnabled("THEO_Cache")) {
                    val message = "Failed to load terminal downloads: ${e.message}"
                    Log.e("THEO_Cache", message, e)
                    TagLogger.dispatchLog(Log.ERROR, "THEO_Cache", message)
                }
                // An unreadable index gives no terminal downloads, and initialization still
                // completes.
                emptyList()
            }
        }.await()
    }

    private fun notifyDownloadChanged(download: Download, finalException: Exception? = null) {
        for (listener in listeners) {
            listener.onDownloadChanged(download = download, finalException = finalException)
        }
    }

    private fun notifyDownloadRemoved(download: Download) {
        for (listener in listeners) {
            listener.onDownloadRemoved(download = download)
        }
    }

    interface Listener {
        fun onDownloadChanged(download: Download, finalException: Exception? = null)
        fun onDownloadRemoved(download: Download)
    }

}
