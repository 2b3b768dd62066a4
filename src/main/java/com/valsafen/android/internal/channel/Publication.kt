/*
 * Channel record with a mode, endpoints and optional settings; mapToDistribution turns it into a
 * Distribution.
 */
package com.valsafen.android.internal.channel

import com.valsafen.android.api.player.theolive.Channel

data class Publication(
    override val id: String,
    override val name: String,
    val mode: PublicationMode,
    val deleted: Boolean?,
    val endpoints: List<EndpointV1>,
    val insights: ChannelInsights?,
    val maxMobileBitrate: Int?,
    val customization: PublicationCustomization?,
) : Channel {
    /**
     * Uses src of the first endpoint only and ignores hlsSrc; null when endpoints is empty.
     */
    override val url: String? get() = endpoints.firstOrNull()?.src
}
