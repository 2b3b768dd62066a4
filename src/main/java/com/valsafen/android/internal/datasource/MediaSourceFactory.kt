/*
 * Builds a Media3 MediaSource for each item by choosing a factory from its MIME type: HLS, DASH,
 * HESP, or progressive for anything else. Each factory is created lazily and configured the same
 * way, with one shared subtitle parser factory, CMCD settings and subtitle parsing during
 * extraction. Before building, it applies the DRM provider and load-error policy stored by the
 * setters. If the item's SourceBundle extras list side-loaded text tracks, the result is a
 * MergingMediaSource with the main source first, followed by one progressive subtitle source per
 * track. Setters only affect sources created after they are called.
 */
package com.valsafen.android.internal.datasource

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.CmcdConfiguration
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleExtractor
import androidx.media3.extractor.text.SubtitleParser
import com.valsafen.android.api.cmcd.CMCDTransmissionMode
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TextTrackDescription
import com.valsafen.android.internal.dash.CeaDescriptorDashParser
import com.valsafen.android.internal.hesp2.HespMediaSource
import com.valsafen.android.internal.media.FallbackMediaSource
import com.valsafen.android.internal.source.enableLazyLoading
import com.valsafen.android.internal.subtitle.PassthroughTextExtractor
import com.valsafen.android.internal.subtitle.SubtitleFormatExtractor
import com.valsafen.android.internal.texttrack2.TextTrackMetadata
import java.util.UUID

@UnstableApi
internal class MediaSourceFactory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {

    private val extractorsFactory: ExtractorsFactory = DefaultExtractorsFactory()

    /**
     * One parser factory shared by all the stream factories and the text-track extractors, so the
     * supportsFormat answers used here match what the extractors can actually parse.
     */
    private val subtitleParserFactory = DefaultSubtitleParserFactory()
    /**
     * Chunkless preparation is off, so HLS preparation loads media chunks to learn the track
     * formats instead of relying on playlist attributes alone.
     */
    private val hlsMediaSourceFactory by lazy {
        val factory = HlsMediaSource.Factory(MetadataHlsDataSourceFactory(dataSourceFactory))
            .configureFactory()
            .setAllowChunklessPreparation(false)

        factory
    }

    private val dashMediaSourceFactory by lazy {
        val dashChunkSourceFactory = MetadataDashChunkSourceFactory(dataSourceFactory)
        // Manifest requests go through a MetadataDataSource tagged as C.DATA_TYPE_MANIFEST.
        // Segment requests go through the chunk source factory, and the manifest is parsed with
        // CeaDescriptorDashParser.
        val manifestDataSourceFactory = MetadataDataSource.Factory(
            dataSourceFactory
        ).apply {
            setDataType(C.DATA_TYPE_MANIFEST)
        }

        val factory = DashMediaSource.Factory(dashChunkSourceFactory, manifestDataSourceFactory)
            .configureFactory()
            .setManifestParser(CeaDescriptorDashParser())

        factory
    }

    private val hespMediaSourceFactory by lazy {
        HespMediaSource.Factory(dataSourceFactory).configureFactory()
    }

    private val progressiveMediaSourceFactory by lazy {
        ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).apply {
            configureFactory()
        }
    }

    /**
     * Both stay null until their setters are called. When null, the chosen factory keeps whatever
     * it already had, because each lazy factory is a single instance reused across items.
     */
    private var drmSessionManagerProvider: DrmSessionManagerProvider? = null
    private var loadErrorHandlingPolicy: LoadErrorHandlingPolicy? = null

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        // Throws IllegalStateException when the item has no extras, no local configuration or no
        // MIME type, so items must be built with a SourceBundle and an explicit MIME type.
        val bundle = SourceBundle.fromBundle(checkNotNull(mediaItem.mediaMetadata.extras))
        val mimeType = checkNotNull(checkNotNull(mediaItem.localConfiguration).mimeType)

        // Exact MIME matches only. For example, MimeTypes.APPLICATION_MPD selects DASH, while
        // video/mp4 or any unmatched type falls through to the progressive factory.
        val mediaSourceFactory = when {
            mimeType == MimeTypes.APPLICATION_M3U8 -> hlsMediaSourceFactory
            mimeType == MimeTypes.APPLICATION_MPD -> dashMediaSourceFactory
            mimeType == SourceType.HESP.mimeType -> hespMediaSourceFactory
            else -> progressiveMediaSourceFactory
        }
        // The first access here instantiates the selected lazy factory.
        drmSessionManagerProvider?.let(mediaSourceFactory::setDrmSessionManagerProvider)
        loadErrorHandlingPolicy?.let(mediaSourceFactory::setLoadErrorHandlingPolicy)

        val mediaSource = mediaSourceFactory.createMediaSource(mediaItem)
        // A merge happens only when there is at least one text track; otherwise the stream's own
        // source is returned unwrapped.
        return when {
            bundle.textTracks.isNotEmpty() -> mergeWithTextTracks(mediaSource, bundle.textTracks)
            else -> mediaSource
        }
    }

    override fun setDrmSessionManagerProvider(
        drmSessionManagerProvider: DrmSessionManagerProvider
    ): MediaSourceFactory {
        this.drmSessionManagerProvider = drmSessionManagerProvider
        return this
    }

    override fun setLoadErrorHandlingPolicy(
        loadErrorHandlingPolicy: LoadErrorHandlingPolicy
    ): MediaSourceFactory {
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy
        return this
    }

    fun getHlsMediaSourceFactory() = hlsMediaSourceFactory
    fun getHespMediaSourceFactory() = hespMediaSourceFactory
    fun getProgressiveMediaSourceFactory() = progressiveMediaSourceFactory
    fun getDashMediaSourceFactory() = dashMediaSourceFactory

    override fun getSupportedTypes() = intArrayOf(
        C.TYPE_HLS, C.TYPE_DASH, C.TYPE_OTHER
    )

    /**
     * Slot 0 holds the main source and track i goes to slot i + 1. For example, two tracks give an
     * array of size 3 with subtitles at 1 and 2. That same index is passed to
     * TrackFormatLoadErrorPolicy, so errors can be traced back to a slot.
     */
    fun mergeWithTextTracks(mediaSource: MediaSource, textTracks: List<TextTrackDescription>): MediaSource {
        val sources: Array<MediaSource?> = arrayOfNulls(textTracks.size + 1)
        sources[0] = mediaSource

        textTracks.forEachIndexed { index, trackDescription ->
            val sourceIndex = index + 1
            val uri = Uri.parse(trackDescription.src)
            // A missing track format maps to MimeTypes.TEXT_UNKNOWN. The metadata carries the
            // source URI and kind along with the format.
            val format = Format.Builder()
                .setLanguage(trackDescription.srclang)
                .setSelectionFlags(if (trackDescription.isDefault) C.SELECTION_FLAG_DEFAULT else 0)
                .setLabel(trackDescription.label)
                .setSampleMimeType(trackDescription.format?.asExoMimeType ?: MimeTypes.TEXT_UNKNOWN)
                .setMetadata(Metadata(TextTrackMetadata(uri, trackDescription.kind)))
                .build()
            // This decides both the extractor path in SubtitleExtractorsFactory and whether lazy
            // loading is enabled below.
            val supported = subtitleParserFactory.supportsFormat(format)
            // The fallback format describes already-parsed Media3 cues and records the original
            // text MIME type as its codecs. A cue replacement behavior is set only when the parser
            // supports the format, since only then can it be asked for one.
            val fallbackFormat = format.buildUpon().run {
                this.setSampleMimeType(MimeTypes.APPLICATION_MEDIA3_CUES)
                this.setCodecs(trackDescription.format?.asExoMimeType)
                if (supported) {
                    this.setCueReplacementBehavior(
                        subtitleParserFactory.getCueReplacementBehavior(format)
                    )
                }
                this.build()
            }

            val progressiveMediaSourceFactory = ProgressiveMediaSource.Factory(
                dataSourceFactory,
                SubtitleExtractorsFactory(subtitleParserFactory, format)
            )
            // Unsupported formats skip lazy loading and load normally through the format or
            // passthrough extractors.
            if (supported) {
                progressiveMediaSourceFactory.enableLazyLoading(
                    format = fallbackFormat,
                    durationUs = 0
                )
            }

            // Wrapping happens only if a policy was set before this call, and the wrapper is built
            // per track with that track's slot index.
            loadErrorHandlingPolicy?.let {
                progressiveMediaSourceFactory.setLoadErrorHandlingPolicy(
                    TrackFormatLoadErrorPolicy(it, sourceIndex, fallbackFormat)
                )
            }

            val subMediaItem = MediaItem.fromUri(uri)
            val subMediaSource = progressiveMediaSourceFactory.createMediaSource(subMediaItem)
            // Each subtitle source is wrapped in a FallbackMediaSource given the same
            // fallbackFormat used by the error policy.
            sources[sourceIndex] = FallbackMediaSource(
                fallbackFormat = fallbackFormat,
                mediaSource = subMediaSource
            )
        }

        // The loop fills every slot from 1 to the number of tracks and slot 0 is set earlier, so
        // requireNoNulls never finds a null here.
        return MergingMediaSource(*sources.requireNoNulls())
    }

    /**
     * Shared setup for every lazily built factory. It installs the shared parser factory and the
     * companion's CMCD factory, turns on subtitle parsing during extraction, and returns the
     * receiver so it can be chained.
     */
    fun <T: MediaSource.Factory> T.configureFactory(): T {
        this.setSubtitleParserFactory(subtitleParserFactory)
        this.setCmcdConfigurationFactory(cmcdConfigurationFactory)
        this.experimentalParseSubtitlesDuringExtraction(true)

        return this
    }

    /**
     * When the parser supports the format, a single SubtitleExtractor is offered. Otherwise the
     * progressive source is given SubtitleFormatExtractor and then PassthroughTextExtractor, in
     * that order.
     */
    class SubtitleExtractorsFactory(
        private val subtitleParserFactory: SubtitleParser.Factory,
        private val format: Format
    ) : ExtractorsFactory {
        override fun createExtractors(): Array<Extractor> {
            return if (subtitleParserFactory.supportsFormat(format)) {
                arrayOf(SubtitleExtractor(subtitleParserFactory.create(format), format))
            } else arrayOf(
                SubtitleFormatExtractor(format, subtitleParserFactory),
                PassthroughTextExtractor(format)
            )
        }
    }

    /**
     * Delegates to the wrapped policy, but rewrites the error info passed to the fallback and
     * retry decisions so each error names its text track.
     */
    class TrackFormatLoadErrorPolicy(
        private val policy: LoadErrorHandlingPolicy,
        private val sourceIndex: Int,
        private val trackFormat: Format
    ) : LoadErrorHandlingPolicy {

        override fun getFallbackSelectionFor(
            fallbackOptions: LoadErrorHandlingPolicy.FallbackOptions,
            loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo
        ): LoadErrorHandlingPolicy.FallbackSelection? {
            return policy.getFallbackSelectionFor(fallbackOptions, rewriteLoadErrorInfo(loadErrorInfo))
        }

        override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            return policy.getRetryDelayMsFor(rewriteLoadErrorInfo(loadErrorInfo))
        }

        override fun onLoadTaskConcluded(loadTaskId: Long) {
            policy.onLoadTaskConcluded(loadTaskId)
        }

        override fun getMinimumLoadableRetryCount(dataType: Int): Int {
            return policy.getMinimumLoadableRetryCount(dataType)
        }

        /**
         * An unknown track type becomes text, and a missing format falls back to the track's own
         * format. The format id is then prefixed with the slot index: with sourceIndex 2, id "en"
         * becomes "2:en" and a null id becomes "2:". All other fields are copied unchanged.
         */
        fun rewriteLoadErrorInfo(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): LoadErrorHandlingPolicy.LoadErrorInfo {
            val nestedMediaLoadData = loadErrorInfo.mediaLoadData
            val mediaLoadData = MediaLoadData(
                nestedMediaLoadData.dataType,
                if (nestedMediaLoadData.trackType == C.TRACK_TYPE_UNKNOWN) C.TRACK_TYPE_TEXT else nestedMediaLoadData.trackType,
                (nestedMediaLoadData.trackFormat ?: trackFormat).buildUpon().setId("$sourceIndex:${(nestedMediaLoadData.trackFormat ?: trackFormat).id ?: ""}").build(),
                nestedMediaLoadData.trackSelectionReason, nestedMediaLoadData.trackSelectionData,
                nestedMediaLoadData.mediaStartTimeMs, nestedMediaLoadData.mediaEndTimeMs
            )
            return LoadErrorHandlingPolicy.LoadErrorInfo(
                loadErrorInfo.loadEventInfo,
                mediaLoadData,
                loadErrorInfo.exception, loadErrorInfo.errorCount
            )
        }
    }

    /**
     * Adds no overrides, so the RequestConfig interface defaults apply to every request.
     */
    class CmcdRequestConfig : CmcdConfiguration.RequestConfig

    companion object {

        /**
         * Returns null for DISABLED, so that item sends no CMCD data. Otherwise it picks header or
         * query mode, uses a fresh random UUID as the session id on each call, and uses the item's
         * mediaId as the content id. It requires SourceBundle extras just like createMediaSource.
         */
        fun createCmcdConfiguration(mediaItem: MediaItem): CmcdConfiguration? {
            val bundle = SourceBundle.fromBundle(checkNotNull(mediaItem.mediaMetadata.extras))
            val cmcdRequestMode = when (bundle.typedSource.cmcdTransmissionMode) {
                CMCDTransmissionMode.DISABLED -> return null
                CMCDTransmissionMode.HTTP_HEADER -> CmcdConfiguration.MODE_REQUEST_HEADER
                CMCDTransmissionMode.QUERY_ARGUMENT -> CmcdConfiguration.MODE_QUERY_PARAMETER
            }
            return CmcdConfiguration(
                UUID.randomUUID().toString(),
                mediaItem.mediaId,
                CmcdRequestConfig(),
                cmcdRequestMode
            )
        }

        /**
         * Lives in the companion, so every factory instance shares it.
         */
        private val cmcdConfigurationFactory = CmcdConfiguration.Factory { mediaItem -> createCmcdConfiguration(mediaItem) }
    }
}
