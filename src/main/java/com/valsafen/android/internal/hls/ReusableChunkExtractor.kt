/*
 * Delegates every HlsMediaChunkExtractor call to an inner extractor, but gives it an
 * ExtractorOutputWrapper in place of the real output. When read returns false, the wrapper is told
 * that input has ended, so endTracks reaches the real output only then.
 */
package com.valsafen.android.internal.hls

import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput

class ReusableChunkExtractor(private val extractor: HlsMediaChunkExtractor) : HlsMediaChunkExtractor {
    /**
     * Stays null until init runs. If read is called before init, no end-of-input signal is sent.
     */
    private var extractorOutput: ExtractorOutputWrapper? = null

    override fun init(extractorOutput: ExtractorOutput) {
        this.extractorOutput = ExtractorOutputWrapper(extractorOutput).also {
            this.extractor.init(it)
        }
    }

    override fun isPackedAudioExtractor(): Boolean {
        return extractor.isPackedAudioExtractor
    }

    override fun isReusable(): Boolean {
        return extractor.isReusable
    }

    override fun onTruncatedSegmentParsed() {
        extractor.onTruncatedSegmentParsed()
    }

    override fun read(extractorInput: ExtractorInput): Boolean {
        return extractor.read(extractorInput).also { read ->
            if (!read) {
                // A false result from read means the inner extractor has reached the end of its
                // input, so any deferred endTracks is released now.
                extractorOutput?.signalEndOfInput()
            }
        }
    }

    override fun recreate(): HlsMediaChunkExtractor {
        // The recreated extractor is wrapped again, and it gets its own output wrapper when init
        // is next called.
        return ReusableChunkExtractor(this.extractor.recreate())
    }
}
