package com.valsafen.android.internal.http

import android.util.Log

import java.net.CookieHandler
import java.net.URI


internal fun CookieHandler.getCookieHeader(uri: URI, headers: Map<String, List<String>>): String? {
    val result = try {
        get(uri, headers)
    } catch (e: Exception) {
        Log.w("THEO_HTTP", "Failed to read cookies from CookieHandler", e)
        emptyMap<String, List<String>>()
    }
    // A missing or empty "Cookie" entry gives null, and so does a handler error, which is logged
    // and read as an empty map.
    val cookies = result["Cookie"]?.takeIf { it.isNotEmpty() } ?: return null

    val stringBuilder = StringBuilder()
    cookies.forEach {
        stringBuilder.append(it).append("; ")
    }
    // The trailing space is trimmed but the last separator is kept: ["a=1", "b=2"] gives "a=1;
    // b=2;".
    return stringBuilder.trimEnd().toString()
}

internal fun CookieHandler.storeCookiesFromHeaders(uri: URI, headers: Map<String, List<String>>) {
    // Storage errors are logged and swallowed, so they never fail the caller.
    try {
        put(uri, headers)
    } catch (e: Exception) {
        Log.w("THEO_HTTP", "Failed to store cookies in CookieHandler", e)
    }
}
