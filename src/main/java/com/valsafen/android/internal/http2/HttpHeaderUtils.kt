/*
 * Helpers for the HTTP request code: a hostname verifier that defers to the platform default, a
 * flattener for multi-valued header maps, and the redirect limit.
 */
package com.valsafen.android.internal.http2

import java.util.HashMap

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

internal val hostNameVerifier = HostnameVerifier { hostname, session ->
    verifyHostname(hostname, session)
}

fun Map<String, List<String>>.toSingleValueHeaders(): Map<String, String> {
    val headers = HashMap<String, String>()
    for ((key, value) in this) {
        // Each header's values are comma-joined, so ["a", "b"] becomes "a,b".
        headers[key] = value.joinToString(",")
    }
    return headers
}

fun verifyHostname(hostname: String, session: SSLSession): Boolean {
    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
}

internal const val MAX_NUMBER_OF_REDIRECTIONS = 2
