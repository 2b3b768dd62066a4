/*
 * Only subtitle and caption track kinds count as visible; null or any other kind doesn't.
 */
package com.valsafen.android.internal.subtitle2

import com.valsafen.android.api.player.track.texttrack.TextTrackKind

fun isVisibleTextTrackKind(kind: String?): Boolean {
    return kind == TextTrackKind.SUBTITLES.type || kind == TextTrackKind.CAPTIONS.type
}
