/*
 * Pairs a tick count with its base; toSeconds divides value by base.
 */
package com.valsafen.android.internal.theomux

data class TimestampWithBase(@JvmField var value: Long, @JvmField var base: Long) {
    fun toSeconds(): Double {
        return value.toDouble() / base.toDouble()
    }
}
