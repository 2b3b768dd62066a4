/*
 * Adapts license traffic for one key system at a time. The companion registers a separate factory
 * for PlayReady and for Widevine, and each factory fixes the key system and its default license
 * URL in the instance it builds. On the request side it fills in a missing URL and adds either an
 * auth-token header or a Base64 JSON custom-data header. On the response side it unwraps the
 * license bytes according to the key system before passing them to the callback.
 */
package com.valsafen.android.internal.drm2

import android.util.Base64

import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.LicenseRequestCallback
import com.valsafen.android.api.contentprotection.LicenseResponseCallback
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.contentprotection.Response
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.preintegration.DRMTodayConfiguration

import org.json.JSONObject

/**
 * keySystemId decides how responses are unwrapped, and defaultLicenseUrl is used only when a
 * request arrives with an empty URL.
 */
internal class DRMTodayIntegration(private val drmConfiguration: DRMTodayConfiguration, private val keySystemId: KeySystemId, private val defaultLicenseUrl: String) :
    ContentProtectionIntegration() {

    companion object {
        @JvmStatic
        fun register(global: ValsaFenGlobal) {
            val id = DRMIntegrationId.DRMTODAY
            global.registerContentProtectionIntegration(id.integrationId, KeySystemId.PLAYREADY, PlayReadyFactory)
            global.registerContentProtectionIntegration(id.integrationId, KeySystemId.WIDEVINE, WidevineFactory)
        }
    }

    object PlayReadyFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            // Only the type is checked here; whether a token or user fields are set is settled per
            // request.
            require(configuration is DRMTodayConfiguration) {
                "Invalid DRM configuration, expected a ${DRMConfiguration::class.simpleName}"
            }
            return DRMTodayIntegration(configuration, KeySystemId.PLAYREADY, defaultPlayReadyLicenseUrl)
        }
    }

    object WidevineFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            require(configuration is DRMTodayConfiguration) {
                "Invalid DRM configuration, expected a ${DRMConfiguration::class.simpleName}"
            }
            return DRMTodayIntegration(configuration, KeySystemId.WIDEVINE, defaultWidevineLicenseUrl)
        }
    }

    override fun onLicenseRequest(
        request: Request,
        callback: LicenseRequestCallback
    ) {
        val requestUrl = request.getUrl()
        if (requestUrl.isEmpty()) {
            request.setUrl(defaultLicenseUrl)
        }

        // A non-null token takes precedence, and the custom-data header is then not sent even if
        // user fields are set.
        if (drmConfiguration.token != null) {
            request.getHeaders()["x-dt-auth-token"] = drmConfiguration.token
        } else {
            // With no token, userId, sessionId and merchant go into a JSON object that is
            // serialized, UTF-8 encoded and Base64 encoded with NO_WRAP, so the header value stays
            // on one line.
            val customData = JSONObject(
                mapOf(
                    "userId" to drmConfiguration.userId,
                    "sessionId" to drmConfiguration.sessionId,
                    "merchant" to drmConfiguration.merchant
                )
            )
            request.getHeaders()["dt-custom-data"] = Base64.encodeToString(customData.toString().encodeToByteArray(), Base64.NO_WRAP)
        }
        super.onLicenseRequest(request, callback)
    }

    override fun onLicenseResponse(
        response: Response,
        callback: LicenseResponseCallback
    ) {
        // A missing body throws IllegalStateException instead of passing null on.
        val responseBody = checkNotNull(response.getBody())
        // PlayReady XML responses pass through as-is; otherwise the license is taken from the JSON body
        val buffer = when (keySystemId) {
            // For PlayReady, a body starting with <?xml is returned unchanged; anything else is
            // read as JSON whose license field is Base64-decoded.
            KeySystemId.PLAYREADY ->
                if (responseBody.isXmlPayload()) responseBody else responseBody.extractLicense()
            KeySystemId.WIDEVINE ->
                responseBody.extractLicense()
            else ->
                responseBody
        }
        callback.respond(buffer)
    }

}

private const val defaultPlayReadyLicenseUrl = "https://lic.drmtoday.com/license-proxy-headerauth/drmtoday/RightsManager.asmx"

private const val defaultWidevineLicenseUrl = "https://lic.drmtoday.com/license-proxy-widevine/cenc/"
