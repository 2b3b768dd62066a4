/*
 * Walks mp4 box headers across a stream split into arbitrary chunks, skipping box bodies and
 * flagging when a chunk contains an mdat header. The body length still to skip and any partial
 * header carry over between calls, so chunks must be passed in stream order.
 */
package com.valsafen.android.internal.bandwidth

import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.Util
import androidx.media3.container.Mp4Box

import kotlin.math.min

/**
 * Processes incoming bytes of an mp4 stream, tracking box boundaries to detect new mdat boxes.
 */
internal class Mp4ChunkProcessor {
    /**
     * Body bytes of the current box that later data must still skip.
     */
    private var activeBoxBytesRemaining = 0
    private var previousBytes: ByteArray = Util.EMPTY_BYTE_ARRAY

    /**
     * Processes the given [chunk] bytes of data and returns a [ChunkResult].
     */
    fun processData(chunk: ByteArray): ChunkResult {
        var newMdatSeen = false
        // Prepends a partial header left from the last call, so a header split across two chunks
        // is read whole.
        var buf = ParsableByteArray(if (previousBytes.isNotEmpty()) previousBytes + chunk else chunk)
        previousBytes = Util.EMPTY_BYTE_ARRAY
        while (buf.bytesLeft() > 0) {
            if (activeBoxBytesRemaining > 0) {
                val toSkip = min(activeBoxBytesRemaining, buf.bytesLeft())
                activeBoxBytesRemaining -= toSkip
                buf.skipBytes(toSkip)
            }

            if (buf.bytesLeft() >= Mp4Box.HEADER_SIZE) {
                val boxSize = buf.readInt()
                val boxName = buf.readInt()
                // Box type "mdat"
                if (boxName == Mp4Box.TYPE_mdat) {
                    newMdatSeen = true
                }
                // With an 8-byte header, a box of size 100 leaves 92 body bytes; a next chunk of
                // 50 bytes is skipped entirely and leaves 42.
                activeBoxBytesRemaining = boxSize - Mp4Box.HEADER_SIZE
            } else if (buf.bytesLeft() > 0) {
                // Fewer bytes than a header remain, so they are kept for the next call.
                val bytes = buf.data.sliceArray(buf.position until buf.limit())
                buf.skipBytes(bytes.size)
                previousBytes = bytes
            } else {
                previousBytes = Util.EMPTY_BYTE_ARRAY
            }
        }

        return ChunkResult(newMdatSeen)
    }
}
