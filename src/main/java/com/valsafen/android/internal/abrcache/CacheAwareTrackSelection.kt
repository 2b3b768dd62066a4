/*
 * An adaptive track selection that, while a cache or persistent storage is present, only accepts
 * formats whose next or queued segment is already stored. The first time an update finds no stored
 * segment, it switches for good to normal bandwidth-based adaptation. updateSelectedTrack and
 * evaluateQueueSize put the current queue and chunk iterators into fields only for the length of
 * the base-class call, so canSelectFormat, which the base class calls back, can look at them.
 * After that switch, an optional strategy pins selection to one format until a shared
 * PlaybackState records that the first chunk has loaded. The nested Factory builds instances from
 * the base tuning values plus cache, storage and strategy.
 */
package com.valsafen.android.internal.abrcache

import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.Clock
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.exoplayer.source.chunk.MediaChunk
import androidx.media3.exoplayer.source.chunk.MediaChunkIterator
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.upstream.BandwidthMeter

import com.google.common.collect.ImmutableList
import com.valsafen.android.api.abr.AbrStrategyConfiguration
import com.valsafen.android.api.abr.AbrStrategyType
import com.valsafen.android.core.cache.PersistentStorage
import com.valsafen.android.internal.cache2.createSegmentEntryKey

import kotlinx.coroutines.runBlocking

@UnstableApi
internal class CacheAwareTrackSelection(
    private val cache: Cache?,
    private val cacheKeyFactory: CacheKeyFactory = CacheKeyFactory.DEFAULT,
    private val storage: PersistentStorage?,
    private val abrStrategy: AbrStrategyConfiguration?,
    group: TrackGroup,
    tracks: IntArray,
    type: Int,
    private val bandwidthMeter: BandwidthMeter,
    minDurationForQualityIncreaseMs: Long,
    maxDurationForQualityDecreaseMs: Long,
    minDurationToRetainAfterDiscardMs: Long,
    maxWidthToDiscard: Int,
    maxHeightToDiscard: Int,
    bandwidthFraction: Float,
    bufferedFractionToLiveEdgeForQualityIncrease: Float,
    adaptationCheckpoints: List<AdaptiveTrackSelection.AdaptationCheckpoint>,
    clock: Clock
) : AdaptiveTrackSelection(
    group,
    tracks,
    type,
    bandwidthMeter,
    minDurationForQualityIncreaseMs,
    maxDurationForQualityDecreaseMs,
    minDurationToRetainAfterDiscardMs,
    maxWidthToDiscard,
    maxHeightToDiscard,
    bandwidthFraction,
    bufferedFractionToLiveEdgeForQualityIncrease,
    adaptationCheckpoints,
    clock
) {

    // this flag indicates what we should do in case we cannot find any cached chunks
    private var selectCachedChunksOnly: Boolean = cache != null || storage != null

    /**
     * Non-null only during the base evaluateQueueSize or updateSelectedTrack call; canSelectFormat
     * throws if it finds this null while cached-only mode is on.
     */
    private var queue: List<MediaChunk>? = null
    /**
     * Indexed by selection index, matching indexOf(format); it is set only during
     * updateSelectedTrack, so during evaluateQueueSize canSelectFormat can check only the queue.
     */
    private var mediaChunkIterators: Array<out MediaChunkIterator>? = null
    /**
     * Set by canSelectFormat within one updateSelectedTrack pass and cleared at the start of each
     * pass, so it tells whether any format was accepted because of stored data.
     */
    private var foundCachedChunk = false

    /**
     * Must be assigned before the first updateSelectedTrack or isTrackExcluded call, or access
     * throws; the factory below does not assign it.
     */
    internal lateinit var state: PlaybackState

    public override fun canSelectFormat(format: Format, effectiveBitrate: Int, maxDurationUs: Long): Boolean {
        if (!selectCachedChunksOnly) {
            return super.canSelectFormat(format, effectiveBitrate, maxDurationUs)
        }

        // indexOf returns -1 for a format outside this selection, and getOrNull turns that into
        // null, so only the queue check runs.
        val mediaChunkIterator = mediaChunkIterators?.getOrNull(indexOf(format))
        if (mediaChunkIterator != null) {
            // Resetting before and after the peek leaves the iterator at its start for the base
            // class and for any fallback pass.
            mediaChunkIterator.reset()
            val hasNext = mediaChunkIterator.next()
            val next: DataSpec? = if (hasNext) mediaChunkIterator.getDataSpec() else null
            mediaChunkIterator.reset()
            if (next != null && isSegmentCached(next)) {
                foundCachedChunk = true
                return true
            }
        }

        val queue = this.queue ?: error("Required value was null.")
        // Only queued chunks of exactly this format count; an empty queue goes straight to false.
        if (queue.isNotEmpty()) {
            for (chunk in queue) {
                if (chunk.trackFormat == format) {
                    val dataSpec = chunk.dataSpec
                    if (isSegmentCached(dataSpec)) {
                        foundCachedChunk = true
                        return true
                    }
                }
            }
        }
        return false
    }

    override fun evaluateQueueSize(playbackPositionUs: Long, queue: List<out MediaChunk>): Int {
        // The base evaluateQueueSize can call back into canSelectFormat, which needs the queue;
        // clearing it afterwards stops a stale list from being read later.
        this.queue = queue
        val size = super.evaluateQueueSize(playbackPositionUs, queue)
        this.queue = null
        return size
    }

    override fun updateSelectedTrack(
        playbackPositionUs: Long,
        bufferedDurationUs: Long,
        availableDurationUs: Long,
        queue: List<out MediaChunk>,
        mediaChunkIterators: Array<out MediaChunkIterator>
    ) {
        // Any buffered media or more than one queued chunk marks the first chunk as loaded;
        // nothing in this class sets the flag back to false.
        if (bufferedDurationUs > 0 || queue.size > 1) {
            state.hasLoadedFirstChunk = true
        }
        if (selectCachedChunksOnly) {
            foundCachedChunk = false
            this.queue = queue
            this.mediaChunkIterators = mediaChunkIterators
            super.updateSelectedTrack(playbackPositionUs, bufferedDurationUs, availableDurationUs, queue, mediaChunkIterators)
            this.queue = null
            this.mediaChunkIterators = null
            // If no format had a stored segment, the cached-only pass chose nothing, so
            // cached-only mode is switched off for the rest of this instance's life and selection
            // runs again with plain adaptive logic.
            if (foundCachedChunk) {
                return
            } else {
                // fall back to default selection behaviour
                selectCachedChunksOnly = false
                // Puts each iterator back at its first chunk before the second base-class pass.
                mediaChunkIterators.forEach { it.reset() }
            }
        }
        super.updateSelectedTrack(playbackPositionUs, bufferedDurationUs, availableDurationUs, queue, mediaChunkIterators)
    }

    override fun isTrackExcluded(index: Int, nowMs: Long): Boolean {
        // This applies only after cached-only mode is off and before the first chunk has loaded:
        // every track except the strategy's format is reported as excluded, which forces that
        // format.
        if (!selectCachedChunksOnly && abrStrategy != null && !state.hasLoadedFirstChunk) {
            val format = getFormatForStrategy(abrStrategy)
            return this.getFormat(index) != format
        }
        return super.isTrackExcluded(index, nowMs)
    }

    /**
     * Base track selections order tracks by descending bitrate, so tracks.first() is the highest
     * bitrate and tracks.last() the lowest. With bitrates 3000000, 1500000 and 600000, BANDWIDTH
     * with an estimate of 2000000 picks 1500000; with 400000 no track fits, so it falls back to
     * 600000.
     */
    fun getFormatForStrategy(abrStrategy: AbrStrategyConfiguration): Format {
        return when (abrStrategy.type) {
            AbrStrategyType.PERFORMANCE -> {
                trackGroup.getFormat(tracks.last())
            }

            AbrStrategyType.QUALITY -> {
                trackGroup.getFormat(tracks.first())
            }

            AbrStrategyType.BANDWIDTH -> {
                // A bitrate in the strategy metadata takes precedence over the meter's current
                // estimate.
                val bitrate = abrStrategy.metadata?.bitrate?.toLong() ?: bandwidthMeter.bitrateEstimate
                val fallbackIndex = tracks.last()
                val trackIndex = tracks.firstOrNull {
                    val trackBitrate = trackGroup.getFormat(it).bitrate
                    trackBitrate != Format.NO_VALUE && trackBitrate <= bitrate
                } ?: fallbackIndex
                trackGroup.getFormat(trackIndex)
            }
        }
    }

    /**
     * Returns true when the segment described by [dataSpec] is in the cache or in the persistent storage.
     *
     * @param dataSpec The segment to look up
     * @return true when the segment is stored, false otherwise
     */
    fun isSegmentCached(dataSpec: DataSpec): Boolean {
        cache?.let {
            val key = cacheKeyFactory.buildCacheKey(dataSpec)
            // A positive result means bytes starting at dataSpec.position are cached; zero or a
            // negative value means nothing is cached at that position.
            val cachedLength = it.getCachedLength(key, dataSpec.position, dataSpec.length)
            if (cachedLength > 0) return true
        }
        // runBlocking blocks the calling thread until the storage lookup finishes; this check runs
        // only if the cache check did not return true.
        return storage != null && runBlocking { storage.segments.contains(dataSpec.createSegmentEntryKey()) }
    }


    internal class Factory(

        private val cache: Cache?,
        private val cacheKeyFactory: CacheKeyFactory = CacheKeyFactory.DEFAULT,
        private val storage: PersistentStorage?,
        minDurationForQualityIncreaseMs: Int = AdaptiveTrackSelection.DEFAULT_MIN_DURATION_FOR_QUALITY_INCREASE_MS,
        maxDurationForQualityDecreaseMs: Int = AdaptiveTrackSelection.DEFAULT_MAX_DURATION_FOR_QUALITY_DECREASE_MS,
        minDurationToRetainAfterDiscardMs: Int = AdaptiveTrackSelection.DEFAULT_MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS,
        maxWidthToDiscard: Int = AdaptiveTrackSelection.DEFAULT_MAX_WIDTH_TO_DISCARD,
        maxHeightToDiscard: Int = AdaptiveTrackSelection.DEFAULT_MAX_HEIGHT_TO_DISCARD,
        bandwidthFraction: Float = AdaptiveTrackSelection.DEFAULT_BANDWIDTH_FRACTION,
        bufferedFractionToLiveEdgeForQualityIncrease: Float = AdaptiveTrackSelection.DEFAULT_BUFFERED_FRACTION_TO_LIVE_EDGE_FOR_QUALITY_INCREASE,
        private val clock: Clock = Clock.DEFAULT

    ) : AdaptiveTrackSelection.Factory(
        minDurationForQualityIncreaseMs,
        maxDurationForQualityDecreaseMs,
        minDurationToRetainAfterDiscardMs,
        maxWidthToDiscard,
        maxHeightToDiscard,
        bandwidthFraction,
        bufferedFractionToLiveEdgeForQualityIncrease,
        clock
    ) {

        /**
         * Copies are kept here so createAdaptiveTrackSelection can pass them on, with the
         * durations widened to Long.
         */
        private val minDurationForQualityIncreaseMs: Int = minDurationForQualityIncreaseMs
        private val maxDurationForQualityDecreaseMs: Int = maxDurationForQualityDecreaseMs
        private val minDurationToRetainAfterDiscardMs: Int = minDurationToRetainAfterDiscardMs
        private val maxWidthToDiscard: Int = maxWidthToDiscard
        private val maxHeightToDiscard: Int = maxHeightToDiscard
        private val bandwidthFraction: Float = bandwidthFraction
        private val bufferedFractionToLiveEdgeForQualityIncrease: Float = bufferedFractionToLiveEdgeForQualityIncrease

        /**
         * Read on each createAdaptiveTrackSelection call, so a change affects only selections
         * created afterwards.
         */
        var abrStrategy: AbrStrategyConfiguration? = null

        override fun createAdaptiveTrackSelection(
            group: TrackGroup,
            tracks: IntArray,
            type: Int,
            bandwidthMeter: BandwidthMeter,
            adaptationCheckpoints: ImmutableList<AdaptiveTrackSelection.AdaptationCheckpoint>
        ): AdaptiveTrackSelection {
            return CacheAwareTrackSelection(
                cache,
                cacheKeyFactory,
                storage,
                abrStrategy,
                group,
                tracks,
                type,
                bandwidthMeter,
                minDurationForQualityIncreaseMs.toLong(),
                maxDurationForQualityDecreaseMs.toLong(),
                minDurationToRetainAfterDiscardMs.toLong(),
                maxWidthToDiscard,
                maxHeightToDiscard,
                bandwidthFraction,
                bufferedFractionToLiveEdgeForQualityIncrease,
                adaptationCheckpoints,
                clock
            )
        }

    }

    /**
     * One mutable flag that updateSelectedTrack sets and isTrackExcluded reads.
     */
    class PlaybackState {
        var hasLoadedFirstChunk = false
    }
}
