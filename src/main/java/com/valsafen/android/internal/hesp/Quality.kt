/*
 * Builds request URLs for one quality by joining base paths from the manifest, presentation, track
 * and quality, then filling the track's URL patterns. Each call reads the parent chain afresh, so
 * the URLs follow any later change to parent.
 */
package com.valsafen.android.internal.hesp

import android.net.Uri
import com.valsafen.android.internal.hesp2.ScaledValue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit

interface Quality {
    var parent: Track

    val id: String

    val framesPerSecond: Double

    val segmentDuration: ScaledValue

    val activeSequenceNumber: Long

    val baseUrl: String?

    private fun fullUrl(): Uri {
        // Paths are appended to manifestUrl in order: content base, presentation, track, then this
        // quality; a null path is passed as an empty string.
        val track = parent
        val presentation = track.parent
        val manifest = presentation.parent
        val uri = manifest.manifestUrl.buildUpon()
                .appendEncodedPath(manifest.contentBaseUrl ?: "")
                .appendEncodedPath(presentation.baseUrl ?: "")
                .appendEncodedPath(track.baseUrl ?: "")
                .appendEncodedPath(this.baseUrl ?: "")
                .build()
        return uri
    }

    // The init id is the active sequence number shifted by the frames elapsed since the presentation's current time.
    fun initializationUrl(mediaTime: Duration): Uri {
        val curTime = parent.parent.currentTime.toNumber()
        val timeDiff = (mediaTime - curTime.seconds)
        // For example, 25 fps with mediaTime 2 s after currentTime gives 50, so initId is
        // activeSequenceNumber + 50; an earlier mediaTime gives a negative offset.
        val frameDuration = Math.round(framesPerSecond * timeDiff.toDouble(DurationUnit.SECONDS))
        val initId = activeSequenceNumber + frameDuration
        val uri = fullUrl().buildUpon()
                .appendEncodedPath(parent.initializationPattern.replace("{initId}", initId.toString()))
                .build()
        return uri
    }

    fun continuationUrl(segmentId: Long): Uri {
        // Only {segmentId} is replaced; time and frame rate play no part here.
        val uri = fullUrl().buildUpon()
                .appendEncodedPath(parent.continuationPattern.replace("{segmentId}", segmentId.toString()))
                .build()
        return uri
    }
}
