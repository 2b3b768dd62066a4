/*
 * Loads one HESP track as fragmented MP4 and hands its samples to the player, with side queues for
 * embedded captions and emsg timecodes. continueLoading first requests an initialization segment,
 * then continuation segments whose number and byte offset come from the emsg init data that
 * emsgOutput exposes, advancing the number after each request. The shared FragmentedMp4Extractor
 * parses each load into three SampleQueues: text tracks go to the captions queue and all other
 * tracks to the primary queue, which also records the latest sample time as the next load
 * position. A seek, or a selection with a different format, clears hasInitializer and hspcIndex,
 * so loading restarts from an initialization segment. Loader callbacks report load events and then
 * ask the callback to call continueLoading again.
 */
package com.valsafen.android.internal.hesp2

import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.media3.exoplayer.source.SampleQueue
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.source.SequenceableLoader
import androidx.media3.exoplayer.source.chunk.MediaChunkIterator
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.Loader
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.mp4.FragmentedMp4Extractor
import androidx.media3.extractor.text.SubtitleParser
import com.valsafen.android.internal.datasource.DataSpecMetadata
import com.valsafen.android.internal.datasource.formats
import com.valsafen.android.internal.hesp.TimestampsHandler
import java.io.IOException
import kotlin.math.max
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Serves as the player's SampleStream for the primary track, as its own SequenceableLoader, as the
 * Loader callback for its HespLoadables and as the receiver of emsg timestamps.
 */
class HespSampleStream(
        private val primaryTrackType: Int,
        private var nextLoadPosition: Long,
        private val callback: SequenceableLoader.Callback<HespSampleStream>,
        private var trackSelection: ExoTrackSelection,
        private val latencyCalculator: LatencyCalculator,
        private val clock: ServerClock,
        private val dataSourceFactory: DataSource.Factory,
        private val transferListener: TransferListener,
        private val loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
        private val mediaSourceEventDispatcher: MediaSourceEventListener.EventDispatcher,
        allocator: Allocator,
        drmSessionManager: DrmSessionManager,
        drmEventDispatcher: DrmSessionEventListener.EventDispatcher,
        private val embeddedCaptions: TrackGroup?,
        private val embeddedTimecodes: TrackGroup?,
        private val tracksModel: TracksModel,
) :
        SampleStream,
        SequenceableLoader,
        TimestampsHandler,
        Loader.Callback<HespLoadable> {

    /**
     * Runs at most one HespLoadable at a time, because continueLoading starts nothing while it is
     * loading.
     */
    private val loader = Loader("HespSampleStream")
    /**
     * Backs readData, skipData, isReady and the buffered position.
     */
    private val primarySampleQueue = SampleQueue.createWithDrm(allocator, drmSessionManager, drmEventDispatcher)
    private val embeddedCaptionsSampleQueue = SampleQueue.createWithDrm(allocator, drmSessionManager, drmEventDispatcher)
    /**
     * Filled through emsgOutput rather than an extractor track, so init sets its format directly.
     */
    private val embeddedTimecodesSampleQueue = SampleQueue.createWithDrm(allocator, drmSessionManager, drmEventDispatcher)
    /**
     * Format of the selected track; it picks the quality used for URLs, and a selection with a
     * different format restarts loading from initialization.
     */
    private var format: Format = trackSelection.trackGroup.getFormat(trackSelection.selectedIndexInTrackGroup)
    private val emsgOutput = EmsgTrackOutput(this, embeddedTimecodesSampleQueue)
    /**
     * Replaced with a fresh instance after each cancelled load, so the next load is parsed from
     * new extractor state.
     */
    private var extractor: FragmentedMp4Extractor
    /**
     * Builds a new output wrapper on every track call, but each wrapper writes into one of the
     * same two queues.
     */
    private val extractorOutput = object : ExtractorOutput {
        override fun track(id: Int, type: Int): TrackOutput {
            return when (type) {
                C.TRACK_TYPE_TEXT -> SampleQueueTrackOutput(embeddedCaptionsSampleQueue)
                else -> LoadPositionTrackOutput(primarySampleQueue)
            }
        }

        // Track-end and seek-map events are ignored, because seeking is done by seekToUs resetting
        // the queues and the load state.
        override fun endTracks() {}
        override fun seekMap(seekMap: SeekMap) {}
    }
    /**
     * Time of the last buffer handed to the renderer, in microseconds, which triggerAbr uses as
     * the playback position.
     */
    private var currentPositionUs: Long = 0

    /**
     * Set once an initialization request is built; seekToUs and a format change clear it, so the
     * next load fetches initialization first.
     */
    private var hasInitializer = false
    /**
     * Number and byte offset of the next continuation segment; it stays null until it is taken
     * from emsg init data, and a seek or format change nulls it again.
     */
    private var hspcIndex: HspcIndex? = null

    init {
        // Flags 0 with no timestamp adjuster or sideloaded track; caption formats come from the
        // embedded captions group, and emsg samples go to emsgOutput.
        extractor = FragmentedMp4Extractor(
                SubtitleParser.Factory.UNSUPPORTED,
                0,
                null,
                null,
                embeddedCaptions?.formats ?: emptyList(),
                emsgOutput
        )
        // The timecode queue takes the first format of the timecode group.
        embeddedTimecodes?.let { embeddedTimecodesSampleQueue.format(it.getFormat(0)) }

        // Binds the extractor to extractorOutput; this must happen before any loadable feeds data
        // to it.
        extractor.init(extractorOutput)
    }

    /**
     * Passes loadingFinished as false, so readiness depends only on queued samples.
     */
    override fun isReady() = primarySampleQueue.isReady(false)

    /**
     * Rethrows load errors held by the loader first, then errors raised by the primary queue.
     */
    override fun maybeThrowError() {
        loader.maybeThrowError()
        primarySampleQueue.maybeThrowError()
    }

    override fun readData(formatHolder: FormatHolder, buffer: DecoderInputBuffer, readFlags: Int): Int {
        val result = primarySampleQueue.read(formatHolder, buffer, readFlags, false)
        // On a format read, merges the manifest information of the selected format into the parsed
        // one; on a buffer read, records the buffer time for triggerAbr.
        when (result) {
            C.RESULT_FORMAT_READ -> formatHolder.format = formatHolder.format?.withManifestFormatInfo(format)
            C.RESULT_BUFFER_READ -> currentPositionUs = buffer.timeUs
            else -> { }
        }
        return result
    }

    override fun skipData(positionUs: Long): Int {
        // End of input is not allowed here, so only samples up to positionUs count as skipped.
        val skipCount = primarySampleQueue.getSkipCount(positionUs, false)
        primarySampleQueue.skip(skipCount)
        return skipCount
    }

    /**
     * Returns Long.MIN_VALUE while the primary queue is empty, which triggerAbr clamps.
     */
    override fun getBufferedPositionUs() = primarySampleQueue.largestQueuedTimestampUs

    /**
     * Moved forward by LoadPositionTrackOutput to each parsed sample time, and reset by seekToUs.
     */
    override fun getNextLoadPositionUs() = nextLoadPosition

    override fun continueLoading(loadingInfo: LoadingInfo): Boolean {
        // Returns false when a load is running, when the loader failed fatally, when the format
        // has no quality in tracksModel, or when no continuation index is known yet.
        if (loader.isLoading || loader.hasFatalError()) return false

        val quality = tracksModel.formatToQuality(format) ?: return false

        val loadable =
                if (!hasInitializer) {
                    // Passes the next load position, converted to a Duration, to the quality's
                    // initialization URL, so after a seek the request carries the sought time.
                    val dataSpec = DataSpec.Builder()
                            .setUri(quality.initializationUrl(nextLoadPositionUs.toDuration(DurationUnit.MICROSECONDS)))
                            .setCustomData(DataSpecMetadata(C.DATA_TYPE_MEDIA_INITIALIZATION, primaryTrackType))
                            .build()
                    // Set when the request is built; retries of this load are done inside the
                    // loader, not by another continueLoading call.
                    hasInitializer = true
                    HespLoadable(dataSourceFactory, dataSpec, extractor, transferListener, format, trackSelection, C.DATA_TYPE_MEDIA_INITIALIZATION)
                } else {
                    // Uses the stored index, or else one built from emsg init data that arrived
                    // during an earlier load. Example: init data with number 5 and offset 1200
                    // requests segment 5 from byte 1200, then stores index 6 at offset 0.
                    val index = hspcIndex ?: emsgOutput.emsgInitData?.let { HspcIndex.from(it) } ?: return false;
                    val dataSpec = DataSpec.Builder()
                            .setUri(quality.continuationUrl(index.number))
                            .setPosition(index.offset ?: 0)
                            .setCustomData(DataSpecMetadata(C.DATA_TYPE_MEDIA, primaryTrackType, true))
                            .build()
                    hspcIndex = HspcIndex(index.number + 1, 0)
                    HespLoadable(dataSourceFactory, dataSpec, extractor, transferListener, format, trackSelection, C.DATA_TYPE_MEDIA)
                }
        // MAX_RETRIES is the minimum retry count the loader allows before maybeThrowError reports
        // a failing load.
        loader.startLoading(loadable, this, MAX_RETRIES)
        return true
    }

    override fun isLoading() = loader.isLoading

    override fun reevaluateBuffer(positionUs: Long) {
        // Discards samples before positionUs only up to keyframes, never past the read position.
        primarySampleQueue.discardTo(positionUs, true, true)
        embeddedCaptionsSampleQueue.discardTo(positionUs, true, true)
        embeddedTimecodesSampleQueue.discardTo(positionUs, true, true)
    }

    /**
     * Like reevaluateBuffer, except the caller chooses whether discarding stops at keyframes.
     */
    fun discardBuffer(positionUs: Long, toKeyframe: Boolean) {
        primarySampleQueue.discardTo(positionUs, toKeyframe, true)
        embeddedCaptionsSampleQueue.discardTo(positionUs, toKeyframe, true)
        embeddedTimecodesSampleQueue.discardTo(positionUs, toKeyframe, true)
    }

    fun seekToUs(positionUs: Long) {
        // Cancelling goes through onLoadCanceled, which replaces the extractor before the queues
        // are emptied and the load state is cleared.
        if (loader.isLoading)
            loader.cancelLoading()
        primarySampleQueue.reset()
        embeddedCaptionsSampleQueue.reset()
        embeddedTimecodesSampleQueue.reset()
        currentPositionUs = positionUs
        hasInitializer = false
        hspcIndex = null
        nextLoadPosition = positionUs
    }

    /**
     * Lets the selection choose from buffer state, then applies the result, which only restarts
     * loading if the selected format changed.
     */
    fun triggerAbr() {
        if (loader.hasFatalError()) return

        // Example: buffered 12_000_000 µs, current 10_000_000 µs gives 2_000_000 µs. The clamp
        // yields 0 when the queue is empty (Long.MIN_VALUE) or behind playback, with no overflow.
        val bufferedDurationUs = max(bufferedPositionUs, currentPositionUs) - currentPositionUs
        // No chunk history or chunk iterators are passed, and the available duration of the live
        // stream is unknown, so the choice rests on buffer state alone.
        trackSelection.updateSelectedTrack(currentPositionUs, bufferedDurationUs, C.TIME_UNSET, emptyList(), arrayOf(MediaChunkIterator.EMPTY))
        updateTrackSelection(trackSelection)
    }

    /**
     * Always stores the selection; if the format is unchanged the running load and index are kept,
     * otherwise the load is cancelled and initialization restarts. Queued samples stay in both
     * cases.
     */
    fun updateTrackSelection(selection: ExoTrackSelection) {
        this.trackSelection = selection
        val newFormat = selection.trackGroup.getFormat(selection.selectedIndexInTrackGroup)
        if (format == newFormat) return
        if (loader.isLoading)
            loader.cancelLoading()
        format = newFormat
        hasInitializer = false
        hspcIndex = null
    }

    fun getPrimaryTrackType() = primaryTrackType

    /**
     * Seeks go to the requested position unchanged, with no snapping to sync points.
     */
    fun getAdjustedSeekPositionUs(positionUs: Long, seekParameters: SeekParameters) = positionUs

    fun release() {
        // Releasing the loader cancels any running load before the queues it writes into are
        // released.
        loader.release()
        primarySampleQueue.release()
        embeddedCaptionsSampleQueue.release()
        embeddedTimecodesSampleQueue.release()
    }

    /**
     * Picks the queue by equality with the groups given at construction; any other group throws.
     */
    fun getEmbeddedSampleStream(trackGroup: TrackGroup): SampleStream = when (trackGroup) {
        embeddedCaptions -> SampleQueueStream(embeddedCaptionsSampleQueue)
        embeddedTimecodes -> SampleQueueStream(embeddedTimecodesSampleQueue)
        else -> throw Exception("Unreachable")
    }

    override fun handleTimestamps(serverMediaTime: Long, expiration: Duration, presentationTime: Long) {
        // Pairs the server offset plus expiration with the server media time, stored as the video
        // reference when the selected group is video and as the audio reference for any other
        // type.
        val now = clock.serverOffset + expiration
        if (trackSelection.trackGroup.type == C.TRACK_TYPE_VIDEO)
            latencyCalculator.setLocalAbsoluteTimeAndServerMediaTimeEmsgVideoReference(now, serverMediaTime)
        else
            latencyCalculator.setLocalAbsoluteTimeAndServerMediaTimeEmsgAudioReference(now, serverMediaTime)
    }

    /**
     * Media start and end times are reported as C.TIME_UNSET, because a segment's time range is
     * not known at this point.
     */
    override fun onLoadCompleted(loadable: HespLoadable, elapsedRealtimeMs: Long, loadDurationMs: Long) {
        val loadEventInfo = LoadEventInfo(
                loadable.loadTaskId,
                loadable.dataSpec,
                loadable.dataSource.lastOpenedUri,
                loadable.dataSource.lastResponseHeaders,
                elapsedRealtimeMs,
                loadDurationMs,
                loadable.dataSource.bytesRead,
        )
        loadErrorHandlingPolicy.onLoadTaskConcluded(loadable.loadTaskId)
        mediaSourceEventDispatcher.loadCompleted(
                loadEventInfo,
                loadable.dataType,
                primaryTrackType,
                loadable.trackFormat,
                loadable.trackSelection.selectionReason,
                loadable.trackSelection.selectionData,
                C.TIME_UNSET,
                C.TIME_UNSET
        )
        // This asks the owner to schedule the next continueLoading, which builds the next
        // continuation request.
        callback.onContinueLoadingRequested(this)
    }

    override fun onLoadCanceled(loadable: HespLoadable, elapsedRealtimeMs: Long, loadDurationMs: Long, cause: Boolean) {
        val loadEventInfo = LoadEventInfo(
                loadable.loadTaskId,
                loadable.dataSpec,
                loadable.dataSource.lastOpenedUri,
                loadable.dataSource.lastResponseHeaders,
                elapsedRealtimeMs,
                loadDurationMs,
                loadable.dataSource.bytesRead,
        )
        loadErrorHandlingPolicy.onLoadTaskConcluded(loadable.loadTaskId)
        mediaSourceEventDispatcher.loadCanceled(
                loadEventInfo,
                loadable.dataType,
                primaryTrackType,
                loadable.trackFormat,
                loadable.trackSelection.selectionReason,
                loadable.trackSelection.selectionData,
                C.TIME_UNSET,
                C.TIME_UNSET,
        )

        // Rebuilt with the same settings as in init, so parser state from the interrupted segment
        // does not carry into the next load.
        extractor.release()
        extractor = FragmentedMp4Extractor(
                SubtitleParser.Factory.UNSUPPORTED,
                0,
                null,
                null,
                embeddedCaptions?.formats ?: emptyList(),
                emsgOutput
        )
        extractor.init(extractorOutput)

        // Resumes loading with the state that seekToUs or updateTrackSelection left behind.
        callback.onContinueLoadingRequested(this)
    }

    override fun onLoadError(
            loadable: HespLoadable,
            elapsedRealtimeMs: Long,
            loadDurationMs: Long,
            error: IOException,
            errorCount: Int
    ): Loader.LoadErrorAction {
        val loadEventInfo = LoadEventInfo(
                loadable.loadTaskId,
                loadable.dataSpec,
                loadable.dataSource.lastOpenedUri,
                loadable.dataSource.lastResponseHeaders,
                elapsedRealtimeMs,
                loadDurationMs,
                loadable.dataSource.bytesRead,
        )
        // Gives up once errorCount exceeds MAX_RETRIES or the policy returns C.TIME_UNSET.
        // Example: errorCount 7 is fatal whatever the policy says, while errorCount 3 retries
        // after the policy's delay.
        val retryDelayMs = if (errorCount > MAX_RETRIES)
            C.TIME_UNSET
        else
            loadErrorHandlingPolicy.getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo(loadEventInfo, MediaLoadData(loadable.dataType), error, errorCount))
        val loadErrorAction = if (retryDelayMs == C.TIME_UNSET)
            Loader.DONT_RETRY_FATAL
        else
            Loader.createRetryAction(false, retryDelayMs)
        val retry = loadErrorAction.isRetry
        mediaSourceEventDispatcher.loadError(
                loadEventInfo,
                loadable.dataType,
                primaryTrackType,
                loadable.trackFormat,
                loadable.trackSelection.selectionReason,
                loadable.trackSelection.selectionData,
                C.TIME_UNSET,
                C.TIME_UNSET,
                error,
                !retry
        )
        // The task is concluded for the policy only when no retry follows.
        if (!retry)
            loadErrorHandlingPolicy.onLoadTaskConcluded(loadable.loadTaskId)

        return loadErrorAction
    }

    /**
     * Forwards every TrackOutput call unchanged to one queue; it is open so that
     * LoadPositionTrackOutput can extend sampleMetadata.
     */
    open class SampleQueueTrackOutput(private val sampleQueue: SampleQueue) : TrackOutput {
        override fun format(format: Format) {
            sampleQueue.format(format)
        }

        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int) =
                sampleQueue.sampleData(input, length, allowEndOfInput, sampleDataPart)

        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
            sampleQueue.sampleData(data, length, sampleDataPart)
        }

        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
            sampleQueue.sampleMetadata(timeUs, flags, size, offset, cryptoData)
        }
    }

    // Records the last sample time so the next load continues from there.
    inner class LoadPositionTrackOutput(sampleQueue: SampleQueue) : SampleQueueTrackOutput(sampleQueue) {
        /**
         * Forwards first and then stores the time, so after a load nextLoadPosition holds the time
         * of the last sample the extractor committed.
         */
        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
            super.sampleMetadata(timeUs, flags, size, offset, cryptoData)
            nextLoadPosition = timeUs
        }
    }
}
