/*
 * Maps a media URL to a SourceType by finding the first known file-extension token in it, and
 * sorts source types into progressive files and streaming formats. The extension table feeds a
 * lazily built, case-insensitive regex. A match is lowercased and looked up back in the table, and
 * a URL with no match falls back to DASH.
 */
package com.valsafen.android.internal.commonutils

import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.SourceType.AAC
import com.valsafen.android.api.source.SourceType.DASH
import com.valsafen.android.api.source.SourceType.HESP
import com.valsafen.android.api.source.SourceType.HLS
import com.valsafen.android.api.source.SourceType.HLSX
import com.valsafen.android.api.source.SourceType.MILLICAST
import com.valsafen.android.api.source.SourceType.MKV
import com.valsafen.android.api.source.SourceType.MP3
import com.valsafen.android.api.source.SourceType.MP4
import com.valsafen.android.api.source.SourceType.THEOLIVE
import com.valsafen.android.api.source.SourceType.WAV
import com.valsafen.android.api.source.TypedSource

object SourceTypeDetector {
    /**
     * Insertion order fixes the order of the regex alternatives. Keys are lowercase, which the
     * lookup after lowercasing relies on.
     */
    private val knownSourceTypes = linkedMapOf(
        "mpd" to SourceType.DASH,
        "m3u8" to SourceType.HLS,
        "mp4" to SourceType.MP4,
        "aac" to SourceType.AAC,
        "mkv" to SourceType.MKV,
        "mp3" to SourceType.MP3,
        "wav" to SourceType.WAV
    )
    /**
     * Built once on first use as \b(?:mpd|m3u8|mp4|aac|mkv|mp3|wav)\b. The word boundaries let
     * "mp4" match in "clip.mp4?t=1" but not inside "mp4a".
     */
    val knownSourceTypeRegex by lazy {
        """\b(?:${knownSourceTypes.keys.joinToString("|")})\b""".toRegex(RegexOption.IGNORE_CASE)
    }

    fun guessSourceTypeFromUrl(url: String): SourceType {
        return knownSourceTypeRegex
            .find(url)
            ?.value
            ?.lowercase()
            ?.let { knownSourceTypes[it] }
            ?: DASH
    }

    fun isProgressiveSource(source: TypedSource?): Boolean {
        return isProgressiveSourceType(source?.type)
    }

    /**
     * Null gives false. The when has no else branch, so it must list every SourceType, and adding
     * a type without a branch here fails to compile.
     */
    fun isProgressiveSourceType(type: SourceType?): Boolean {
        type ?: return false
        return when (type) {
            DASH -> false
            HLS -> false
            HLSX -> false
            HESP -> false
            MILLICAST -> false
            THEOLIVE -> false
            MP4 -> true
            MKV -> true
            MP3 -> true
            AAC -> true
            WAV -> true
        }
    }
}
