/*
 * Holds a timecode and converts it to and from bytes.
 */
package com.valsafen.android.internal.metadata2

import java.nio.ByteBuffer

data class TimeCode(val hours: Int, val minutes: Int, val seconds: Int, val frames: Int) {

    fun encode(): ByteArray {
        // Four big-endian ints fill exactly 16 bytes, so TimeCode(1, 2, 3, 4) encodes as 00 00 00
        // 01, then 00 00 00 02, and so on; decode reads them back in the same order.
        return ByteBuffer.allocate(16).apply {
            putInt(hours)
            putInt(minutes)
            putInt(seconds)
            putInt(frames)
        }.array()
    }

    companion object {
        fun decode(byteBuffer: ByteBuffer): TimeCode {
            return TimeCode(byteBuffer.int, byteBuffer.int, byteBuffer.int, byteBuffer.int)
        }

        // Emsg layout: 4-byte hours, 1-byte minutes, 1-byte seconds, 2-byte frames
        fun decodeEmsg(byteBuffer: ByteBuffer): TimeCode {
            // Bytes are read signed, so minutes and seconds range from -128 to 127.
            return TimeCode(byteBuffer.int, byteBuffer.get().toInt(), byteBuffer.get().toInt(), byteBuffer.short.toInt())
        }
    }
}
