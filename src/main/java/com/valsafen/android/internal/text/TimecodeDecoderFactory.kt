package com.valsafen.android.internal.text

import androidx.media3.common.Format
import androidx.media3.exoplayer.metadata.MetadataDecoderFactory
import androidx.media3.extractor.metadata.MetadataDecoder

/**
 * A [MetadataDecoderFactory] that provides decoders for timecode and other predefined metadata formats.
 *
 * This factory extends the default behavior by adding specialized decoders for "application/timecode".
 * For all other MIME types, it delegates to the [MetadataDecoderFactory.DEFAULT] instance.
 *
 * @property defaultFactory The default [MetadataDecoderFactory] used for non-specialized metadata formats.
 */
internal class TimecodeDecoderFactory : MetadataDecoderFactory {

    /**
     * Every MIME type other than timecode is handed to this default factory.
     */
    private val defaultFactory = MetadataDecoderFactory.DEFAULT

    /**
     * Creates a [MetadataDecoder] for the given [Format].
     *
     * If the format's sample MIME type is "application/timecode", a [BinaryMetadataDecoder] is returned.
     * Otherwise, the default decoder from [defaultFactory] is returned.
     *
     * @param format The format of the metadata to decode.
     * @return A [MetadataDecoder] capable of decoding the specified format.
     */
    override fun createDecoder(format: Format): MetadataDecoder {
        // This literal must match the one in supportsFormat; otherwise a timecode format could be
        // accepted and then decoded by the default factory.
        if (format.sampleMimeType == "application/timecode") {
            // A new decoder is created on each call, so no decoder state is shared between
            // renderers.
            return BinaryMetadataDecoder()
        }
        // Any other type, including a null MIME type, is left to the default factory.
        return defaultFactory.createDecoder(format)
    }

    /**
     * Checks if the given [Format] is supported by this factory.
     *
     * Returns true if the format's sample MIME type is "application/timecode",
     * or if the default factory supports the format.
     *
     * @param format The format to check.
     * @return True if the format is supported, false otherwise.
     */
    override fun supportsFormat(format: Format): Boolean {
        // Keep this check in step with createDecoder.
        if (format.sampleMimeType == "application/timecode") {
            return true
        }
        return defaultFactory.supportsFormat(format)
    }
}
