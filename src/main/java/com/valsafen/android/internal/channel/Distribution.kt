/*
 * Channel record holding endpoints and playback settings, whose URL comes from the first endpoint.
 */
package com.valsafen.android.internal.channel

import com.valsafen.android.api.player.theolive.Channel
import com.valsafen.android.api.theolive.Endpoint

data class Distribution(
    override val id: String,
    override val name: String,
    val deleted: Boolean,
    val targetLatency: Double?,
    val maxMobileBitrate: Int?,
    val endpoints: List<Endpoint>,
    val parameters: Map<String, String>?,
) : Channel {

    /**
     * Prefers hespSrc and falls back to hlsSrc; an empty endpoint list gives null.
     */
    override val url: String? get() = endpoints.firstOrNull()?.let { it.hespSrc ?: it.hlsSrc }
}
