package com.valsafen.android.internal.commonutils

/**
 * Thrown when a JSON value could not be converted. [key] is the dotted path to the failing value.
 */
class JsonConversionException(
    val key: String,
    cause: Throwable? = null
) : Exception("Failed to convert JSON value with key $key", cause)
