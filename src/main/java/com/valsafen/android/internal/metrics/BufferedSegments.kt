/*
 * Converts any BufferedSegments into a ReadonlyBufferedSegments holding the same audio and video
 * counts.
 */
package com.valsafen.android.internal.metrics

import com.valsafen.android.api.metrics.BufferedSegments

internal fun BufferedSegments.toReadonly(): ReadonlyBufferedSegments {
    return ReadonlyBufferedSegments(amountOfBufferedAudioSegments, amountOfBufferedVideoSegments)
}
