/*
 * Wraps an ExtractorOutput so that a chunk extractor's endTracks call is held back until the owner
 * reports end of input, and so that each track reaches the wrapped output only when it is first
 * used. track hands out a LazyTrackOutput, which calls output.track the first time one of its
 * methods needs trackOutput. endTracks only sets a flag. signalEndOfInput then forwards endTracks
 * at most once, and only after endTracks has been requested.
 */
package com.valsafen.android.internal.hls

import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput

internal class ExtractorOutputWrapper(private val output: ExtractorOutput) : ExtractorOutput {

    /**
     * Set by endTracks. Forwarding waits until signalEndOfInput also sees end of input.
     */
    private var shouldEndTracks = false
    /**
     * Makes sure the wrapped output gets endTracks no more than once, however often
     * signalEndOfInput is called.
     */
    private var tracksEnded = false

    override fun seekMap(seekMap: SeekMap) {
        output.seekMap(seekMap)
    }

    override fun track(id: Int, type: Int): TrackOutput {
        // A fresh wrapper on every call. A track that never receives a format or sample is never
        // registered with the wrapped output.
        return LazyTrackOutput(id, type)
    }

    // Tracks are only ended once the wrapped extractor has reached the end of its input.
    override fun endTracks() {
        shouldEndTracks = true
    }

    fun signalEndOfInput() {
        if (shouldEndTracks && !tracksEnded) {
            output.endTracks()
            tracksEnded = true
        }
    }

    inner class LazyTrackOutput(val id: Int, val type: Int) : TrackOutput {
        /**
         * Created on first access with no locking (NONE), so each LazyTrackOutput must be used
         * from a single thread.
         */
        val trackOutput by lazy(LazyThreadSafetyMode.NONE) { output.track(id, type) }

        override fun format(format: Format) {
            trackOutput.format(format)
        }

        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
            return trackOutput.sampleData(input, length, allowEndOfInput, sampleDataPart)
        }

        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
            trackOutput.sampleMetadata(timeUs, flags, size, offset, cryptoData)
        }

        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
            trackOutput.sampleData(data, length, sampleDataPart)
        }
    }
}
