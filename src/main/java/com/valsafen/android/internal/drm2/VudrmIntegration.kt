/*
 * Rewrites certificate and license requests into a JSON message and hands them straight back
 * through the callback, without calling the superclass handlers. Both handlers share
 * prepareRequest, which changes the given Request in place. It fills an empty URL, sets the
 * content type and replaces the body with a JSON object holding the token, the original body bytes
 * and an optional key ID. Errors go to callback.error instead of being thrown. register adds one
 * singleton factory per key system, differing only in default URL.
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
import com.valsafen.android.api.source.drm.preintegration.VudrmDRMConfiguration
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class VudrmIntegration(
    private val drmConfiguration: VudrmDRMConfiguration,
    private val defaultLicenseUrl: String
) : ContentProtectionIntegration() {

    companion object {
        @JvmStatic
        fun register(global: ValsaFenGlobal) {
            global.registerContentProtectionIntegration(
                DRMIntegrationId.VUDRM.integrationId,
                KeySystemId.PLAYREADY,
                PlayReadyFactory
            )
            global.registerContentProtectionIntegration(
                DRMIntegrationId.VUDRM.integrationId,
                KeySystemId.WIDEVINE,
                WidevineFactory
            )
        }
    }

    override fun onCertificateRequest(request: Request, callback: CertificateRequestCallback) {
        try {
            callback.request(prepareRequest(request))
        } catch (e: Throwable) {
            // Catching Throwable means both the IllegalStateException for a null body and the
            // rethrown JSONException end up here.
            callback.error(e)
        }
    }

    override fun onLicenseRequest(request: Request, callback: LicenseRequestCallback) {
        try {
            // Same flow as onCertificateRequest, so any change to the message format in
            // prepareRequest affects both request kinds.
            callback.request(prepareRequest(request))
        } catch (e: Throwable) {
            callback.error(e)
        }
    }

    // Wraps the original request body in the JSON message sent to the license server.
    @OptIn(ExperimentalUnsignedTypes::class)
    fun prepareRequest(request: Request): Request {
        // A null body cannot be wrapped, so the method fails here before the URL or headers are
        // touched.
        val body = request.body ?: throw IllegalStateException("The request body can not be null")
        if (request.url.isEmpty()) {
            request.url = defaultLicenseUrl
        }
        // This header is set even when building the JSON body below fails; the failure is rethrown,
        // so the request is not sent and the callback gets the error.
        request.headers["Content-Type"] = "text/plain"
        // When the keyId parameter is absent, kid is written as JSON null instead of being left
        // out of the message.
        val kid = drmConfiguration.integrationParameters["keyId"]
        try {
            // drm_info is built from a copy of the body viewed as unsigned bytes, so the JSON does
            // not hold the request's own array.
            val message = JSONObject(
                mapOf(
                    "token" to drmConfiguration.token,
                    "drm_info" to JSONArray(body.copyOf().asUByteArray()),
                    "kid" to (kid ?: JSONObject.NULL)
                )
            )
            // The old body is replaced by the UTF-8 bytes of the JSON text, and the same request
            // object is returned.
            request.body = message.toString().encodeToByteArray()
        } catch (e: JSONException) {
            e.printStackTrace()
            throw e
        }
        return request
    }

    object PlayReadyFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            if (configuration !is VudrmDRMConfiguration) {
                throw IllegalArgumentException("Invalid DRM configuration, expected a ${VudrmDRMConfiguration::class.simpleName}")
            }

            return VudrmIntegration(
                configuration,
                "https://playready-license.drm.technology/rightsmanager.asmx"
            )
        }
    }

    object WidevineFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            if (configuration !is VudrmDRMConfiguration) {
                throw IllegalArgumentException("Invalid DRM configuration, expected a ${VudrmDRMConfiguration::class.simpleName}")
            }

            return VudrmIntegration(configuration, "https://widevine-proxy.drm.technology/proxy")
        }
    }
}
