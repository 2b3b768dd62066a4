package com.valsafen.android.internal.hesp2

import kotlinx.serialization.Serializable

/**
 * Scaled value that may represent e.g. a time interval but is transmitted as a scaled
 * unit to avoid the need for fractional values. The number it represents is value / scale,
 * e.g. scale = 60, value = 720: 12.
 */
@Serializable
data class ScaledValue (
    /** Value */
    val value: Long,

    /** Scale */
    val scale: Int = 1,
) {
    /**
     * Converts this scaled value to its numerical number.
     */
    fun toNumber(): Double {
        // Dividing as Double keeps fractions: 90/60 gives 1.5, not 1; scale 0 yields Infinity or
        // NaN instead of throwing.
        return value.toDouble() / scale
    }

    companion object
}
