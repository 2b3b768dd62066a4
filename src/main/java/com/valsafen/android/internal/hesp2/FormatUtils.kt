/*
 * Holds the loader retry limit and a check for whether a format's sample MIME type contains
 * "video".
 */
package com.valsafen.android.internal.hesp2

import androidx.media3.common.Format

internal const val MAX_RETRIES = 6

fun Format.isVideo() = sampleMimeType?.contains("video") ?: false
