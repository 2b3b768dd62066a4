package com.valsafen.android.internal.downloads

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.OfflineLicenseHelper
import androidx.media3.exoplayer.offline.DownloadHelper
import com.valsafen.android.api.cache.CachingTask
import com.valsafen.android.api.cache.CachingTaskList

/**
 * Finds all cache tasks matching the given source URL.
 */
internal fun CachingTaskList.filterBySource(src: String): List<CachingTask> {
  val matchingTasks = mutableListOf<CachingTask>()
  for (task in this) {
    // Only each task's first source is compared, as an exact string. Tasks without sources never
    // match.
    val source = task.source.sources.firstOrNull()
    if (source?.src == src) {
      matchingTasks.add(task)
    }
  }
  return matchingTasks
}

/**
 * Finds the first cache task matching the given source URL.
 */
internal fun CachingTaskList.findBySource(src: String): CachingTask? {
  // Returns the first match in list order, or null.
  return find { task ->
    task.source.sources.firstOrNull()?.src == src
  }
}

/**
 * Find a format with init data.
 */
internal fun getFirstFormatWithDrmInitData(helper: DownloadHelper): Format? {
  // Scans periods, renderers, groups and tracks in order. Returns null when no format carries DRM
  // init data.
  for (periodIndex in 0 until helper.periodCount) {
    val mappedTrackInfo = helper.getMappedTrackInfo(periodIndex)
    for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
      val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
      for (trackGroupIndex in 0 until trackGroups.length) {
        val trackGroup = trackGroups[trackGroupIndex]
        for (trackIndex in 0 until trackGroup.length) {
          val format = trackGroup.getFormat(trackIndex)
          if (format.drmInitData != null) {
            return format
          }
        }
      }
    }
  }
  return null
}

/**
 * Release the offline DRM license for keySetId or, if that fails, remove it
 * from the Widevine DRM directly.
 */
internal fun OfflineLicenseHelper.releaseOrRemoveLicense(keySetId: ByteArray) {
  try {
    releaseLicense(keySetId)
  } catch (e: DrmSession.DrmSessionException) {
    // Releasing failed; remove the offline license locally instead.
    val provider = FrameworkMediaDrm.DEFAULT_PROVIDER
    // The fallback only runs for DrmSessionException. Any other exception propagates.
    val client = provider.acquireExoMediaDrm(C.WIDEVINE_UUID)
    try {
      // An UnsupportedOperationException is swallowed, so the license may remain stored.
      client.removeOfflineLicense(keySetId);
    } catch (ignore: UnsupportedOperationException) {
      // ignore
    } finally {
      // The Widevine client is released whether removal succeeds or not.
      client.release();
    }
  }
}

/**
 * OfflineLicenseHelper is AutoClosable sort of.
 */
@UnstableApi
internal inline fun <R> OfflineLicenseHelper.use(block: (OfflineLicenseHelper) -> R): R {
  // The helper is released even if block throws, so it must not be used afterwards.
  try {
    return block(this)
  } finally {
    this.release()
  }
}
