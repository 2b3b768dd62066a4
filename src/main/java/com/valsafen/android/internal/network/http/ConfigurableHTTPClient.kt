/*
 * Lets callers swap this client's options, currently only the engine flag, at runtime.
 */
package com.valsafen.android.internal.network.http

internal interface ConfigurableHTTPClient : HTTPClient {
    data class Options(
        val useHttpEngine:Boolean = false,
    )
    var options: Options
}
