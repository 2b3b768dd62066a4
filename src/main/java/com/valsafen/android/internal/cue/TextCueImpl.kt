/*
 * Text cue wrapping a CaptionCue, whose JSON content is built from the id, the construction times
 * and the caption text, so equality follows that text.
 */
package com.valsafen.android.internal.cue

import android.text.SpannableString

import androidx.core.text.HtmlCompat

import com.valsafen.android.internal.caption.CaptionCue
import com.valsafen.android.internal.uid.IdGenerator

import org.json.JSONObject

/**
 * Class that represents a "text" cue.
 */
internal class TextCueImpl(
    id: String,
    uid: Long = IdGenerator.nextCueUid(),
    startTime: Double,
    endTime: Double,
    val cue: CaptionCue,
) : AbstractTextCue(
    id,
    uid,
    startTime,
    endTime,
    JSONObject(
        mapOf(
            "id" to id,
            "startTime" to startTime,
            "endTime" to endTime,
            "content" to cue.text.let {
                /**
                 * Styled SpannableString text is stored as an HTML string, other text as its plain
                 * string, and null text stays null.
                 */
                when (it) {
                    is SpannableString -> HtmlCompat.toHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    else -> it?.toString()
                }
            }
        )
    )
)
