/*
 * Exposes a SampleQueue to a renderer as a SampleStream. Each call is passed straight to the queue
 * with loading treated as never finished.
 */
package com.valsafen.android.internal.hesp2

import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.source.SampleQueue
import androidx.media3.exoplayer.source.SampleStream

/** `SampleStream` based on `SampleQueue`. */
class SampleQueueStream(private val sampleQueue: SampleQueue) : SampleStream {
    override fun isReady(): Boolean {
        // With loadingFinished false, readiness depends only on what the queue holds.
        return sampleQueue.isReady(false)
    }

    override fun maybeThrowError() {
        sampleQueue.maybeThrowError()
    }

    override fun readData(formatHolder: FormatHolder, buffer: DecoderInputBuffer, readFlags: Int): Int {
        // `loadingFinished` is always passed as false
        return sampleQueue.read(formatHolder, buffer, readFlags, false)
    }

    override fun skipData(positionUs: Long): Int {
        // Counts samples up to positionUs without allowing a skip to the end of the queue; the
        // same count is skipped and returned.
        val skipCount = sampleQueue.getSkipCount(positionUs, false)
        sampleQueue.skip(skipCount)
        return skipCount
    }
}
