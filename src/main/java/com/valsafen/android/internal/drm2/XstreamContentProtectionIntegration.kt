/*
 * Adds a ticket step to DRM license acquisition for one key system. Before each license request
 * goes out, a coroutine on the IO dispatcher POSTs the stream id, DRM type and license type to the
 * configured ticket URL. It then folds the returned ticket into the request, as a JSON body
 * wrapper for Widevine or a header for PlayReady, and fills in the license URL when the source
 * left it empty. Widevine responses are unwrapped from JSON before reaching the player, while
 * other responses go to the base class. The companion registers one factory per key system under
 * the same integration id.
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
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.KeySystemConfiguration
import com.valsafen.android.api.source.drm.LicenseType
import com.valsafen.android.api.source.drm.preintegration.XstreamConfiguration

import com.valsafen.android.internal.http.BaseHTTPRequest
import com.valsafen.android.internal.http2.HttpUrlRequest

import java.io.IOException
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

class XstreamContentProtectionIntegration(
    private val drmConfiguration: XstreamConfiguration,
    private val keySystemConfiguration: KeySystemConfiguration?,
    private val keySystemId: KeySystemId
) : ContentProtectionIntegration() {
    /**
     * Each license request runs in its own coroutine on this scope, so the HTTP call in
     * fetchTicket stays off the caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onLicenseRequest(request: Request, callback: LicenseRequestCallback) {
        scope.launch {
            try {
                // Failures from fetching or parsing the ticket, including IOException and
                // checkNotNull errors, are reported through callback.error instead of being
                // thrown, so each launch ends in either request or error.
                callback.request(addTicket(request))
            } catch (e: Exception) {
                callback.error(e)
            }
        }
    }

    @Throws(IOException::class)
    suspend fun addTicket(request: Request): Request {
        // A new ticket is fetched for every license request; nothing is cached between calls.
        val (ticket, licenseServerUrl) = fetchTicket()

        // if the playback source does not specify a license server url, we use the one from the ticket response
        if (request.url.isEmpty()) {
            request.url = licenseServerUrl
        }

        when (keySystemId) {
            KeySystemId.WIDEVINE -> {
                // The Widevine challenge is Base64-encoded without line breaks and wrapped with
                // the ticket, e.g. body bytes [1,2,3] become {"payload":"AQID","ticket":...}; a
                // null body fails checkNotNull and ends in callback.error.
                val payload = JSONObject(
                    mapOf(
                        "payload" to Base64.encodeToString(checkNotNull(request.body), Base64.NO_WRAP),
                        "ticket" to ticket
                    )
                )
                request.headers["Content-Type"] = "application/json"
                request.body = payload.toString().encodeToByteArray()
            }

            KeySystemId.PLAYREADY -> {
                // The PlayReady body is left unchanged; the ticket travels only in the Ticket
                // header.
                request.headers["Content-Type"] = "text/xml"
                request.headers["Ticket"] = ticket
            }

            else -> {
                // nothing to do
            }
        }

        return request
    }

    override fun onLicenseResponse(response: Response, callback: LicenseResponseCallback) {
        when (keySystemId) {
            KeySystemId.WIDEVINE -> {
                // The server is expected to answer with JSON holding a Base64 "license" field;
                // getString throws if it is missing, and this method does not catch it.
                val json = JSONObject(checkNotNull(response.body).decodeToString())
                val licenseBase64 = json.getString("license")
                val license = Base64.decode(licenseBase64, Base64.DEFAULT)
                callback.respond(license)
            }

            else -> super.onLicenseResponse(response, callback)
        }
    }

    @Throws(IOException::class)
    suspend fun fetchTicket(): XstreamTicketResponse {
        // The session header is added only when the configuration has a session id.
        val headers = mutableMapOf<String, String>("Cache-Control" to "no-cache", "Content-Type" to "application/json")
        drmConfiguration.sessionId?.let {
            headers["XSSESSION"] = it
        }

        val data = JSONObject(
            mapOf(
                "drmType" to when (keySystemId) {
                    KeySystemId.WIDEVINE -> "widevine_modular"
                    KeySystemId.PLAYREADY -> "playready"
                    KeySystemId.FAIRPLAY -> "fairplay"
                    KeySystemId.CLEAR_KEY -> "clearkey"
                },
                "licenseType" to when (keySystemConfiguration?.licenseType ) {
                    LicenseType.PERSISTENT -> "persistent"
                    else -> "non-persistent"
                },
                "streamId" to drmConfiguration.streamId
            )
        )

        val request: BaseHTTPRequest = HttpUrlRequest(
            method = "POST",
            url = URL(drmConfiguration.ticketAcquisitionUrl),
            headers = headers,
            body = data.toString().encodeToByteArray(),
            requestType = RequestType.CONTENT_PROTECTION
        )

        // The response body is decoded as UTF-8 JSON, and both fields below are required;
        // getString throws if either is absent.
        val response = JSONObject(request.open().getBody().decodeToString())

        return XstreamTicketResponse(
            ticket = response.getString("ticket"),
            licenseServerUrl = response.getString("licenseServerUrl")
        )
    }

    object WidevineFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            // Any other configuration type makes require throw IllegalArgumentException; the
            // Widevine sub-configuration supplies the license type.
            require(configuration is XstreamConfiguration) { "Invalid DRM configuration, expected a ${XstreamConfiguration::class.simpleName}" }
            return XstreamContentProtectionIntegration(
                configuration, configuration.widevine, KeySystemId.WIDEVINE
            )
        }
    }

    object PlayReadyFactory : ContentProtectionIntegrationFactory {
        override fun build(configuration: DRMConfiguration): ContentProtectionIntegration {
            // Same check as WidevineFactory, but paired with the PlayReady sub-configuration and
            // key system.
            require(configuration is XstreamConfiguration) { "Invalid DRM configuration, expected a ${XstreamConfiguration::class.simpleName}" }
            return XstreamContentProtectionIntegration(
                configuration, configuration.playready, KeySystemId.PLAYREADY
            )
        }
    }

    /**
     * Holds the two values that addTicket takes apart: the ticket and the fallback license server
     * URL.
     */
    data class XstreamTicketResponse(
        val ticket: String, val licenseServerUrl: String
    )

    companion object {
        @JvmStatic
        fun register(global: ValsaFenGlobal) {
            global.registerContentProtectionIntegration(
                DRMIntegrationId.XSTREAM.integrationId,
                KeySystemId.PLAYREADY,
                PlayReadyFactory,
            )
            global.registerContentProtectionIntegration(
                DRMIntegrationId.XSTREAM.integrationId,
                KeySystemId.WIDEVINE,
                WidevineFactory,
            )
        }
    }

}
