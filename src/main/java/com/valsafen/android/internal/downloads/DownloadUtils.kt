/*
 * Rebuilds a media3 Download with the chosen fields replaced. The byte and percent counts are
 * packed into a new DownloadProgress, and the state is reconciled with the stop and failure
 * reasons.
 */
package com.valsafen.android.internal.downloads

import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadProgress
import androidx.media3.exoplayer.offline.DownloadRequest

/**
 * Copies the Download object, possibly adjusting some properties on the way.
 */
@androidx.media3.common.util.UnstableApi
internal fun Download.copy(
  request: DownloadRequest = this.request,
  state: Int = this.state,
  startTimeMs: Long = this.startTimeMs,
  updateTimeMs: Long = this.updateTimeMs,
  contentLength: Long = this.contentLength,
  stopReason: Int = this.stopReason,
  failureReason: Int = this.failureReason,
  bytesDownloaded: Long = this.bytesDownloaded,
  percentDownloaded: Float = this.percentDownloaded,
): Download {
  val progress = DownloadProgress().apply {
    this.bytesDownloaded = bytesDownloaded
    this.percentDownloaded = percentDownloaded
  }
  // Any failure reason forces STATE_FAILED. Otherwise a stop reason turns DOWNLOADING or QUEUED
  // into STOPPED, and a STOPPED download with no stop reason becomes QUEUED again. For example,
  // copy(stopReason = STOP_REASON_NONE) on a stopped download yields STATE_QUEUED.
  val adjustedState = when {
    failureReason != Download.FAILURE_REASON_NONE -> Download.STATE_FAILED
    stopReason != Download.STOP_REASON_NONE -> when (state) {
      Download.STATE_DOWNLOADING,
      Download.STATE_QUEUED -> Download.STATE_STOPPED
      else -> state
    }
    stopReason == Download.STOP_REASON_NONE && state == Download.STATE_STOPPED ->
      Download.STATE_QUEUED
    else -> state
  }
  return Download(
    request,
    adjustedState,
    startTimeMs,
    updateTimeMs,
    contentLength,
    stopReason,
    failureReason,
    progress
  )
}

/**
 * Because this differs from STOP_REASON_NONE, passing it to copy moves a downloading or queued
 * download to STOPPED.
 */
internal const val STOP_REASON_PAUSED = Download.STOP_REASON_NONE + 1000
