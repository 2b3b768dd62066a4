/*
 * A serializable set of optional start and end times and scale, each null when absent.
 */
package com.valsafen.android.internal.hesp2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.valsafen.android.internal.hesp.TimeBounds")
data class TimeBounds (
        val startTime: Long? = null,
        val endTime: Long? = null,
        val scale: Int? = null) {
    companion object {}
}
