/*
 * Serializable presentation: time bounds, audio and video representations, current time, optional
 * base URL and protection.
 */
package com.valsafen.android.internal.hesp2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("com.valsafen.android.internal.hesp.Presentation")
data class Presentation(
    val id: String,
    val timeBounds: TimeBounds,
    val audio: List<AudioRepresentation>,
    val video: List<VideoRepresentation>,
    val currentTime: ScaledValue,
    val baseUrl: String? = null,
    val protection: SwitchingSetProtection? = null,
) {
    /**
     * Not serialized, so it must be set after decoding, before any read.
     */
    @Transient
    lateinit var parent: HespManifest
}
