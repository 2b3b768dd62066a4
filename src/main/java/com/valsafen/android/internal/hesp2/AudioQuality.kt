/*
 * Holds one serializable audio quality of a track as a Quality, with its segments, codec and
 * sample rate, and derives its frame rate from these values.
 */
package com.valsafen.android.internal.hesp2

import com.valsafen.android.internal.hesp.Quality
import com.valsafen.android.internal.hesp.Track
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
internal data class AudioQuality(
    val bandwidth: Int,
    override val id: String,
    val segments: List<Segment>,
    val activeSegment: Long,
    override val activeSequenceNumber: Long,
    override val baseUrl: String? = null,
    val codecs: String,
    val sampleRate: Int,
    override val segmentDuration: ScaledValue,
    val samplesPerFrame: Int
) : Quality {
    /**
     * Samples per second divided by samples per frame, so 48000 / 1024 gives 46.875. A
     * samplesPerFrame of zero yields Infinity rather than throwing.
     */
    override val framesPerSecond : Double
        get() = sampleRate.toDouble() / samplesPerFrame

    /**
     * Not serialized, so it must be assigned after decoding; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    @Transient
    override lateinit var parent: Track
}
