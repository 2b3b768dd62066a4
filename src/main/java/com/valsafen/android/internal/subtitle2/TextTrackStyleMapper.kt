/*
 * Converts between the public TextTrackStyle enums and the Typeface values and int codes the
 * subtitle view stores, and holds the bounds for the font size percentage. Each lookup falls back
 * to a default, or to null, for input it doesn't match.
 */
package com.valsafen.android.internal.subtitle2

import android.graphics.Typeface

import com.valsafen.android.api.player.track.texttrack.TextTrackStyle.EdgeType
import com.valsafen.android.api.player.track.texttrack.TextTrackStyle.FontFamily
import com.valsafen.android.api.player.track.texttrack.TextTrackStyle.FontStyle

/**
 * Percentage bounds used by SubtitleTrackStyle.setFontSize, which keep text between half and three
 * times the default size.
 */
internal const val MINIMAL_SIZE_FRACTION_OF_HEIGHT = 50
internal const val MAXIMAL_SIZE_FRACTION_OF_HEIGHT = 300

fun toEdgeType(edgeType: Int): EdgeType {
    // Inverse of edgeTypeToInt; any code outside 0 to 4 reads back as EDGE_TYPE_NONE.
    return when (edgeType) {
        0 -> EdgeType.EDGE_TYPE_NONE
        1 -> EdgeType.EDGE_TYPE_OUTLINE
        2 -> EdgeType.EDGE_TYPE_DROP_SHADOW
        3 -> EdgeType.EDGE_TYPE_RAISED
        4 -> EdgeType.EDGE_TYPE_DEPRESSED
        else -> EdgeType.EDGE_TYPE_NONE
    }
}

fun typefaceToFontStyle(typeface: Typeface?): FontStyle {
    return when {
        typeface == null -> FontStyle.NORMAL
        // Bold plus italic is checked first; otherwise the BOLD branch would match and the italic
        // flag would be lost.
        typeface.isBold && typeface.isItalic -> FontStyle.BOLD_ITALIC
        typeface.isBold -> FontStyle.BOLD
        typeface.isItalic -> FontStyle.ITALIC
        else -> FontStyle.NORMAL
    }
}

fun fontFamilyToTypeface(fontFamily: FontFamily?): Typeface {
    return when (fontFamily) {
        null, FontFamily.DEFAULT -> Typeface.DEFAULT
        FontFamily.DEFAULT_BOLD -> Typeface.DEFAULT_BOLD
        FontFamily.SERIF -> Typeface.SERIF
        FontFamily.MONOSPACE -> Typeface.MONOSPACE
        FontFamily.SANS_SERIF -> Typeface.SANS_SERIF
        else -> Typeface.DEFAULT
    }
}

fun typefaceToFontFamily(typeface: Typeface?): FontFamily? {
    // The when compares with equals, so only these constant instances match; any other typeface,
    // such as one loaded from a file, gives null.
    return when (typeface) {
        Typeface.DEFAULT -> FontFamily.DEFAULT
        Typeface.DEFAULT_BOLD -> FontFamily.DEFAULT_BOLD
        Typeface.SERIF -> FontFamily.SERIF
        Typeface.MONOSPACE -> FontFamily.MONOSPACE
        Typeface.SANS_SERIF -> FontFamily.SANS_SERIF
        else -> null
    }
}

fun edgeTypeToInt(type: EdgeType) =
    when (type) {
        EdgeType.EDGE_TYPE_DEPRESSED -> 4
        EdgeType.EDGE_TYPE_OUTLINE -> 1
        EdgeType.EDGE_TYPE_RAISED -> 3
        EdgeType.EDGE_TYPE_DROP_SHADOW -> 2
        else -> 0
    }

fun fontStyleToInt(style: FontStyle) = when (style) {
    FontStyle.BOLD -> Typeface.BOLD
    FontStyle.ITALIC -> Typeface.ITALIC
    FontStyle.BOLD_ITALIC -> Typeface.BOLD_ITALIC
    else -> Typeface.NORMAL
}
