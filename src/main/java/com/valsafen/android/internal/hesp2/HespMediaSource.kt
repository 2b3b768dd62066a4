/*
 * Plays a HESP live stream through Media3 by fetching the manifest once and publishing a live
 * timeline built from it. Preparing the source binds a coroutine scope to the calling looper,
 * prepares DRM and starts a Loader whose results come back through this class's Loader.Callback
 * methods. When the manifest arrives, a coroutine creates the server clock, anchors the latency
 * calculator and publishes the first HespTimeline, while a loop started at prepare time
 * republishes it at a fixed interval. createPeriod relies on all of that state being set, and
 * releaseSourceInternal cancels the scope and releases the loader and DRM.
 */
package com.valsafen.android.internal.hesp2

import android.net.Uri
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.Loader
import androidx.media3.exoplayer.upstream.ParsingLoadable
import com.valsafen.android.internal.datasource.DataSpecMetadata
import com.valsafen.android.internal.datasource.MetadataDataSource
import com.valsafen.android.internal.datasource.SourceBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.android.asCoroutineDispatcher
import java.io.IOException
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * Acts as its own Loader callback, so manifest load results are delivered on the looper that
 * called startLoading in prepareSourceInternal.
 */
class HespMediaSource(
    private val manifestUri: Uri,
    private val mediaItem: MediaItem,
    private val dataSourceFactory: DataSource.Factory,
    private val loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    private val drmSessionManager: DrmSessionManager
) : BaseMediaSource(), Loader.Callback<ParsingLoadable<HespManifest>> {

    /**
     * A null period id makes these manifest load events source-wide rather than tied to one
     * period.
     */
    private val eventDispatcher = createEventDispatcher(null)
    /**
     * The media item's metadata extras must be present; otherwise the !! throws while the source
     * is constructed.
     */
    private val typedSource = mediaItem.mediaMetadata.extras!!.let { SourceBundle.fromBundle(it) }.typedSource
    private var manifest: HespManifest? = null
    private var clock: ServerClock? = null
    private var latencyCalculator: LatencyCalculator? = null
    private var loader: Loader? = null
    private var mediaTransferListener: TransferListener? = null
    private var scope: CoroutineScope? = null


    /**
     * Only the first presentation is used, and each !! throws if the period is requested before
     * the manifest has loaded and the clock coroutine has finished.
     */
    override fun createPeriod(
        id: MediaSource.MediaPeriodId,
        allocator: Allocator,
        startPositionUs: Long
    ): MediaPeriod = HespMediaPeriod(
        manifest!!.presentations[0],
        typedSource,
        loader!!,
        allocator,
        dataSourceFactory,
        drmSessionManager,
        createDrmEventDispatcher(id),
        loadErrorHandlingPolicy,
        createEventDispatcher(id),
        clock!!,
        latencyCalculator!!,
        mediaTransferListener!!
    )

    /**
     * The cast holds only for periods handed out by createPeriod above.
     */
    override fun releasePeriod(mediaPeriod: MediaPeriod) {
        (mediaPeriod as HespMediaPeriod).release()
    }

    override fun onLoadCanceled(
        loadable: ParsingLoadable<HespManifest>,
        elapsedRealtimeMs: Long,
        elapsedDurationMs: Long,
        released: Boolean
    ) {
        val loadEventInfo = LoadEventInfo(
            loadable.loadTaskId,
            loadable.dataSpec,
            loadable.uri,
            loadable.responseHeaders,
            elapsedRealtimeMs,
            elapsedDurationMs,
            loadable.bytesLoaded()
        )
        // A canceled load is over for good, so the task is concluded here unconditionally, unlike
        // onLoadError.
        loadErrorHandlingPolicy.onLoadTaskConcluded(loadable.loadTaskId)
        eventDispatcher.loadCanceled(loadEventInfo, loadable.type)
    }

    override fun onLoadCompleted(
        loadable: ParsingLoadable<HespManifest>,
        elapsedRealtimeMs: Long,
        elapsedDurationMs: Long
    ) {
        val loadEventInfo = LoadEventInfo(
            loadable.loadTaskId,
            loadable.dataSpec,
            loadable.uri,
            loadable.responseHeaders,
            elapsedRealtimeMs,
            elapsedDurationMs,
            loadable.bytesLoaded()
        )
        loadErrorHandlingPolicy.onLoadTaskConcluded(loadable.loadTaskId)
        eventDispatcher.loadCompleted(loadEventInfo, loadable.type)
        // The manifest is stored before the clock exists, which is why the refresh loop also waits
        // for latencyCalculator before publishing anything.
        manifest = loadable.result
        val timeServer = manifest!!.timeSource.url
        // The server clock is created in a coroutine on the playback looper, which waits for the
        // time server without blocking the thread. The latency reference and the first timeline
        // below depend on it.
        scope?.launch {
            clock = ServerClock.create(timeServer)
            latencyCalculator = LatencyCalculator()
            // The presentation's current time is read as seconds, so a value of 12.5 becomes a
            // 12.5 s media-time reference.
            val manifestReferenceTime = manifest!!.fullActivePresentation().currentTime.toNumber().seconds
            // The manifest creation date is shifted by the server clock offset, so an offset of
            // 200 ms and a creation time of 1,000,000 ms give 1,000,200 ms.
            val nowOnDevice = clock!!.serverOffset + manifest!!.creationDateAsDate().time.milliseconds
            latencyCalculator!!.setLocalAbsoluteTimeAndServerMediaTimeManifestReference(
                nowOnDevice, manifestReferenceTime
            )
            refreshSourceInfo(HespTimeline(mediaItem, manifest!!, latencyCalculator!!))
        }
    }

    override fun onLoadError(
        loadable: ParsingLoadable<HespManifest>,
        elapsedRealtimeMs: Long,
        elapsedDurationMs: Long,
        error: IOException,
        errorCount: Int
    ): Loader.LoadErrorAction {
        val loadEventInfo = LoadEventInfo(
            loadable.loadTaskId,
            loadable.dataSpec,
            loadable.uri,
            loadable.responseHeaders,
            elapsedRealtimeMs,
            elapsedDurationMs,
            loadable.bytesLoaded()
        )

        val wrappedError: IOException = error
        val retryDelay = loadErrorHandlingPolicy.getRetryDelayMsFor(
            LoadErrorHandlingPolicy.LoadErrorInfo(
                loadEventInfo,
                MediaLoadData(loadable.type),
                wrappedError,
                errorCount
            )
        )
        // If the policy returns C.TIME_UNSET the loader stops with a fatal error; otherwise it
        // retries after, say, 1000 ms without resetting the error count, since false is passed.
        val loadErrorAction =
            if (retryDelay == C.TIME_UNSET) Loader.DONT_RETRY_FATAL else Loader.createRetryAction(
                false,
                retryDelay
            )

        // Reported as canceled only when no retry will follow.
        val wasCanceled = !loadErrorAction.isRetry

        eventDispatcher.loadError(
            loadEventInfo, loadable.type, error, wasCanceled
        )

        // We are responsible for notifying that the load task is ended.
        if (wasCanceled) {
            // A retried load stays the same task, so the policy is told it ended only on the final
            // failure.
            loadErrorHandlingPolicy.onLoadTaskConcluded(loadable.loadTaskId)
        }

        return loadErrorAction
    }

    override fun getMediaItem(): MediaItem {
        return mediaItem
    }

    @Throws(IOException::class)
    override fun maybeThrowSourceInfoRefreshError() {
        // Rethrows a fatal manifest load error; this does nothing before prepare or after release,
        // when loader is null.
        loader?.maybeThrowError()
    }

    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
        // The handler's looper is the playback thread, so the coroutines and the Loader callbacks
        // all touch the mutable fields from one thread.
        val handler = Util.createHandlerForCurrentLooper()
        scope = CoroutineScope(handler.asCoroutineDispatcher())
        this.mediaTransferListener = mediaTransferListener
        // Looper.myLooper() is non-null only when this runs on a looper thread, which the !!
        // requires.
        drmSessionManager.setPlayer(Looper.myLooper()!!, getPlayerId())
        drmSessionManager.prepare()
        this.loader = Loader("HespMediaSource")
        this.loader!!.let { loader ->
            val parser = ManifestParser()
            val manifestDataSource = MetadataDataSource(dataSourceFactory.createDataSource(), DataSpecMetadata(C.DATA_TYPE_MANIFEST))
            if (loader.hasFatalError()) {
                return
            }
            val loadable = ParsingLoadable(
                manifestDataSource, manifestUri, C.DATA_TYPE_MANIFEST, parser
            )
            // The retry budget comes from the policy's minimum for manifest loads.
            loader.startLoading(
                loadable, this,
                loadErrorHandlingPolicy.getMinimumLoadableRetryCount(C.DATA_TYPE_MANIFEST)
            ).also { startLoadingResult ->
                // Periodically republish the timeline so the live position keeps moving.
                scope?.launch {
                    // The loop runs until releaseSourceInternal cancels the scope, rebuilding the
                    // timeline every interval so its live window follows the clock.
                    while (isActive) {
                        if (manifest != null && latencyCalculator != null) {
                            refreshSourceInfo(
                                HespTimeline(
                                    mediaItem,
                                    manifest!!,
                                    latencyCalculator!!
                                )
                            )
                        }
                        delay(HespConstants.MANIFEST_REFRESH_INTERVAL)
                    }
                }
                // The start event uses the elapsed realtime returned by startLoading for this
                // load.
                this.eventDispatcher.loadStarted(
                    LoadEventInfo(
                        loadable.loadTaskId, loadable.dataSpec, startLoadingResult
                    ), loadable.type
                )
            }
        }
    }

    override fun releaseSourceInternal() {
        // Cancelling stops the refresh loop and any clock creation still in progress.
        scope?.cancel()
        this.loader?.release()
        this.loader = null
        this.manifest = null
        this.drmSessionManager.release()
    }

    /**
     * Defaults to the default DRM provider and error policy until the setters replace them.
     */
    class Factory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        private var drmSessionManagerProvider: DrmSessionManagerProvider = DefaultDrmSessionManagerProvider()
        private var loadErrorHandlingPolicy: LoadErrorHandlingPolicy = DefaultLoadErrorHandlingPolicy()

        override fun getSupportedTypes(): IntArray {
            return intArrayOf(C.DATA_TYPE_MANIFEST)
        }

        override fun createMediaSource(mediaItem: MediaItem): MediaSource {
            // The item must have a local configuration, whose URI is used as the manifest
            // location.
            return HespMediaSource(
                mediaItem.localConfiguration!!.uri,
                mediaItem,
                dataSourceFactory,
                loadErrorHandlingPolicy,
                drmSessionManagerProvider.get(mediaItem)
            )
        }

        /**
         * Affects only sources created after this call and returns the factory for chaining.
         */
        override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): Factory {
            this.drmSessionManagerProvider = drmSessionManagerProvider
            return this
        }


        /**
         * Like the DRM setter, this is used only by sources created afterwards.
         */
        override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): Factory {
            this.loadErrorHandlingPolicy = loadErrorHandlingPolicy
            return this
        }
    }
}
