package com.valsafen.android.internal.hls

internal object DateRangeUtil {
    const val EXT_X_DATERANGE = "#EXT-X-DATERANGE:"

    val attributeRegex: Regex by lazy(LazyThreadSafetyMode.NONE) {
        // Names are uppercase letters, digits and hyphens. A value is either an unquoted run
        // without quotes or commas, or a quoted string without inner quotes, so commas inside
        // quotes stay in the value.
        Regex("""\s*([A-Z0-9-]+)=(?:([^",]+)|"([^"]*)")\s*(?:,|$)""")
    }

    /**
     * Quoted values are kept as strings; unquoted values are parsed as hex bytes
     * (with a 0x prefix) or as numbers.
     */
    fun parseAttributeValue(unquotedValue: String, quotedValue: String): Any {
        // The unquoted group never matches empty, so an empty unquoted value means a quoted one,
        // which may itself be empty.
        if (quotedValue.isNotEmpty() || unquotedValue.isEmpty()) {
            return quotedValue
        }
        if (unquotedValue.startsWith("0x", ignoreCase = true)) {
            return parseHexBytes(unquotedValue)
        }
        // A non-numeric value throws NumberFormatException, and the caller then skips the whole
        // tag.
        return unquotedValue.toDouble()
    }

    @OptIn(ExperimentalStdlibApi::class)
    fun parseHexBytes(hex: String): ByteArray {
        // Odd length or non-hex characters throw IllegalArgumentException.
        return hex.removePrefix("0x").removePrefix("0X").hexToByteArray()
    }

}
