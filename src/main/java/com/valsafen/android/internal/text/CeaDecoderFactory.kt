package com.valsafen.android.internal.text

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.text.SubtitleDecoderFactory
import androidx.media3.extractor.text.SubtitleDecoder
import androidx.media3.extractor.text.cea.Cea608Decoder
import androidx.media3.extractor.text.cea.Cea708Decoder

/**
 * A factory for creating instances of [SubtitleDecoder] specifically configured for CEA-608 and CEA-708
 * subtitles. Implements [SubtitleDecoderFactory] to provide a standard way of
 * creating subtitle decoders.
 *
 * The factory supports creating decoders for the following MIME types:
 * - "application/cea-708": For CEA-708 subtitles
 * - "application/cea-608": For CEA-608 subtitles
 * - "application/x-mp4-cea-608": For MP4-embedded CEA-608 subtitles
 *
 * @see SubtitleDecoderFactory
 * @see SubtitleDecoder
 * @see Cea708Decoder
 * @see Cea608Decoder
 */
internal object CeaDecoderFactory : SubtitleDecoderFactory {

    /**
     * Creates a subtitle decoder for the specified format. The type of decoder created depends on the
     * MIME type specified in the [Format].
     *
     * @param format The format of the subtitle track, including MIME type and other relevant properties.
     * @return A [SubtitleDecoder] instance suited for the specified format.
     * @throws IllegalArgumentException If the MIME type is not supported by this factory.
     *
     * @see Cea708Decoder for CEA-708 decoding.
     * @see Cea608Decoder for CEA-608 decoding.
     */
    override fun createDecoder(format: Format): SubtitleDecoder {
        // The MIME type may be null; a null or unlisted type reaches the else branch and throws.
        val subtitleType = format.sampleMimeType
        return when (subtitleType) {
            MimeTypes.APPLICATION_CEA708 -> {
                val accessibilityChannel = format.accessibilityChannel
                // Only the CEA-708 decoder receives the format's initialization data.
                Cea708Decoder(accessibilityChannel, format.initializationData)
            }

            // Both CEA-608 MIME types share one branch, so the decoder is given the actual type to
            // tell the plain and MP4-embedded variants apart.
            MimeTypes.APPLICATION_CEA608,
            MimeTypes.APPLICATION_MP4CEA608 -> {
                // The data channel timeout is the decoder's own minimum constant.
                Cea608Decoder(subtitleType, format.accessibilityChannel, Cea608Decoder.MIN_DATA_CHANNEL_TIMEOUT_MS)
            }

            else -> throw IllegalArgumentException("Attempted to create decoder for unsupported MIME type: $subtitleType")
        }
    }

    /**
     * Checks if this factory supports the specified format.
     *
     * @param format The format of the subtitle track to check.
     * @return True if the format's MIME type is supported, false otherwise.
     */
    override fun supportsFormat(format: Format): Boolean {
        // This list must match the branches of createDecoder; a type accepted here but missing
        // there makes createDecoder throw.
        return when (format.sampleMimeType) {
            MimeTypes.APPLICATION_MP4CEA608, MimeTypes.APPLICATION_CEA608, MimeTypes.APPLICATION_CEA708 -> true
            else -> false
        }
    }

}
