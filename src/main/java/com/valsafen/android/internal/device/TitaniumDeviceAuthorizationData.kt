/*
 * Holds one Registration under LatensRegistration, so data-class equality and copy turn on that
 * single value.
 */
package com.valsafen.android.internal.device

public data class TitaniumDeviceAuthorizationData(
    val LatensRegistration: Registration
)
