/*
 * A serializable protection-system entry with a required schemeId and an optional pssh. Its
 * SerialName sets the serialized type name.
 */
package com.valsafen.android.internal.hesp2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.valsafen.android.internal.hesp.SwitchingSetProtectionSystem")
data class SwitchingSetProtectionSystem(
        val pssh: String? = null,
        val schemeId: String
) {
    companion object {}
}
