/*
 * Creates HLS chunk extractors by delegating to another HlsExtractorFactory. Any extractor that
 * reports itself reusable is wrapped in ReusableChunkExtractor, and non-reusable ones are returned
 * unchanged. The remaining methods forward to the inner factory, and the builder-style setters
 * return this wrapper so that chained calls keep going through it.
 */
package com.valsafen.android.internal.hls

import android.net.Uri
import androidx.media3.common.Format
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.hls.HlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.text.SubtitleParser

class HlsExtractorFactoryWrapper internal constructor(private val factory: HlsExtractorFactory) : HlsExtractorFactory {

    override fun createExtractor(
        uri: Uri,
        format: Format,
        muxedCaptionFormats: List<Format>?,
        timestampAdjuster: TimestampAdjuster,
        responseHeaders: Map<String, List<String>>,
        sniffingExtractorInput: ExtractorInput,
        playerId: PlayerId
    ): HlsMediaChunkExtractor {
        val extractor = factory.createExtractor(uri, format, muxedCaptionFormats, timestampAdjuster, responseHeaders, sniffingExtractorInput, playerId)
        // Only reusable extractors are wrapped, so only they get the deferred endTracks behaviour
        // of ExtractorOutputWrapper.
        return if (extractor.isReusable) ReusableChunkExtractor(extractor) else extractor
    }

    override fun getOutputTextFormat(sourceFormat: Format): Format {
        return factory.getOutputTextFormat(sourceFormat)
    }

    override fun experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction: Boolean): HlsExtractorFactoryWrapper {
        factory.experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction)
        // Returns the wrapper rather than the inner factory's result, so a chain of setters does
        // not drop the wrapping.
        return this
    }

    override fun setSubtitleParserFactory(subtitleParserFactory: SubtitleParser.Factory): HlsExtractorFactoryWrapper {
        factory.setSubtitleParserFactory(subtitleParserFactory)
        return this
    }
}
