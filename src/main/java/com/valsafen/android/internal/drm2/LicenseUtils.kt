/*
 * Helpers for license payloads: decoding a Base64 license field from a JSON body, and detecting an
 * XML body.
 */
package com.valsafen.android.internal.drm2

import android.util.Base64

import org.json.JSONObject

internal fun ByteArray.extractLicense(): ByteArray {
    val json = decodeToString()
    val license = JSONObject(json).getString("license")
    return Base64.decode(license, Base64.DEFAULT)
}

/**
 * Compares only the first five bytes with the ASCII of <?xml, and arrays shorter than five bytes
 * return false.
 */
internal fun ByteArray.isXmlPayload() = size >= 5 && sliceArray(0 until 5).contentEquals("<?xml".encodeToByteArray())
