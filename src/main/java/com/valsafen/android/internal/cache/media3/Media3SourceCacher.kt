/*
 * Caches one media source for offline use through a Media3 download manager, and reports status,
 * progress and offline DRM license events to one listener. init stores the task id, source and
 * parameters, then starts an asynchronous preparation. Preparation probes the source with a
 * DownloadHelper, reads the duration and the DRM format, and either attaches to a stored download
 * with the same id or enqueues a new request. start, pause and removeFiles wait for that
 * preparation before calling the manager, and license jobs wait for it too. Manager callbacks
 * refresh the Download snapshot, map its state to a caching status and start or stop a 100 ms
 * progress poll. All coroutines run in one main-dispatcher scope backed by a supervisor job, which
 * dispose completes.
 */
package com.valsafen.android.internal.cache.media3

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultRendererCapabilitiesList
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.OfflineLicenseHelper
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.source.MediaSource
import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.cache.CacheStorageType
import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.cache.CachingTaskError
import com.valsafen.android.api.cache.CachingTaskStatus
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.LicenseType
import com.valsafen.android.core.cache.SourceCacher
import com.valsafen.android.core.jsenv.http.HttpClientBridge
import com.valsafen.android.core.player.TimeRanges
import com.valsafen.android.internal.cache.CacheAmount
import com.valsafen.android.internal.cache.SourceCacherFactory
import com.valsafen.android.internal.contentplayer.ContentPlayerType
import com.valsafen.android.internal.datasource.MediaSourceFactory
import com.valsafen.android.internal.datasource.SourceBundle
import com.valsafen.android.internal.datasource.asExoMimeType
import com.valsafen.android.internal.downloads.getFirstFormatWithDrmInitData
import com.valsafen.android.internal.downloads.prepareAsync
import com.valsafen.android.internal.downloads.releaseOrRemoveLicense
import com.valsafen.android.internal.bandwidth.NetworkLoadErrorHandlingPolicy
import com.valsafen.android.internal.commonutils.SourceTypeDetector
import com.valsafen.android.internal.commonutils.TagLogger
import com.valsafen.android.internal.core.ValsaFenGlobalImpl
import com.valsafen.android.internal.drm3.OfflineDrmSessionProvider
import com.valsafen.android.internal.drm3.getKeyIds
import com.valsafen.android.internal.drm3.hasNonNullWidevineSchemaData
import com.valsafen.android.internal.network.DefaultNetwork
import com.valsafen.android.internal.util.gson.ValsaFenSerializer
import com.valsafen.mediacodec.bridge.DrmOfflineSessionStorage
import com.valsafen.mediacodec.bridge.MediaControllerFactory
import java.io.IOException
import java.util.UUID
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class Media3SourceCacher(context: Context, network: DefaultNetwork) :
    SourceCacher, ExoDownloadManager.Listener {

    private val context = context
    /**
     * Obtained from MediaCacheHolder for this context and network; this cacher registers as its
     * listener only in prepareDownload.
     */
    private val downloadManager = MediaCacheHolder.getDownloadManager(context, network)

    /**
     * Wraps the cache data source factory from MediaCacheHolder in a DefaultDataSource.Factory, so
     * the loads made while probing a source use that cache factory.
     */
    private val dataSourceFactory: DataSource.Factory by lazy {
        DefaultDataSource.Factory(
            context,
            MediaCacheHolder.getCacheDataSourceFactory(context, network),
        )
    }

    /**
     * Built on the first license request. The cast throws ClassCastException if the shared global
     * is not ValsaFenGlobalImpl.
     */
    private val drmSessionManagerProvider by lazy {
        val valsafenGlobal = ValsaFenGlobal.getSharedInstance(context) as ValsaFenGlobalImpl
        OfflineDrmSessionProvider(
            network,
            null,
            valsafenGlobal.contentProtectionIntegrationInitProvider,
        )
    }

    /**
     * Used only for non-progressive sources in createDownloadHelper, with the network load error
     * policy applied to its loads.
     */
    private val mediaSourceFactory: MediaSource.Factory by lazy {
        MediaSourceFactory(dataSourceFactory).apply {
            setLoadErrorHandlingPolicy(NetworkLoadErrorHandlingPolicy())
        }
    }

    /**
     * Seconds from the manifest, or -1.0 when unknown; prepareDownload sets it and secondsCached
     * reads it.
     */
    override var duration: Double = -1.0
        private set

    /**
     * These lateinit fields are set only by init, so any member that reads them before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var id: String
    private lateinit var source: SourceDescription
    private lateinit var typedSource: TypedSource
    private lateinit var parameters: CachingParameters
    private lateinit var amount: CacheAmount

    /**
     * Holds the prepareDownload started by init. Awaiting it makes request, duration and
     * formatWithDrmInitData available, and rethrows a preparation failure.
     */
    private lateinit var prepareJob: Deferred<Unit>

    /**
     * Status from the previous callback, used to send onProgressUpdate only on the change into
     * DONE; dispose sets it to EVICTED.
     */
    private var lastStatus = CachingTaskStatus.IDLE

    private var progressJob: Job? = null
    private var licenseJob: Job? = null

    /**
     * Latest snapshot for this id from manager callbacks; null before the first callback and after
     * removal.
     */
    private var download: Download? = null
    /**
     * Replaced when a new request is enqueued, on every callback and when a new key set id is
     * saved.
     */
    private var request: DownloadRequest? = null
    private var formatWithDrmInitData: Format? = null

    private var eventsListener: SourceCacher.EventsListener? = null

    /**
     * Failures thrown inside launched coroutines, such as a failing checkNotNull(request), reach
     * the listener as caching failures. The supervisor job keeps one failed child from cancelling
     * the others.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        notifyListeners { onCachingFailure(throwable) }
    }
    private val supervisorJob: CompletableJob = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + supervisorJob + exceptionHandler)

    suspend fun prepareDownload() {
        downloadManager.ensureInitialized()
        val downloadHelper = createDownloadHelper()
        try {
            // Every path releases the helper: an IOException becomes a CachingTaskError with
            // SOURCE_INVALID, and any other error is rethrown unchanged.
            downloadHelper.prepareAsync()
        } catch (io: IOException) {
            downloadHelper.release()
            throw CachingTaskError(
                ErrorCode.SOURCE_INVALID,
                io.message ?: "Error while connecting to the source",
                io,
            )
        } catch (error: Throwable) {
            downloadHelper.release()
            throw error
        }
        // Duration and DRM format are read before the helper is released, because both come from
        // its prepared manifest and tracks.
        duration = parseDurationSeconds(downloadHelper.manifest) ?: -1.0
        formatWithDrmInitData = getFirstFormatWithDrmInitData(downloadHelper)
        // A download already stored under this id is reused. Its current state is replayed through
        // onDownloadChanged, which also sets request, so the listener gets a status at once.
        val existingDownload = downloadManager.getDownloadByRequestId(id)
        if (existingDownload != null) {
            // Already added in the download manager
            downloadManager.addListener(this)
            downloadHelper.release()
            onDownloadChanged(existingDownload, null)
            return
        }
        try {
            // The serialized source description becomes the request's custom data.
            val customCommandStr =
                ValsaFenSerializer.toJson(source).toByteArray(Charsets.UTF_8)
            // Create a new download request
            val downloadRequest = downloadHelper.getDownloadRequest(id, customCommandStr)
            request = downloadRequest
            downloadManager.addOrUpdateDownload(downloadRequest)
        } finally {
            downloadHelper.release()
        }
        downloadManager.addListener(this)
    }

    fun createDownloadHelper(): DownloadHelper {
        // An explicit source type wins; otherwise the type is guessed from the URL.
        val sourceType = typedSource.type ?: SourceTypeDetector.guessSourceTypeFromUrl(typedSource.src)
        val mediaItem =
            MediaItem.Builder().run {
                setUri(Uri.parse(typedSource.src))
                setMimeType(sourceType.asExoMimeType)
                val mediaMetadata =
                    MediaMetadata.Builder().run {
                        // The typed source and its text tracks are carried in the metadata extras
                        // as a bundle.
                        setExtras(SourceBundle(typedSource, source.textTracks).toBundle())
                        build()
                    }
                setMediaMetadata(mediaMetadata)
                build()
            }
        val mediaSource =
            when (SourceTypeDetector.isProgressiveSourceType(sourceType)) {
                true -> null
                false -> mediaSourceFactory.createMediaSource(mediaItem)
            }
        val trackSelectionParameters =
            DownloadHelper.getDefaultTrackSelectorParameters(context).run {
                val builder = buildUpon()
                // A negative bandwidth, or one that converts to Long.MAX_VALUE (for example
                // positive infinity), leaves both bitrate caps unset. Caps above the Int range are
                // clamped to Int.MAX_VALUE.
                if (parameters.bandwidth.toLong() in 0..<Long.MAX_VALUE) {
                    // For example, a bandwidth of 1.5e6 caps audio and video at 1500000, and 5e9
                    // is clamped to 2147483647.
                    val maxBitrate = parameters.bandwidth.toLong().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                    builder.setMaxAudioBitrate(maxBitrate)
                    builder.setMaxVideoBitrate(maxBitrate)
                }
                // An empty preference array keeps the default language preferences from
                // getDefaultTrackSelectorParameters.
                if (parameters.preferredTrackSelection.audioTrackSelection.isNotEmpty()) {
                    builder.setPreferredAudioLanguages(*parameters.preferredTrackSelection.audioTrackSelection)
                }
                if (parameters.preferredTrackSelection.textTrackSelection.isNotEmpty()) {
                    builder.setPreferredTextLanguages(*parameters.preferredTrackSelection.textTrackSelection)
                }
                builder.build()
            }
        val renderers = DefaultRenderersFactory(context)
        // Capabilities of the default renderers decide which tracks the helper treats as
        // supported.
        val rendererCapabilities = DefaultRendererCapabilitiesList.Factory(renderers).createRendererCapabilitiesList()
        return DownloadHelper(mediaItem, mediaSource, trackSelectionParameters, rendererCapabilities)
    }

    /**
     * Prefers the key set id on the current request. Otherwise it returns the first offline key
     * set id stored for any DRM id of this task, or null. Throws if the session storage instance
     * is missing.
     */
    fun getKeySetId(): ByteArray? =
        request?.keySetId
            ?: checkNotNull(DrmOfflineSessionStorage.getInstance()).let { drmOfflineSessionStorage ->
                val drmIds = drmOfflineSessionStorage.getTaskDrmData(id)
                drmIds.firstNotNullOfOrNull { drmId ->
                    drmOfflineSessionStorage.getOfflineKeySetId(drmId)
                }
            }

    /**
     * Keeps a poller running exactly while the latest download is in STATE_DOWNLOADING. When the
     * job's state already matches, it returns early, so repeated callbacks do not start a second
     * poller.
     */
    fun updateProgressJob() {
        val isDownloading = download?.state == Download.STATE_DOWNLOADING
        if (isDownloading == (progressJob?.isActive == true)) {
            return
        }
        if (!isDownloading) {
            progressJob?.cancel()
            progressJob = null
        } else {
            progressJob =
                scope.launch {
                    trackProgress()
                }
        }
    }

    /**
     * -1.0 when there is no download or its content length is LENGTH_UNSET.
     */
    override val bytes: Double
        get() = download?.contentLength?.takeUnless { it == C.LENGTH_UNSET.toLong() }?.toDouble()
            ?: -1.0

    override val bytesCached: Double
        get() = download?.bytesDownloaded?.toDouble() ?: 0.0

    /**
     * Zero cached seconds, which includes an unknown duration, gives empty ranges.
     */
    override val cached: TimeRanges
        get() =
            secondsCached.takeIf { it != 0.0 }?.let(::CachedTimeRanges)
                ?: TimeRanges.empty

    /**
     * Media3 reports 0 to 100; this converts it to a 0 to 1 fraction, so 42.0 becomes 0.42, and
     * gives 0.0 when unset.
     */
    override val percentageCached: Double
        get() =
            download?.percentDownloaded?.takeUnless { it == C.PERCENTAGE_UNSET.toFloat() }?.div(
                100.0,
            ) ?: 0.0

    /**
     * Fraction times duration: 0.25 of 120.0 s gives 30.0 s. A negative, infinite or NaN duration
     * gives 0.0.
     */
    override val secondsCached: Double
        get() =
            duration.takeUnless { it.isInfinite() || it.isNaN() || it < 0 }?.let { percentageCached * it }
                ?: 0.0

    override fun init(
        id: String,
        source: SourceDescription,
        parameters: CachingParameters,
        httpClientBridge: HttpClientBridge,
        mediaControllerFactory: MediaControllerFactory,
    ) {
        this.id = id
        this.source = source
        this.parameters = parameters
        // Only the first entry of source.sources is cached; an empty list makes init throw
        // IllegalStateException.
        typedSource = checkNotNull(source.sources.firstOrNull())
        amount = CacheAmount.parse(parameters.amount)

        // Preparation starts at once, and any failure stays in the Deferred until something awaits
        // it.
        prepareJob =
            scope.async {
                prepareDownload()
            }
    }

    override fun onDownloadChanged(
        download: Download,
        e: Exception?,
    ) {
        // The manager notifies listeners about every download, so callbacks for other ids are
        // ignored.
        val requestId = download.request.id
        if (requestId != id) {
            return
        }
        this.download = download
        request = download.request
        updateProgressJob()
        // Queued and any other unlisted states map to DONE if the cache amount target is already
        // met, and to IDLE otherwise.
        val cachingTaskStatus =
            when (download.state) {
                Download.STATE_DOWNLOADING -> CachingTaskStatus.LOADING
                Download.STATE_COMPLETED -> CachingTaskStatus.DONE
                Download.STATE_FAILED -> CachingTaskStatus.ERROR
                Download.STATE_REMOVING -> CachingTaskStatus.IDLE
                Download.STATE_RESTARTING -> CachingTaskStatus.LOADING
                else -> if (amount.isComplete(this)) CachingTaskStatus.DONE else CachingTaskStatus.IDLE
            }

        // Queued updates send no status change, but they still update lastStatus below.
        if (download.state != Download.STATE_QUEUED) {
            eventsListener?.let { listener ->
                scope.launch(Dispatchers.Main) {
                    listener.onCachingStatusChange(cachingTaskStatus)
                }
            }
        }
        // onProgressUpdate fires once when the status changes into DONE, not again on repeated
        // DONE callbacks.
        if (cachingTaskStatus == CachingTaskStatus.DONE && lastStatus != CachingTaskStatus.DONE) {
            eventsListener?.let { listener ->
                scope.launch(Dispatchers.Main) {
                    listener.onProgressUpdate()
                }
            }
        }
        lastStatus = cachingTaskStatus

        // The callback's exception is forwarded as well as the mapped status.
        if (e != null) {
            eventsListener?.let { listener ->
                scope.launch(Dispatchers.Main) {
                    listener.onCachingFailure(e)
                }
            }
        }
    }

    override fun onDownloadRemoved(
        download: Download,
    ) {
        // Removal of this task's download clears the snapshot, stops polling and disposes the
        // cacher.
        if (download.request.id != id) {
            return
        }
        this.download = null
        updateProgressJob()
        dispose()
    }

    override fun pause() {
        scope.launch {
            // If preparation failed or left no request, the await or checkNotNull throws here, and
            // exceptionHandler reports a caching failure.
            prepareJob.await()
            downloadManager.ensureInitialized()
            downloadManager.pauseDownload(checkNotNull(request).id)
        }
    }

    override fun removeAll() {
        // Pending preparation and license work are cancelled first. With no request there is
        // nothing to remove, so the task is disposed at once; otherwise onDownloadRemoved disposes
        // it.
        prepareJob.cancel()
        licenseJob?.cancel()
        val req = request
        if (req == null) {
            dispose()
        } else {
            scope.launch {
                downloadManager.ensureInitialized()
                downloadManager.removeDownload(req)
            }
        }
    }

    override fun removeFiles() {
        scope.launch {
            prepareJob.await()
            downloadManager.ensureInitialized()
            // Also waits for preparation, since the request to clear only exists afterwards.
            downloadManager.removeDownloadedFiles(checkNotNull(request))
        }
    }

    override fun renew(drmConfiguration: DRMConfiguration?) {
        // Falls back to the source's own DRM configuration. Renewal fetches even when a key set id
        // is already stored.
        fetchLicense(drmConfiguration ?: typedSource.drm, true)
    }

    override fun setEventsListener(eventsListener: SourceCacher.EventsListener) {
        this.eventsListener = eventsListener
    }

    override fun start() {
        scope.launch {
            prepareJob.await()
            downloadManager.ensureInitialized()
            // The download resumes only while the cache amount target is unmet. The license step
            // below runs in both cases.
            if (!amount.isComplete(this@Media3SourceCacher)) {
                downloadManager.resumeDownload(checkNotNull(request).id)
            }
            fetchLicense(typedSource.drm, false)
        }
    }

    /**
     * Does nothing without a listener; otherwise the callback is posted to the main dispatcher
     * instead of running inline.
     */
    private inline fun notifyListeners(crossinline function: SourceCacher.EventsListener.() -> Unit) {
        eventsListener?.let { listener ->
            scope.launch(Dispatchers.Main) {
                listener.function()
            }
        }
    }

    /**
     * Parse the duration out of the [Manifest].
     *
     * @param manifest the manifest to parse, or "null" if the manifest could not be parsed
     * @return the duration in seconds if it's set, null otherwise
     */
    fun parseDurationSeconds(manifest: Any?): Double? {
        // HLS uses the media playlist duration in microseconds and DASH the manifest duration in
        // milliseconds. For example, a DASH durationMs of 90500 yields 90.5 seconds, while
        // TIME_UNSET or another manifest type yields null.
        val manifestDuration: Duration? =
            when (manifest) {
                is HlsManifest ->
                    manifest.mediaPlaylist.durationUs.takeUnless { it == C.TIME_UNSET }
                        ?.toDuration(DurationUnit.MICROSECONDS)
                is DashManifest ->
                    manifest.durationMs.takeUnless { it == C.TIME_UNSET }
                        ?.toDuration(DurationUnit.MILLISECONDS)
                else -> null
            }
        return manifestDuration?.toDouble(DurationUnit.SECONDS)
    }

    /**
     * True only when a Widevine configuration exists and asks for a persistent license.
     */
    fun isPersistentLicense(drmConfiguration: DRMConfiguration) =
        drmConfiguration.widevine?.licenseType == LicenseType.PERSISTENT

    fun fetchLicense(drmConfiguration: DRMConfiguration?, isLicenseRenewal: Boolean = false) {
        // Absent or non-persistent configurations need no offline license, so nothing is fetched.
        if (drmConfiguration == null || !isPersistentLicense(drmConfiguration)) {
            return
        }
        // A call made while another license job is active is dropped, not queued.
        if (licenseJob?.isActive == true) {
            return
        }
        licenseJob =
            scope.launch {
                prepareJob.await()
                // Outside renewal, a stored key set id means a license is already saved, so none
                // is downloaded.
                if (!isLicenseRenewal && getKeySetId() != null) {
                    return@launch
                }
                acquireOfflineLicense(drmConfiguration, isLicenseRenewal)
            }
    }

    suspend fun acquireOfflineLicense(
        drmConfiguration: DRMConfiguration,
        isLicenseRenewal: Boolean = false,
    ): ByteArray? {
        // A null format means preparation found no DRM-protected format, so there is no license to
        // fetch.
        val format = formatWithDrmInitData ?: return null
        val exoDrmInitData = checkNotNull(format.drmInitData)
        if (!exoDrmInitData.hasNonNullWidevineSchemaData()) {
            if (TagLogger.isTagEnabled("THEO_Cache")) {
                Log.w("THEO_Cache", "Cannot cache offline DRM license because no DRM init data found in manifest.")
                TagLogger.dispatchLog(
                    Log.WARN,
                    "THEO_Cache",
                    "Cannot cache offline DRM license because no DRM init data found in manifest.",
                )
            }
            return null
        }
        // Listeners get Started, then either the license event or a failure, and Ended in every
        // case. Only DrmSessionException becomes a failure event; other errors propagate after
        // Ended is posted.
        notifyListeners { onCreateOfflineLicenseStarted() }
        return try {
            val keySetId =
                withContext(Dispatchers.IO) {
                    val offlineLicenseHelper =
                        OfflineLicenseHelper(
                            drmSessionManagerProvider.build(drmConfiguration),
                            DrmSessionEventListener.EventDispatcher(),
                        )
                    try {
                        // Release the old license if present
                        getKeySetId()?.let { oldKeySetId ->
                            offlineLicenseHelper.releaseOrRemoveLicense(oldKeySetId)
                        }
                        offlineLicenseHelper.downloadLicense(format)
                    } finally {
                        offlineLicenseHelper.release()
                    }
                }
            // The Widevine key ids are stored together with the key set id, so getKeySetId can
            // later find it through this task's DRM ids.
            val drmInitDataIds = exoDrmInitData.getKeyIds(C.WIDEVINE_UUID)
            saveKeySetId(keySetId, drmInitDataIds)
            notifyListeners { onOfflineLicenseEvent(drmInitDataIds, isLicenseRenewal) }
            keySetId
        } catch (drmException: DrmSession.DrmSessionException) {
            notifyListeners { onCreateOfflineLicenseFailed(drmException, isLicenseRenewal) }
            null
        } finally {
            notifyListeners { onCreateOfflineLicenseEnded() }
        }
    }

    /**
     * Polls every 100 ms while the coroutine is active and the download is downloading, and sends
     * onProgress only when the byte count changed. For example, readings of 0, 0 and 4096 send one
     * onProgress, on the third poll. Once the cache amount target is met, it pauses the download
     * and stops.
     */
    suspend fun trackProgress() {
        var lastDownloadedBytes: Long = 0
        while (currentCoroutineContext().isActive && download?.state == Download.STATE_DOWNLOADING) {
            val bytesDownloaded = download?.bytesDownloaded ?: 0L
            if (bytesDownloaded != lastDownloadedBytes) {
                notifyListeners { onProgress() }
                if (amount.isComplete(this@Media3SourceCacher)) {
                    pause()
                    break
                }
                lastDownloadedBytes = bytesDownloaded
            }
            delay(100.milliseconds)
        }
    }

    fun saveKeySetId(
        keySetId: ByteArray,
        drmInitDataIds: List<UUID>,
    ) {
        // Throws if no request exists yet. The request is rewritten in the manager only when the
        // key set id differs, and the sessions are saved to offline storage on every call.
        val currentRequest = checkNotNull(request)
        if (!currentRequest.keySetId.contentEquals(keySetId)) {
            val newRequest = currentRequest.copyWithKeySetId(keySetId)
            request = newRequest
            downloadManager.addOrUpdateDownload(newRequest)
        }
        val drmOfflineSessionStorage = checkNotNull(DrmOfflineSessionStorage.getInstance())
        drmOfflineSessionStorage.saveSessions(drmInitDataIds, keySetId, null)
    }

    /**
     * The eviction notice is launched before the supervisor job completes, so it still runs as a
     * child. complete() lets running children finish instead of cancelling them.
     */
    fun dispose() {
        downloadManager.removeListener(this)
        eventsListener?.let { listener ->
            scope.launch(Dispatchers.Main) {
                listener.onCachingTaskEvicted()
            }
        }
        supervisorJob.complete()
        lastStatus = CachingTaskStatus.EVICTED
    }

    /**
     * Factory for creating [Media3SourceCacher] instances.
     */
    object Media3SourceCacherFactory : SourceCacherFactory {
        /**
         * Cachers from this factory are registered under the MEDIA_PLAYER content player type.
         */
        override val contentPlayerType: ContentPlayerType = ContentPlayerType.MEDIA_PLAYER

        /**
         * The choice rests only on the MEDIA3 storage type; the source is not inspected.
         */
        override fun canCacheSource(
            source: SourceDescription,
            parameters: CachingParameters,
        ): Boolean = parameters.storageType == CacheStorageType.MEDIA3

        override fun createSourceCacher(
            context: Context,
            network: DefaultNetwork,
        ): Media3SourceCacher = Media3SourceCacher(context, network)
    }
}
