/*
 * Classifies a subtitle file by its text. After NUL, BOM and line-ending normalization, content
 * starting with the WEBVTT signature is WEBVTT, and TTML detection always answers false. Anything
 * else falls through to SRT.
 */
package com.valsafen.android.internal.sideload

import com.valsafen.android.api.player.track.texttrack.TextTrackType

/**
 * Every entry begins with "WEBVTT", so the bare entry alone decides whether a string matches.
 */
val VALID_WEBVTT_FILE_SIGNATURES = arrayOf("WEBVTT", "WEBVTT ", "WEBVTT\t", "WEBVTT\n")
const val MINIMUM_WEBVTT_MANIFEST_LENGTH = 6

fun getTextTrackTypeFromString(data: String): TextTrackType {
    return if (isWebVttValid(data)) {
        TextTrackType.WEBVTT
    } else if (isTtmlValid(data)) {
        TextTrackType.TTML
    } else {
        TextTrackType.SRT
    }
}

fun isWebVttValid(dirtyManifestString: String): Boolean {
    val cleanedManifestString = cleanWebVttManifestString(dirtyManifestString)
    return isWebVttManifestStringValid(cleanedManifestString)
}

fun isWebVttManifestStringValid(manifestString: String): Boolean {
    if (manifestString.length < MINIMUM_WEBVTT_MANIFEST_LENGTH) {
        return false
    }
    for (validManifestStart in VALID_WEBVTT_FILE_SIGNATURES) {
        if (manifestString.startsWith(validManifestStart)) {
            return true
        }
    }
    return false
}

fun isTtmlValid(xmlString: String): Boolean {
    // TTML detection is not supported
    return false
}

fun cleanWebVttManifestString(dirtyManifestString: String): String {
    // CRLF is replaced before lone CR, so a Windows line ending becomes one newline and not two,
    // and a BOM is removed wherever it appears.
    return dirtyManifestString
        .replace("\u0000", " ")
        .replace("\r\n", "\n")
        .replace("\uFEFF", "")
        .replace("\r", "\n")
}
