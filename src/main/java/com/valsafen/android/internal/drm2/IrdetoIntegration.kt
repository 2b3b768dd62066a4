/*
 * Rewrites the license request URL before the base class sends it. It starts from the request's
 * URL, or from a per-key-system default when that URL is empty, and appends each non-null
 * identifier from the configuration as a query parameter. The companion registers separate
 * PlayReady and Widevine factories under one integration id, and they differ only in the default
 * URL they pass in.
 */
package com.valsafen.android.internal.drm2

import android.net.Uri

import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.LicenseRequestCallback
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.preintegration.IrdetoConfiguration

internal class IrdetoIntegration(private val drmConfiguration: IrdetoConfiguration, private val defaultLicenseUrl: String) :
    ContentProtectionIntegration() {

    companion object {
        @JvmStatic
        fun register(global: ValsaFenGlobal) {
            val id = DRMIntegrationId.IRDETO
            global.registerContentProtectionIntegration(id.integrationId, KeySystemId.PLAYREADY, IrdetoPlayReadyFactory)
            global.registerContentProtectionIntegration(id.integrationId, KeySystemId.WIDEVINE, IrdetoWidevineFactory)
        }
    }

    object IrdetoPlayReadyFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            // A configuration of the wrong type throws IllegalArgumentException before any
            // instance is made.
            require(configuration is IrdetoConfiguration) {
                "Invalid DRM configuration, expected a ${DRMConfiguration::class.simpleName}"
            }
            return IrdetoIntegration(configuration, "https://emeademo.dev.ott.irdeto.com/playready/rightsmanager.asmx")
        }
    }

    object IrdetoWidevineFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            require(configuration is IrdetoConfiguration) {
                "Invalid DRM configuration, expected a ${DRMConfiguration::class.simpleName}"
            }
            return IrdetoIntegration(configuration, "https://emeademo.dev.ott.irdeto.com/Widevine/getlicense")
        }
    }

    override fun onLicenseRequest(
        request: Request,
        callback: LicenseRequestCallback
    ) {
        // ifEmpty turns an empty URL into null so the elvis falls back to the default, while a
        // non-empty URL is kept as it is.
        val requestUrl = request.getUrl().ifEmpty { null } ?: defaultLicenseUrl
        val url = Uri.parse(requestUrl).buildUpon()
        // Null fields are skipped, so with only crmId and ticket set the query gains just CrmId
        // and Ticket. Parameters are appended rather than replaced, so a URL that already has
        // CrmId ends up with a second one.
        drmConfiguration.crmId?.let {
            url.appendQueryParameter("CrmId", it)
        }
        drmConfiguration.accountId?.let {
            url.appendQueryParameter("AccountId", it)
        }
        drmConfiguration.sessionId?.let {
            url.appendQueryParameter("SessionId", it)
        }
        drmConfiguration.contentId?.let {
            url.appendQueryParameter("ContentId", it)
        }
        drmConfiguration.ticket?.let {
            url.appendQueryParameter("Ticket", it)
        }
        // Uri.Builder encodes the appended values, and the rebuilt string replaces the request URL
        // in full.
        request.setUrl(url.build().toString())
        super.onLicenseRequest(request, callback)
    }
}
