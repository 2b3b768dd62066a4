/*
 * Carries device, OS and DRM details as strings; only FormatVersion is required, and every other
 * field may be null.
 */
package com.valsafen.android.internal.device

public data class TitaniumDeviceInfo(
    val FormatVersion: String,
    val DeviceType: String?,
    val OSType: String?,
    val OSVersion: String?,
    val DRMProvider: String?,
    val DRMVersion: String?,
    val DRMType: String?,
    val DeviceVendor: String?,
    val DeviceModel: String?
)
