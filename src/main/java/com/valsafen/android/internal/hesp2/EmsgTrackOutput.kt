/*
 * Decodes emsg event messages passed to sampleData and acts only on those with the expected HESP
 * scheme URI. An "initdata" message is parsed as JSON and kept in emsgInitData. A "timestamps:v2"
 * message is read as a big-endian binary record. Its timing values go to the TimestampsHandler,
 * and its optional time code is re-encoded and written into the SampleQueue as a key-frame sample.
 * Format and sampleMetadata calls are ignored, and the DataReader overload consumes nothing, so
 * only the ParsableByteArray path carries data.
 */
package com.valsafen.android.internal.hesp2

import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.exoplayer.source.SampleQueue
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.metadata.emsg.EventMessageDecoder
import com.valsafen.android.internal.metadata2.TimeCode
import com.valsafen.android.internal.hesp.TimestampsHandler
import kotlinx.serialization.json.Json
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * [TrackOutput] that parses theo emsg
 */
class EmsgTrackOutput(private val timestampsHandler: TimestampsHandler, private val sampleQueue: SampleQueue) : TrackOutput {
    private val eventMessageDecoder = EventMessageDecoder()

    /**
     * Null until the first initdata message arrives; each later initdata message replaces it.
     */
    var emsgInitData: EmsgInitData? = null
        private set

    override fun format(format: Format) {
        // no-op
    }

    override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
        return 0
    }


    override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
        try {
            // Decodes the whole message from data's current position; length and sampleDataPart
            // are not consulted.
            val eventMessage = eventMessageDecoder.decode(data)
            if (eventMessage.schemeIdUri == "urn:theo:hesp:2020") {
                if (eventMessage.value == "initdata") {
                    emsgInitData = Json.decodeFromString(EmsgInitData.serializer(), String(eventMessage.messageData))
                } else if (eventMessage.value == "timestamps:v2") {
                    val byteBuffer: ByteBuffer = ByteBuffer.wrap(eventMessage.messageData)
                    byteBuffer.order(ByteOrder.BIG_ENDIAN)
                    // 20 bytes is two 8-byte longs plus one 4-byte int; a shorter payload throws
                    // and the catch below drops the message.
                    require(byteBuffer.remaining() >= 20)
                    val precision: Duration = byteBuffer.long.toDuration(DurationUnit.MILLISECONDS)
                    val presentationTime: Duration = byteBuffer.long.toDuration(DurationUnit.MILLISECONDS)
                    val duration: Duration = byteBuffer.int.toDuration(DurationUnit.MILLISECONDS)
                    // Any 8 or more bytes left after the fixed fields are read as a time code;
                    // with fewer, no sample is queued.
                    if (byteBuffer.remaining() >= 8) {
                        val timeCode = TimeCode.decodeEmsg(byteBuffer)
                        val timeCodeArray = ParsableByteArray(timeCode.encode())
                        val size = timeCodeArray.bytesLeft()
                        timeCodeArray.position = 0
                        // All encoded bytes are written, and the metadata call below commits them
                        // as one sample of that size with offset 0, as nothing follows it.
                        sampleQueue.sampleData(timeCodeArray, size)
                        // The sample time is the presentation time in microseconds, e.g. 1500 ms
                        // gives 1,500,000.
                        sampleQueue.sampleMetadata(presentationTime.toLong(DurationUnit.MICROSECONDS), C.BUFFER_FLAG_KEY_FRAME, size, 0, null)
                    }
                    // Runs for every timestamps message that passed the length check, whether or
                    // not a time code was present, and after any sample was queued.
                    timestampsHandler.handleTimestamps(precision, presentationTime, duration)
                }
            }
        } catch (e: Exception) {
            // malformed messages are ignored
        }
    }


    override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
        // no-op
    }
}
