/*
 * Serializable protection data: a type that defaults to "cbcs" when absent, and a required list of
 * systems.
 */
package com.valsafen.android.internal.hesp2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.valsafen.android.internal.hesp.SwitchingSetProtection")
data class SwitchingSetProtection(
    val type: String = "cbcs",
    val systems: List<SwitchingSetProtectionSystem>
)
