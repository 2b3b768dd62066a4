package com.valsafen.android.internal.hesp2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A media segment.
 */
@Serializable
@SerialName("com.valsafen.android.internal.hesp.Segment")
data class Segment(val id: Int, val timeBounds: String? = null)
