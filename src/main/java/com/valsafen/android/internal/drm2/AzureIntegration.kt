/*
 * Adapts certificate and license requests for an integration configured with a token and a
 * certificate URL. The companion registers one factory for both PlayReady and Widevine under a
 * single integration id, and the factory checks the configuration type and wraps it. Each request
 * hook edits the outgoing request in place and then passes it to the base class.
 */
package com.valsafen.android.internal.drm2

import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.contentprotection.CertificateRequestCallback
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.LicenseRequestCallback
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.preintegration.AzureDRMConfiguration

internal class AzureIntegration(
    private val drmConfiguration: AzureDRMConfiguration
) : ContentProtectionIntegration() {

    companion object {
        @JvmStatic
        fun register(global: ValsaFenGlobal) {
            val id = DRMIntegrationId.AZURE
            global.registerContentProtectionIntegration(id.integrationId, KeySystemId.PLAYREADY, AzureFactory)
            global.registerContentProtectionIntegration(id.integrationId, KeySystemId.WIDEVINE, AzureFactory)
        }
    }

    object AzureFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            // A configuration of any other type throws IllegalArgumentException.
            require(configuration is AzureDRMConfiguration) {
                "Invalid DRM configuration, expected a ${AzureDRMConfiguration::class.simpleName}"
            }
            return AzureIntegration(configuration)
        }
    }

    override fun onCertificateRequest(
        request: Request,
        callback: CertificateRequestCallback
    ) {
        val certUrl = drmConfiguration.certificateURL
        // An empty certificate URL leaves whatever URL the request already had.
        if (certUrl.isNotEmpty()) {
            request.setUrl(certUrl)
        }
        super.onCertificateRequest(request, callback)
    }

    override fun onLicenseRequest(
        request: Request,
        callback: LicenseRequestCallback
    ) {
        val token = drmConfiguration.token
        // This overwrites any existing Authorization header, so a token abc is always sent as
        // Bearer abc.
        request.getHeaders()["Authorization"] = "Bearer $token"
        super.onLicenseRequest(request, callback)
    }
}
