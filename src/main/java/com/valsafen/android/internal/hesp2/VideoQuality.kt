/*
 * Describes one video rendition with its bandwidth, resolution, codecs, frame rate and segment
 * list, serialized under a fixed type name.
 */
package com.valsafen.android.internal.hesp2

import com.valsafen.android.internal.hesp.Quality
import com.valsafen.android.internal.hesp.Track
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("com.valsafen.android.internal.hesp.VideoQuality")
data class VideoQuality(
    val bandwidth: Int,
    val averageBandwidth: Int? = null,
    override val id: String,
    val resolution: Resolution,
    val segments: List<Segment>,
    val activeSegment: Long,
    override val activeSequenceNumber: Long,
    override val baseUrl: String? = null,
    val codecs: String,
    val frameRate: ScaledValue,
    override val segmentDuration: ScaledValue,
) : Quality {

    /**
     * Not serialized, so it must be assigned after decoding before any read, or the access throws.
     */
    @Transient
    override lateinit var parent: Track

    /**
     * The frame rate is stored as a fraction; for example, value 30000 with scale 1001 gives about
     * 29.97.
     */
    override val framesPerSecond: Double
        get() = frameRate.value.toDouble() / frameRate.scale

    companion object Companion
}
