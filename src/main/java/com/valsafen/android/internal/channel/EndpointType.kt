/*
 * Endpoint kinds, which Gson maps from their JSON string names.
 */
package com.valsafen.android.internal.channel

import com.google.gson.annotations.SerializedName

enum class EndpointType {
    @SerializedName("theo.live")
    THEO_LIVE,

    @SerializedName("hls")
    HLS
}
