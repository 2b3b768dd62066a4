/*
 * Adds a set of generated headers to both certificate and license requests before the base
 * ContentProtectionIntegration handles them. register creates one factory instance per key system,
 * each holding the Android Context, and registers both under the same integration ID. A factory
 * validates the configuration type and picks the CdmType that the headers are built for. The
 * integration keeps that CdmType for every later request.
 */
package com.valsafen.android.internal.drm2

import android.content.Context
import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.contentprotection.CertificateRequestCallback
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.LicenseRequestCallback
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.preintegration.TitaniumDRMConfiguration
import com.valsafen.android.internal.device.CdmType
import com.valsafen.android.internal.device.TitaniumHeaders

internal class TitaniumIntegration(
    private val context: Context,
    private val configuration: TitaniumDRMConfiguration,
    private val cdmDescription: CdmType
) : ContentProtectionIntegration() {

    override fun onCertificateRequest(request: Request, callback: CertificateRequestCallback) {
        // Headers are rebuilt on each request from the context, configuration and CdmType; putAll
        // replaces any header already present under the same name.
        request.headers.putAll(TitaniumHeaders.createTitaniumHeaders(context, configuration, cdmDescription))
        super.onCertificateRequest(request, callback)
    }

    override fun onLicenseRequest(request: Request, callback: LicenseRequestCallback) {
        // Built by the same call as for certificate requests, so both request kinds get headers
        // from one source.
        request.headers.putAll(TitaniumHeaders.createTitaniumHeaders(context, configuration, cdmDescription))
        super.onLicenseRequest(request, callback)
    }

    companion object {
        @JvmStatic
        fun register(global: ValsaFenGlobal, context: Context) {
            global.registerContentProtectionIntegration(
                DRMIntegrationId.TITANIUM.integrationId,
                KeySystemId.PLAYREADY,
                PlayReadyFactory(context)
            )

            global.registerContentProtectionIntegration(
                DRMIntegrationId.TITANIUM.integrationId,
                KeySystemId.WIDEVINE,
                WidevineFactory(context)
            )
        }
    }

    /**
     * Holds the Context given to register so that each integration it builds can generate its
     * headers.
     */
    class PlayReadyFactory(private val context: Context) : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            if (configuration !is TitaniumDRMConfiguration) {
                throw IllegalArgumentException("Invalid DRM configuration, expected a ${TitaniumDRMConfiguration::class.simpleName}")
            }

            // Only the exact string "3" selects PlayreadyV3; "2", "3.0" or any other value falls
            // back to PlayreadyV2.
            val cdm: CdmType = if (configuration.version == "3") {
                CdmType.PlayreadyV3
            } else {
                CdmType.PlayreadyV2
            }

            return TitaniumIntegration(context, configuration, cdm)
        }
    }

    class WidevineFactory(private val context: Context) : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            if (configuration !is TitaniumDRMConfiguration) {
                throw IllegalArgumentException("Invalid DRM configuration, expected a ${TitaniumDRMConfiguration::class.simpleName}")
            }

            // Widevine has a single CdmType, so no version check is made here.
            return TitaniumIntegration(
                context, configuration, CdmType.Widevine
            )
        }
    }
}
