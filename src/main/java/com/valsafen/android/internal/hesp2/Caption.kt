package com.valsafen.android.internal.hesp2

import kotlinx.serialization.Serializable

@Serializable
data class Caption (
    /** Channel identifier */
    val channel: Int,
    /** Language */
    val language: String,
    /** Human-readable label for this caption */
    val label: String?,
) {
    /**
     * Empty companion lets extension functions be declared on Caption.Companion.
     */
    companion object
}
