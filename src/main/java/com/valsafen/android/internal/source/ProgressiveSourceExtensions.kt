/*
 * Makes the single-track lazy-loading setter of a Media3 progressive factory chainable by
 * returning the same factory.
 */
package com.valsafen.android.internal.source

import androidx.media3.common.Format
import androidx.media3.exoplayer.source.ProgressiveMediaSource

fun ProgressiveMediaSource.Factory.enableLazyLoading(trackType: Int, format: Format): ProgressiveMediaSource.Factory {
    enableLazyLoadingWithSingleTrack(trackType, format)
    return this
}
