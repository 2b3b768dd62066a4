/*
 * A serializable video track that is decoded from data, with its parent presentation attached
 * afterwards.
 */
package com.valsafen.android.internal.hesp2

import com.valsafen.android.internal.hesp.Track
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Qualities are read from the "tracks" key, under a type name from the hesp package.
 */
@Serializable
@SerialName("com.valsafen.android.internal.hesp.VideoTrack")
data class VideoTrack(
    val id: String,
    val label: String? = null,
    @SerialName("tracks")
    override val qualities: List<VideoQuality>,
    override val baseUrl: String? = null,
    val protection: SwitchingSetProtection? = null,
    val captions: List<Caption>? = null,
    override val continuationPattern: String,
    override val initializationPattern: String,
) : Track {
    /**
     * Parent is not serialized, so it must be assigned after decoding; reading it first throws
     * UninitializedPropertyAccessException.
     */
    @Transient
    final override lateinit var parent: Presentation
}
