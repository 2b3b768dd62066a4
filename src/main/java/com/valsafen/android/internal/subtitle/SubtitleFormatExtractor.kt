/*
 * Picks a subtitle extractor by peeking up to 16 KiB of the input and testing WebVTT, then TTML,
 * then SubRip. Each format is tried only if the parser factory supports it. Sniff and read both
 * resolve through the same path. The first successful result is cached, and read and seek then
 * delegate to it. If init arrives before detection, the output is held and handed to the extractor
 * once it is resolved.
 */
package com.valsafen.android.internal.subtitle

import androidx.annotation.OptIn
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.text.SubtitleExtractor
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.extractor.text.webvtt.WebvttParserUtil

/**
 * [Extractor] which detects the subtitle format of the input (text/vtt, application/ttml+xml,
 * or else application/x-subrip) and then delegates to a [SubtitleExtractor] for that format.
 */
@OptIn(UnstableApi::class)
@Suppress("EXPERIMENTAL_API_USAGE")
class SubtitleFormatExtractor(
    private val format: Format,
    private val subtitleParserFactory: SubtitleParser.Factory
) : Extractor {
    /**
     * Set only while init has come before detection. It is cleared once the resolved extractor
     * receives it.
     */
    private var output: ExtractorOutput? = null
    /**
     * Null until detection succeeds, and null again after release.
     */
    private var extractor: Extractor? = null
    /**
     * The limit is set to the number of bytes actually peeked, which may be fewer than 16 KiB.
     */
    private val buffer = ParsableByteArray(ByteArray(16 * 1024), 0)

    override fun init(output: ExtractorOutput) {
        val extractor = this.extractor
        // Once an extractor is resolved, init goes straight to it. Otherwise the output is stored
        // for resolveExtractor.
        if (extractor == null) {
            this.output = output
        } else {
            extractor.init(output)
        }
    }

    override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int {
        // checkNotNull throws IllegalStateException when no supported format was detected.
        return checkNotNull(resolveExtractor(input)).read(input, seekPosition)
    }

    override fun sniff(input: ExtractorInput): Boolean {
        // Sniffing resolves and caches the extractor as a side effect, so a later read reuses it.
        return resolveExtractor(input) != null
    }

    fun detectExtractor(array: ParsableByteArray): Extractor? {
        // An empty peek yields no extractor: sniff returns false and read throws.
        if (array.bytesLeft() == 0) {
            return null
        }
        // Keeping the limit lets each reset rewind the position to zero over the same data,
        // because each check may consume bytes.
        val startPosition = array.limit()
        var modifiedFormat: Format = format.buildUpon().setSampleMimeType(MimeTypes.TEXT_VTT).build()
        array.reset(startPosition)
        // WebVTT is tried first and also needs a matching header line.
        if (subtitleParserFactory.supportsFormat(modifiedFormat) && WebvttParserUtil.isWebvttHeaderLine(
                array
            )
        ) {
            return SubtitleExtractor(
                subtitleParserFactory.create(modifiedFormat),
                modifiedFormat
            )
        }
        array.reset(startPosition)
        modifiedFormat = format.buildUpon().setSampleMimeType(MimeTypes.APPLICATION_TTML).build()
        // TTML is tried second. The XML scan reads from the rewound position up to the limit.
        if (subtitleParserFactory.supportsFormat(modifiedFormat) && TtmlHeaderDetector.isTtml(
                array
            )
        ) {
            return SubtitleExtractor(
                subtitleParserFactory.create(modifiedFormat),
                modifiedFormat
            )
        }
        array.reset(startPosition)
        modifiedFormat = format.buildUpon().setSampleMimeType(MimeTypes.APPLICATION_SUBRIP).build()
        // SubRip has no content check, so any non-empty input not matched above becomes SubRip.
        // The result is null only when the factory lacks SubRip support.
        return if (subtitleParserFactory.supportsFormat(modifiedFormat)) {
            SubtitleExtractor(
                subtitleParserFactory.create(modifiedFormat),
                modifiedFormat
            )
        } else null
    }

    override fun seek(position: Long, timeUs: Long) {
        // Throws if called before an extractor is resolved.
        checkNotNull(extractor).seek(position, timeUs)
    }

    override fun release() {
        val extractor = this.extractor
        extractor?.release()
        // With the cache cleared, a later read would peek and detect again.
        this.extractor = null
        output = null
    }

    fun resolveExtractor(input: ExtractorInput): Extractor? {
        // A cached extractor skips peeking entirely.
        if (extractor != null) {
            return extractor
        }
        val resolvedExtractor: Extractor?
        buffer.reset(0)
        // An empty input peeks end of input (-1), which leaves the buffer empty.
        buffer.setLimit(input.peek(buffer.data, 0, buffer.capacity()).coerceAtLeast(0))
        resolvedExtractor = detectExtractor(buffer)
        if (resolvedExtractor != null) {
            extractor = resolvedExtractor
            // Hands a stored output over once, then clears it so init is not repeated.
            if (output != null) {
                resolvedExtractor.init(output!!)
                output = null
            }
        }
        // On failure nothing is cached, so the next call peeks and detects again.
        return resolvedExtractor
    }
}
