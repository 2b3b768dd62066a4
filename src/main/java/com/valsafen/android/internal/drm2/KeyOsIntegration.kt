/*
 * Adapts outgoing license requests for one DRM integration before passing them to the base
 * ContentProtectionIntegration. register puts two singleton factories in the global registry under
 * the same integration ID, one per key system. Each factory checks the configuration type and
 * builds an integration with that key system's sub-configuration and default license URL.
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
import com.valsafen.android.api.source.drm.preintegration.KeyOSDRMConfiguration
import com.valsafen.android.api.source.drm.preintegration.KeyOSKeySystemConfiguration

internal class KeyOsIntegration(
    private val drmConfiguration: KeyOSDRMConfiguration,
    private val keySystemConfiguration: KeyOSKeySystemConfiguration?,
    private val defaultLicenseUrl: String
) : ContentProtectionIntegration() {


    override fun onLicenseRequest(request: Request, callback: LicenseRequestCallback) {
        // Only an empty URL is replaced; a URL already set on the request is kept.
        if (request.url.isEmpty()) {
            request.url = defaultLicenseUrl
        }
        // Key-system customdata wins: with playready customdata "a" and top-level customdata "b"
        // the header is "a"; if either is null the other is used, and with both null no header is
        // added.
        val customData = keySystemConfiguration?.customdata ?: drmConfiguration.customdata
        if(customData != null) {
            request.headers["customdata"] = customData
        }

        (drmConfiguration.integrationParameters["x-keyos-authorization"] as? String)?.let {
            // Added only when the parameter exists and is a String; a value of any other type is
            // skipped by the safe cast.
            request.headers["x-keyos-authorization"] = it
        }

        // The URL and headers must be set before this call, since the superclass gets the request
        // from here on.
        super.onLicenseRequest(request, callback)
    }

    companion object {

        @JvmStatic
        fun register(global: ValsaFenGlobal) {
            global.registerContentProtectionIntegration(
                DRMIntegrationId.KEYOS.integrationId,
                KeySystemId.PLAYREADY,
                PlayReadyFactory
            )
            global.registerContentProtectionIntegration(
                DRMIntegrationId.KEYOS.integrationId,
                KeySystemId.WIDEVINE,
                WidevineFactory
            )
        }
    }

    object PlayReadyFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            if (configuration !is KeyOSDRMConfiguration) {
                throw IllegalArgumentException("Invalid DRM configuration, expected a ${KeyOSDRMConfiguration::class.simpleName}")
            }

            return KeyOsIntegration(
                configuration,
                configuration.playready,
                "https://pr-keyos.licensekeyserver.com/core/rightsmanager.asmx",
            )
        }
    }

    /**
     * Same type check as PlayReadyFactory, throwing IllegalArgumentException on a mismatch, but it
     * uses the widevine sub-configuration and its own default URL.
     */
    object WidevineFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            if (configuration !is KeyOSDRMConfiguration) {
                throw IllegalArgumentException("Invalid DRM configuration, expected a ${KeyOSDRMConfiguration::class.simpleName}")
            }

            return KeyOsIntegration(
                configuration,
                configuration.widevine,
                "https://wv-keyos.licensekeyserver.com/"
            )
        }
    }
}
