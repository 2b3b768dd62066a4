/*
 * Supplies license and provisioning responses to the media3 DRM layer by sending HTTP requests
 * through the app's network stack. A key request is first mapped from its scheme UUID to a key
 * system, and the thread then blocks on requestLicense. That method either builds a ClearKey
 * license locally from configured keys, or builds a POST request that an optional integration may
 * rewrite or answer before sendRequest runs, then lets the integration transform the response.
 * Integrations are built lazily per key system and kept in a map shared across calls. Provisioning
 * goes straight to sendRequest without integrations.
 */
package com.valsafen.android.internal.drm3

import android.net.Uri
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallbackException
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.contentprotection.Request
import com.valsafen.android.api.contentprotection.RequestMethod
import com.valsafen.android.api.network.http.RequestSubType
import com.valsafen.android.api.network.http.RequestType
import com.valsafen.android.api.source.drm.ClearkeyKeySystemConfiguration
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.api.source.drm.DRMIntegrationId
import com.valsafen.android.api.source.drm.KeySystemConfiguration
import com.valsafen.android.internal.contentprotection.HttpResult
import com.valsafen.android.internal.datasource.DataSpecMetadata
import com.valsafen.android.internal.drm.ContentProtectionIntegrationRegistry
import com.valsafen.android.internal.network.DefaultNetwork
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.io.IOException
import java.net.URL
import java.util.UUID

internal class ContentProtectionDrmCallback(
    private val network: DefaultNetwork,
    private val drmConfiguration: DRMConfiguration?,
    private val contentProtectionIntegrationInitProvider: ContentProtectionIntegrationRegistry,
) : MediaDrmCallback {
    /**
     * Per-key-system cache; a stored null means a build was already attempted and returned no
     * integration, so it is not rebuilt.
     */
    private val contentProtectionIntegrations = mutableMapOf<KeySystemId, ContentProtectionIntegration?>()

    /**
     * Returns raw license bytes, with no network call when ClearKey keys are configured or the
     * integration answers the request itself.
     */
    suspend fun requestLicense(keySystemId: KeySystemId, request: ExoMediaDrm.KeyRequest): ByteArray {
        val keySystemConfiguration: KeySystemConfiguration? =
            if (drmConfiguration != null) drmConfiguration.getKeySystemConfiguration(keySystemId) else null
        val clearkeyKeySystemConfiguration = keySystemConfiguration as? ClearkeyKeySystemConfiguration
        // An empty key list is treated like having no ClearKey configuration, so the request falls
        // through to the HTTP path.
        val clearKeys = clearkeyKeySystemConfiguration?.keys?.takeIf { it.isNotEmpty() }
        if (clearKeys != null) {
            // For one key with id a and value b this yields a keys array holding a single object
            // with kty oct, kid a and k b.
            val clearkeyLicenseFormat = mapOf("keys" to clearKeys.map {
                mapOf(
                    "kty" to "oct",
                    "kid" to it.id,
                    "k" to it.value
                )
            })
            return JSONObject(clearkeyLicenseFormat).toString().encodeToByteArray()
        }


        // A non-empty configured license URL takes precedence over the URL carried by the DRM key
        // request.
        var licenseUrl = keySystemConfiguration?.licenseAcquisitionURL?.takeIf { it.isNotEmpty() }
            ?: request.licenseServerUrl
        // This stops before any network call.
        if (licenseUrl.isEmpty()) {
            throw IllegalStateException("No license URL").toDrmCallbackException()
        }

        // The map is mutable so configured headers can be merged in below.
        val headers = when (keySystemId) {
            KeySystemId.PLAYREADY -> mutableMapOf(
                "Content-Type" to "text/xml",
                "SOAPAction" to "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense",
            )

            else -> {
                mutableMapOf(
                    "Content-Type" to "application/octet-stream",
                )
            }
        }

        // putAll lets configured headers override defaults of the same name, for example a
        // configured Content-Type replaces text/xml for PlayReady.
        keySystemConfiguration?.let { configuration ->
            headers.putAll(configuration.headers)
            val queryParameters = configuration.queryParameters.takeIf { it.isNotEmpty() }
            // append the custom query parameters to the license URL
            queryParameters?.run {
                // For a URL ending in ?a=1 and a parameter b=2, the result ends in ?a=1&b=2;
                // existing parameters are kept.
                val uriBuilder = Uri.parse(licenseUrl).buildUpon()
                for ((key, value) in this) {
                    uriBuilder.appendQueryParameter(key, value)
                }
                licenseUrl = uriBuilder.toString()
            }
        }

        val requestElement = Request(licenseUrl)
        requestElement.method = RequestMethod.POST
        requestElement.headers = headers
        requestElement.body = request.data

        // Holds the request that will actually be sent; it starts as the built request and may be
        // replaced by the integration.
        var requestSubType = requestElement

        val integration = getContentProtectionIntegration(keySystemId)
        integration?.let {
            // The integration either supplies a replacement request to send or a finished response
            // that is returned without any network call.
            when (val licenseResult = awaitLicenseRequest { integration.onLicenseRequest(requestElement, it) }) {
                is LicenseResult.RequestResult -> requestSubType = licenseResult.request
                is LicenseResult.ResponseResult -> return licenseResult.response
            }
        }

        val httpResult = sendRequest(requestSubType, keySystemId.toRequestSubType())
        // pick up the (potentially) modified response body from the integration... or the original response body
        return integration?.let {
            awaitLicenseResponse {
                integration.onLicenseResponse(httpResult, it)
            }
        } ?: httpResult.body ?: ByteArray(0)
    }

    override fun executeKeyRequest(uuid: UUID, keyRequest: ExoMediaDrm.KeyRequest): ByteArray {
        // Unknown UUIDs fail before any request is built.
        val keySystemId = uuid.toKeySystemId() ?: throw IllegalStateException("Unsupported key system with UUID=$uuid").toDrmCallbackException()
        // runBlocking keeps the calling thread blocked until the suspend license flow finishes.
        return runBlocking {
            requestLicense(keySystemId, keyRequest)
        }
    }

    override fun executeProvisionRequest(uuid: UUID, provisionRequest: ExoMediaDrm.ProvisionRequest): ByteArray {
        val keySystemId = uuid.toKeySystemId() ?: throw IllegalStateException("Unsupported key system with UUID=$uuid").toDrmCallbackException()

        // Content protection integrations are not used for provisioning

        val provisioningURL = Uri.parse(provisionRequest.defaultUrl)
            .buildUpon()
            .appendQueryParameter("signedRequest", Util.fromUtf8Bytes(provisionRequest.data))
            .toString()

        return runBlocking {
            val requestElement = Request(provisioningURL)
            requestElement.method = RequestMethod.POST
            val httpResult = sendRequest(requestElement, keySystemId.toCertificateRequestSubType())
            // A null body here throws NullPointerException, which propagates out of this method.
            httpResult.body!!
        }
    }

    /**
     * Opens the request through the network layer and returns the result only for 2xx statuses;
     * every failure is rethrown as MediaDrmCallbackException.
     */
    suspend fun sendRequest(request: Request, requestSubType: RequestSubType): HttpResult {
        // These start from the request URL and empty headers so the error path has values even
        // when open fails before any response.
        var loggingResponseUrl: Uri = Uri.parse(request.url)
        var loggingResponseHeaders: Map<String, String?> = emptyMap()

        val inputRequest = network.createInterceptableRequest(
            request.method.name,
            URL(loggingResponseUrl.toString()),
            request.headers,
            request.body,
            RequestType.CONTENT_PROTECTION,
            requestSubType
        )
        // use closes the request on both the success and the failure path.
        return inputRequest.use {
            try {
                val inputResponse = inputRequest.open()
                loggingResponseUrl = Uri.parse(inputResponse.url.toString())
                loggingResponseHeaders = inputResponse.headers
                val responseStatusCode = inputResponse.status
                val responseStatusText = inputResponse.statusText
                // A status such as 404 or 199 throws here and is wrapped by the catch below.
                if (responseStatusCode < 200 || responseStatusCode >= 300) {
                    throw IOException("Error during HTTP request - status: $responseStatusCode, statusText: $responseStatusText")
                }
                HttpResult(request, loggingResponseUrl.toString(), responseStatusCode, responseStatusText ?: "", loggingResponseHeaders, inputResponse.getBody())

            } catch (e: Exception) {
                // The DataSpec is rebuilt from the original request; each response header value
                // becomes a one-element list, and zero bytes are reported as loaded.
                throw MediaDrmCallbackException(
                    DataSpec.Builder()
                        .setUri(Uri.parse(request.url))
                        .setHttpRequestHeaders(request.headers)
                        .setHttpMethod(request.method.toHttpMethodCode())
                        .setHttpBody(request.body)
                        .setCustomData(DataSpecMetadata(3))
                        .build(),
                    loggingResponseUrl,
                    loggingResponseHeaders.mapValues { listOf(it.value) },
                    0,
                    e
                )
            }
        }
    }

    /**
     * Returns null without caching when there is no DRM configuration or no usable integration id.
     */
    fun getContentProtectionIntegration(keySystemId: KeySystemId): ContentProtectionIntegration? {
        if (this.drmConfiguration == null) {
            return null
        }

        val contentProtectionIntegration = drmConfiguration.integration
        val integrationId = when (contentProtectionIntegration) {
            DRMIntegrationId.CUSTOM -> {
                // A CUSTOM integration without a custom id yields no integration.
                drmConfiguration.customIntegrationId ?: return null
            }

            else -> {
                contentProtectionIntegration.integrationId
            }
        }

        // containsKey rather than a null check, so a cached null is returned instead of triggering
        // another build.
        return if (contentProtectionIntegrations.containsKey(keySystemId)) {
            contentProtectionIntegrations[keySystemId]
        } else {
            val contentProtectionIntegration = contentProtectionIntegrationInitProvider.buildContentProtectionIntegration(integrationId, keySystemId, drmConfiguration)
            contentProtectionIntegrations[keySystemId] = contentProtectionIntegration

            contentProtectionIntegration
        }
    }
}
