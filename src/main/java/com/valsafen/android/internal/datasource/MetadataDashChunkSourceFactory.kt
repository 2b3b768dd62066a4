/*
 * Builds DASH chunk sources whose data sources tag every DataSpec they open with metadata.
 * Upstream data sources are wrapped by one shared MetadataDataSource.Factory, which is handed to a
 * DefaultDashChunkSource.Factory that does the actual chunk source work. Before each delegation,
 * createDashChunkSource writes the media data type and that call's track type into the shared
 * factory. The metadata therefore comes from whatever values the factory holds when its
 * createDataSource runs. The remaining overrides only forward configuration to the wrapped
 * factory.
 */
package com.valsafen.android.internal.datasource

import androidx.annotation.Nullable
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.dash.BaseUrlExclusionList
import androidx.media3.exoplayer.dash.DashChunkSource
import androidx.media3.exoplayer.dash.DefaultDashChunkSource
import androidx.media3.exoplayer.dash.PlayerEmsgHandler.PlayerTrackEmsgHandler
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.CmcdConfiguration
import androidx.media3.exoplayer.upstream.LoaderErrorThrower
import androidx.media3.extractor.text.SubtitleParser

@OptIn(UnstableApi::class)
internal class MetadataDashChunkSourceFactory(dataSourceFactory: DataSource.Factory) :
    DashChunkSource.Factory {

    /**
     * Single instance shared by all chunk sources from this factory; its mutable dataType and
     * trackType are the state that createDashChunkSource changes.
     */
    private val metadataDataSourceFactory = MetadataDataSource.Factory(dataSourceFactory)
    private val chunkSourceFactory = DefaultDashChunkSource.Factory(metadataDataSourceFactory)

    override fun createDashChunkSource(
        manifestLoaderErrorThrower: LoaderErrorThrower,
        manifest: DashManifest,
        baseUrlExclusionList: BaseUrlExclusionList,
        periodIndex: Int,
        adaptationSetIndices: IntArray,
        trackSelection: ExoTrackSelection,
        trackType: Int,
        elapsedRealtimeOffsetMs: Long,
        enableEventMessageTrack: Boolean,
        closedCaptionFormats: List<Format>,
        playerTrackEmsgHandler: PlayerTrackEmsgHandler?,
        transferListener: TransferListener?,
        playerId: PlayerId,
        @Nullable cmcdConfiguration: CmcdConfiguration?
    ): DashChunkSource {
        // Data sources created for this chunk source carry media data type and the track type as metadata
        metadataDataSourceFactory.dataType = C.DATA_TYPE_MEDIA
        // Overwritten on each call, so after a video call followed by an audio call the shared
        // factory holds the audio track type from then on; useForBandwidthMeasurement is never set
        // here and stays false.
        metadataDataSourceFactory.trackType = trackType
        return chunkSourceFactory.createDashChunkSource(
            manifestLoaderErrorThrower,
            manifest,
            baseUrlExclusionList,
            periodIndex,
            adaptationSetIndices,
            trackSelection,
            trackType,
            elapsedRealtimeOffsetMs,
            enableEventMessageTrack,
            closedCaptionFormats,
            playerTrackEmsgHandler,
            transferListener,
            playerId,
            cmcdConfiguration
        )
    }

    override fun getOutputTextFormat(sourceFormat: Format): Format {
        return chunkSourceFactory.getOutputTextFormat(sourceFormat)
    }

    /**
     * Configuration calls change the wrapped factory but return this wrapper, so chained callers
     * keep going through createDashChunkSource above and its metadata setup.
     */
    override fun setSubtitleParserFactory(subtitleParserFactory: SubtitleParser.Factory): DashChunkSource.Factory {
        return this.apply { chunkSourceFactory.setSubtitleParserFactory(subtitleParserFactory) }
    }

    override fun experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction: Boolean): DashChunkSource.Factory {
        return this.apply { chunkSourceFactory.experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction) }
    }

    override fun experimentalSetCodecsToParseWithinGopSampleDependencies(codecsToParseWithinGopSampleDependencies: Int): DashChunkSource.Factory {
        return this.apply { chunkSourceFactory.experimentalSetCodecsToParseWithinGopSampleDependencies(codecsToParseWithinGopSampleDependencies) }
    }
}
