/*
 * Builds a content protection integration that, before each license request, puts the configured
 * token into the X-AxDRM-Message header unless the request already carries one, then hands the
 * request to the base handling. The companion registers one shared factory under a single
 * integration id for both the PlayReady and Widevine key systems, and that factory turns a
 * matching configuration into an instance.
 */
package com.valsafen.android.internal.drm2

import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.LicenseRequestCallback
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.preintegration.AxinomDRMConfiguration

internal class AxinomIntegration(private val drmConfiguration: AxinomDRMConfiguration) :
    ContentProtectionIntegration() {

    companion object {
        @JvmStatic
        fun register(global: ValsaFenGlobal) {
            val id = DRMIntegrationId.AXINOM
            global.registerContentProtectionIntegration(id.integrationId, KeySystemId.PLAYREADY, AxinomFactory)
            global.registerContentProtectionIntegration(id.integrationId, KeySystemId.WIDEVINE, AxinomFactory)
        }
    }

    object AxinomFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            // Any other configuration type throws IllegalArgumentException here, so a registration
            // mismatch shows up when the integration is built.
            require(configuration is AxinomDRMConfiguration) {
                "Invalid DRM configuration, expected a ${AxinomDRMConfiguration::class.simpleName}"
            }
            return AxinomIntegration(configuration)
        }
    }

    override fun onLicenseRequest(
        request: Request,
        callback: LicenseRequestCallback
    ) {
        val token = drmConfiguration.token
        // A header the caller already set wins, so the token is only a fallback.
        if (!request.getHeaders().containsKey("X-AxDRM-Message")) {
            request.getHeaders()["X-AxDRM-Message"] = token
        }
        super.onLicenseRequest(request, callback)
    }
}
