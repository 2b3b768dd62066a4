/*
 * Converts a Publication into a Distribution, keeping id, name, bitrate and each endpoint's
 * sources, weight and content protection.
 */
package com.valsafen.android.internal.channel

import com.valsafen.android.api.theolive.Endpoint

fun Publication.mapToDistribution(): Distribution {
    // A null deleted becomes false, targetLatency and parameters are always null, and each
    // endpoint's own targetLatency is dropped.
    return Distribution(
        id = id,
        name = name,
        deleted = deleted ?: false,
        targetLatency = null,
        maxMobileBitrate = maxMobileBitrate,
        endpoints = endpoints.map { endpoint ->
            Endpoint(
                endpoint.src,
                endpoint.hlsSrc,
                null,
                null,
                null,
                endpoint.weight,
                1,
                endpoint.contentProtection,
                null
            )
        },
        parameters = null
    )
}
