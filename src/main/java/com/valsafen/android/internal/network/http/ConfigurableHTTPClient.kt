package com.valsafen.android.internal.network.http

internal interface ConfigurableHTTPClient : HTTPClient {
    /**
     * Every option is off unless set; useHttpEngine defaults to false.
     */
    data class Options(
        val useHttpEngine:Boolean = false,
    )
    fun getOptions(): Options
    fun setOptions(value:Options)
}
