/*
 * Turns DownloadHelper.prepare into a suspending call. The call returns the tracksEnabled flag
 * from onPrepared or throws the IOException passed to onPrepareError.
 */
package com.valsafen.android.internal.downloads

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.DownloadHelper
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

@UnstableApi
internal suspend fun DownloadHelper.prepareAsync(): Boolean =
  suspendCancellableCoroutine { continuation ->
    this.prepare(object : DownloadHelper.Callback {
      override fun onPrepared(helper: DownloadHelper, tracksEnabled: Boolean) {
        continuation.resume(tracksEnabled)
      }

      override fun onPrepareError(helper: DownloadHelper, e: IOException) {
        continuation.resumeWithException(e)
      }
    })

    // If the waiting coroutine is cancelled, the helper is released, so it cannot be used after
    // cancellation.
    continuation.invokeOnCancellation {
      // Release the helper's resources when the coroutine is cancelled.
      this.release()
    }

  }
