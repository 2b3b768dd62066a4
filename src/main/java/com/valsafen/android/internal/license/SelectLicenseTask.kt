/*
 * Declares a suspending selection of an available license, which throws
 * LicenseUnavailableException when no license can be selected.
 */
package com.valsafen.android.internal.license

import com.valsafen.android.internal.licensing.License
import com.valsafen.android.internal.licensing.LicenseUnavailableException

internal interface SelectLicenseTask {
    /**
     * Returns an available license.
     */
    @Throws(LicenseUnavailableException::class)
    suspend fun selectLicense(): License
}
