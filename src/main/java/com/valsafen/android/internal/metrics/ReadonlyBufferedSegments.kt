package com.valsafen.android.internal.metrics

import com.valsafen.android.api.metrics.BufferedSegments

/**
 * The amount of buffered segments, per media type.
 *
 * @property amountOfBufferedAudioSegments The amount of buffered audio segments.
 * @property amountOfBufferedVideoSegments The amount of buffered video segments.
 */
internal data class ReadonlyBufferedSegments(
    override val amountOfBufferedAudioSegments: Long,
    override val amountOfBufferedVideoSegments: Long
) : BufferedSegments {
    /**
     * Method-style getters that return the same values as the two properties.
     */
    fun getAudioAmount(): Long = amountOfBufferedAudioSegments

    fun getVideoAmount(): Long = amountOfBufferedVideoSegments

    /**
     * Example output: BufferedSegments{amountOfBufferedAudioSegments=1,
     * amountOfBufferedVideoSegments=2}.
     */
    override fun toString(): String {
        return "BufferedSegments{" +
                "amountOfBufferedAudioSegments=" + amountOfBufferedAudioSegments +
                ", amountOfBufferedVideoSegments=" + amountOfBufferedVideoSegments +
                '}'
    }
}
