/*
 * Exposes subtitle styling through the TextTrackStyle API by reading and writing the style object
 * of a SubtitleView. The colour, edge and typeface setters fetch the view's current style and
 * return early if the value is unchanged; otherwise they change that style and hand it back
 * through setStyle. Their getters read straight from the view. Font size, margins and the font
 * file path are kept in this class and pushed to the view with setTextSize and setSubtitlePadding.
 */
package com.valsafen.android.internal.subtitle2

import android.graphics.Typeface

import com.valsafen.android.api.player.track.texttrack.TextTrackStyle
import com.valsafen.android.api.player.track.texttrack.TextTrackStyle.FontFamily
import com.valsafen.android.internal.subtitleview.SubtitleView
import com.valsafen.android.internal.subtitleview.SubtitleViewStyle

class SubtitleTrackStyle(private val subtitleView: SubtitleView) : TextTrackStyle {

    /**
     * Percentage of the default text size, kept within
     * MINIMAL_SIZE_FRACTION_OF_HEIGHT..MAXIMAL_SIZE_FRACTION_OF_HEIGHT by setFontSize.
     */
    private var fontSizeFraction: Int = 100
    /**
     * Margins are percentages clamped to 0..100 by their setters, so -5 is stored as 0 and 150 as
     * 100.
     */
    private var marginBottom: Int = 0
    private var marginLeft: Int = 0
    private var marginRight: Int = 0
    private var marginTop: Int = 0
    /**
     * Path of the font loaded by the file-based setFont; both other setFont overloads and reset
     * clear it, so getFontFile gives null unless the current font came from a file.
     */
    private var fontFile: String? = null

    override fun setEdgeType(type: TextTrackStyle.EdgeType) {
        val currentSubtitleViewStyle = subtitleView.style
        // The view stores the edge type as an int code from 0 to 4; edgeTypeToInt and toEdgeType
        // convert in both directions.
        val newEdgeType: Int = edgeTypeToInt(type)
        if (currentSubtitleViewStyle.edgeType == newEdgeType) {
            return
        }
        currentSubtitleViewStyle.edgeType = newEdgeType
        subtitleView.setStyle(currentSubtitleViewStyle)
    }

    override fun setFontColor(foregroundColor: Int) {
        val currentSubtitleViewStyle = subtitleView.style
        if (currentSubtitleViewStyle.foregroundColor == foregroundColor) {
            return
        }
        currentSubtitleViewStyle.foregroundColor = foregroundColor
        // Marks the colour as explicitly set; the window and edge colour setters set no such flag.
        currentSubtitleViewStyle.foregroundColorSet = true
        subtitleView.setStyle(currentSubtitleViewStyle)
    }

    override fun getFontColor(): Int {
        return subtitleView.style.foregroundColor
    }

    override fun setBackgroundColor(backgroundColor: Int) {
        val currentSubtitleViewStyle = subtitleView.style
        if (currentSubtitleViewStyle.backgroundColor == backgroundColor) {
            return
        }
        currentSubtitleViewStyle.backgroundColor = backgroundColor
        currentSubtitleViewStyle.backgroundColorSet = true
        subtitleView.setStyle(currentSubtitleViewStyle)
    }

    override fun getBackgroundColor(): Int {
        return subtitleView.style.backgroundColor
    }

    override fun setWindowColor(windowColor: Int) {
        val currentSubtitleViewStyle = subtitleView.style
        if (currentSubtitleViewStyle.windowColor == windowColor) {
            return
        }
        currentSubtitleViewStyle.windowColor = windowColor
        subtitleView.setStyle(currentSubtitleViewStyle)
    }

    override fun getWindowColor(): Int {
        return subtitleView.style.windowColor
    }

    override fun setEdgeColor(edgeColor: Int) {
        val currentSubtitleViewStyle = subtitleView.style
        if (currentSubtitleViewStyle.edgeColor == edgeColor) {
            return
        }
        currentSubtitleViewStyle.edgeColor = edgeColor
        subtitleView.setStyle(currentSubtitleViewStyle)
    }

    override fun getEdgeColor(): Int {
        return subtitleView.style.edgeColor
    }

    override fun getEdgeType(): TextTrackStyle.EdgeType {
        return toEdgeType(subtitleView.style.edgeType)
    }

    override fun setFont(typeface: Typeface?) {
        val currentSubtitleViewStyle = subtitleView.style
        // Cleared before the equality check, so getFontFile returns null afterwards even when the
        // typeface itself doesn't change.
        fontFile = null
        if (currentSubtitleViewStyle.typeface == typeface) {
            return
        }
        currentSubtitleViewStyle.typeface = typeface
        subtitleView.setStyle(currentSubtitleViewStyle)
    }

    override fun setFont(fontFamily: FontFamily?, fontStyle: TextTrackStyle.FontStyle) {
        val currentSubtitleViewStyle = subtitleView.style

        // Fetch the Typeface which will be the basis for the new one
        val newTypeface: Typeface? = if (fontFamily != null || fontStyle != TextTrackStyle.FontStyle.NORMAL) {
            // For example, a null family with BOLD gives Typeface.create(Typeface.DEFAULT,
            // Typeface.BOLD), while a null family with NORMAL takes the else branch and leaves the
            // view on its default.
            val basisTypeface = fontFamilyToTypeface(fontFamily)

            // Create a new Typeface with the given style
            Typeface.create(basisTypeface, fontStyleToInt(fontStyle))
        } else {
            // if no family or style is set, use default typeface
            null
        }
        fontFile = null
        if (currentSubtitleViewStyle.typeface == newTypeface) {
            return
        }
        currentSubtitleViewStyle.typeface = newTypeface
        subtitleView.setStyle(currentSubtitleViewStyle)
    }

    override fun setFont(fontFile: String, fontStyle: TextTrackStyle.FontStyle) {
        val currentSubtitleViewStyle = subtitleView.style
        this.fontFile = fontFile
        // There is no equality check here: each call loads the file, applies the requested style
        // on top of it and pushes the style to the view.
        currentSubtitleViewStyle.typeface = Typeface.create(Typeface.createFromFile(fontFile), fontStyleToInt(fontStyle))
        subtitleView.setStyle(currentSubtitleViewStyle)
    }

    override fun getFont(): Typeface? {
        return subtitleView.style.typeface
    }

    override fun getFontStyle(): TextTrackStyle.FontStyle {
        // Not stored but derived from the bold and italic flags of the current typeface.
        return typefaceToFontStyle(font)
    }

    override fun getFontFile(): String? {
        return fontFile
    }

    override fun getFontFamily(): FontFamily? {
        return typefaceToFontFamily(font)
    }

    override fun reset() {
        fontFile = null
        subtitleView.setStyle(SubtitleViewStyle.defaultStyle())
        // Applied after the default style; the margins are zeroed one by one and sent to the view
        // in a single applyMargins call.
        fontSize = 100
        marginLeft = 0
        marginRight = 0
        marginTop = 0
        marginBottom = 0
        applyMargins()
    }

    override fun setFontSize(fontSizeFractionOfHeight: Int) {
        fontSizeFraction = fontSizeFractionOfHeight.coerceIn(MINIMAL_SIZE_FRACTION_OF_HEIGHT, MAXIMAL_SIZE_FRACTION_OF_HEIGHT)
        // The default size of the text is about 5.33% of the height of the video, scaled by the percentage
        val sizeScaler: Float = fontSizeFraction * 0.0533f / 100.0f
        // Worked values: 100 gives 0.0533, 200 gives 0.1066, and a request of 20 is clamped to 50,
        // giving 0.02665.
        subtitleView.setTextSize(0, sizeScaler)
    }

    override fun getFontSize(): Int {
        return fontSizeFraction
    }

    override fun setMarginLeft(left: Int) {
        if (marginLeft == left) return
        marginLeft = left.coerceIn(0, 100)
        applyMargins()
    }

    override fun setMarginRight(right: Int) {
        if (marginRight == right) return
        marginRight = right.coerceIn(0, 100)
        applyMargins()
    }

    override fun setMarginTop(top: Int) {
        if (marginTop == top) return
        marginTop = top.coerceIn(0, 100)
        applyMargins()
    }

    override fun setMarginBottom(bottom: Int) {
        if (marginBottom == bottom) return
        marginBottom = bottom.coerceIn(0, 100)
        applyMargins()
    }

    /**
     * Sends all four margins at once, in the order left, right, top, bottom; each margin setter
     * and reset call it after updating a field.
     */
    fun applyMargins() {
        subtitleView.setSubtitlePadding(marginLeft, marginRight, marginTop, marginBottom)
    }

    override fun getMarginLeft(): Int {
        return marginLeft
    }

    override fun getMarginRight(): Int {
        return marginRight
    }

    override fun getMarginTop(): Int {
        return marginTop
    }

    override fun getMarginBottom(): Int {
        return marginBottom
    }
}
