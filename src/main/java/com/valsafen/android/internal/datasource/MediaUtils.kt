/*
 * Helpers that map SDK source and text-track types to ExoPlayer MIME strings, and wrap Metadata
 * entries and TrackGroup formats as read-only List views.
 */
package com.valsafen.android.internal.datasource

import androidx.media3.common.Format
import androidx.media3.common.Metadata
import androidx.media3.common.TrackGroup
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.api.source.SourceType

/**
 * Returns the first element whose runtime type is R, or null if none matches; reified lets the is
 * check test against R.
 */
internal inline fun <reified R> Iterable<*>.findIsInstance(): R? {
    return find { it is R } as R?
}

internal val SourceType.asExoMimeType: String
    get() = when (this) {
        // HLS and HLSX share one HLS MIME type; every other source type uses its own mimeType.
        SourceType.HLS, SourceType.HLSX -> "application/x-mpegURL"
        SourceType.DASH -> "application/dash+xml"
        else -> this.mimeType
    }

/**
 * Text track types without a mapping give null.
 */
internal val TextTrackType.asExoMimeType: String?
    get() = when(this) {
        TextTrackType.WEBVTT -> "text/vtt"
        TextTrackType.SRT -> "application/x-subrip"
        TextTrackType.TTML -> "application/ttml+xml"
        else -> null
    }

internal val Metadata.entries: List<Metadata.Entry>
    get() = object : AbstractList<Metadata.Entry>() {
        override val size: Int = this@entries.length()
        override fun get(index: Int): Metadata.Entry = this@entries[index]
    }

internal val TrackGroup.formats: List<Format>
    get() = object : AbstractList<Format>() {
        override val size: Int = this@formats.length
        override fun get(index: Int): Format = this@formats.getFormat(index)
    }
