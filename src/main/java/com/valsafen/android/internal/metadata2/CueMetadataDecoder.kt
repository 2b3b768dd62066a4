/*
 * Turns samples carrying Media3 cue data into Metadata entries. The factory accepts only the
 * APPLICATION_MEDIA3_CUES sample type and builds one decoder per format. Each decode produces a
 * single CueMetadataEntry holding the decoded cues and that format.
 */
package com.valsafen.android.internal.metadata2

import androidx.media3.common.Format
import androidx.media3.common.Metadata
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.metadata.MetadataDecoderFactory
import androidx.media3.extractor.metadata.MetadataDecoder
import androidx.media3.extractor.metadata.MetadataInputBuffer
import androidx.media3.extractor.metadata.SimpleMetadataDecoder
import androidx.media3.extractor.text.CueDecoder
import java.nio.ByteBuffer

class CueMetadataDecoder(val format: Format) : SimpleMetadataDecoder() {
    private val cueDecoder = CueDecoder()

    override fun decode(inputBuffer: MetadataInputBuffer, buffer: ByteBuffer): Metadata {
        val timeUs = inputBuffer.timeUs
        // Reads the buffer's backing array directly, so the buffer must be array-backed;
        // ByteBuffer.array throws otherwise.
        val cue = cueDecoder.decode(timeUs, buffer.array(), buffer.position(), buffer.limit())
        return Metadata(timeUs, CueMetadataEntry(cue, format))
    }

    object CueMetadataDecoderFactory : MetadataDecoderFactory {
        override fun supportsFormat(format: Format): Boolean = format.sampleMimeType == MimeTypes.APPLICATION_MEDIA3_CUES

        override fun createDecoder(format: Format): MetadataDecoder {
            return CueMetadataDecoder(format)
        }
    }

}
