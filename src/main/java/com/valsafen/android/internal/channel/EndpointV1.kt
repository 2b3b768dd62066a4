/*
 * One Publication endpoint: main source, optional HLS source, kind, weight, content protection and
 * target latency.
 */
package com.valsafen.android.internal.channel

import com.valsafen.android.api.theolive.ContentProtectionConfiguration

data class EndpointV1(
    val src: String,
    val hlsSrc: String?,
    val type: EndpointType,
    val weight: Int,
    val contentProtection: ContentProtectionConfiguration?,
    val targetLatency: Double?,
)
