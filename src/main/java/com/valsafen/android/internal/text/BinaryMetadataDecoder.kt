/*
 * Decodes a metadata buffer's raw data as a TimeCode and wraps it in a single-entry Metadata; a
 * buffer without data yields null.
 */
package com.valsafen.android.internal.text

import androidx.media3.common.Metadata
import androidx.media3.extractor.metadata.MetadataDecoder
import androidx.media3.extractor.metadata.MetadataInputBuffer
import com.valsafen.android.internal.metadata2.TimeCode
import com.valsafen.android.internal.metadata2.TimeCodeEntry

class BinaryMetadataDecoder : MetadataDecoder {

    override fun decode(inputBuffer: MetadataInputBuffer): Metadata? {
        inputBuffer.data?.let { data ->
            return Metadata(TimeCodeEntry(TimeCode.decode(data)))
        }
        return null;
    }
}
