/*
 * Chooses a media3 Downloader for each DownloadRequest by inferring the content type from its URI
 * and MIME type. DASH and HLS requests go through two segment downloader factories that are built
 * lazily and then reused. Plain files (TYPE_OTHER) get a new ProgressiveDownloader, and any other
 * type throws IllegalArgumentException. Every downloader reads and writes through the same
 * CacheDataSource.Factory and runs its work on the given executor.
 */
package com.valsafen.android.internal.downloads

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.dash.offline.DashDownloader
import androidx.media3.exoplayer.hls.offline.HlsDownloader
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.Downloader
import androidx.media3.exoplayer.offline.DownloaderFactory
import androidx.media3.exoplayer.offline.ProgressiveDownloader
import java.util.concurrent.Executor

@UnstableApi
class CachingDownloaderFactory(
  private val cacheDataSourceFactory: CacheDataSource.Factory,
  private val executor: Executor
  ) : DownloaderFactory {

  private val dashDownloaderFactory by lazy {
    DashDownloader.Factory(cacheDataSourceFactory)
      .setExecutor(executor)
  }

  private val hlsDownloaderFactory by lazy {
    HlsDownloader.Factory(cacheDataSourceFactory)
      .setExecutor(executor)
  }

  override fun createDownloader(request: DownloadRequest): Downloader =
    when (val contentType = Util.inferContentTypeForUriAndMimeType(request.uri, request.mimeType)) {
      C.TYPE_DASH -> {
        // Start and duration are set on the shared factory just before create, so each call
        // overwrites the values from the previous request. A request with no timeRange resets them
        // to start 0 and C.TIME_UNSET.
        dashDownloaderFactory.apply {
          setStartPositionUs(request.timeRange?.startPositionUs ?: 0)
          setDurationUs(request.timeRange?.durationUs ?: C.TIME_UNSET)
        }.create(buildMediaItem(request))
      }
      C.TYPE_HLS -> {
        hlsDownloaderFactory.apply {
          setStartPositionUs(request.timeRange?.startPositionUs ?: 0)
          setDurationUs(request.timeRange?.durationUs ?: C.TIME_UNSET)
        }.create(buildMediaItem(request))
      }
      // Progressive downloads use byteRange instead of timeRange. With no byteRange they start at
      // offset 0 with C.LENGTH_UNSET, and stream keys are left out.
      C.TYPE_OTHER -> ProgressiveDownloader(
        buildMediaItem(request, includeStreamKeys = false),
        cacheDataSourceFactory,
        executor,
        request.byteRange?.offset ?: 0,
        request.byteRange?.length ?: C.LENGTH_UNSET.toLong()
      )
      else -> throw IllegalArgumentException("Unsupported type: $contentType")
    }

  /**
   * Copies the URI and custom cache key into the MediaItem, and also the stream keys unless
   * includeStreamKeys is false.
   */
  internal fun buildMediaItem(request: DownloadRequest, includeStreamKeys: Boolean = true): MediaItem = MediaItem.Builder().apply {
    setUri(request.uri)
    if (includeStreamKeys) {
      setStreamKeys(request.streamKeys)
    }
    setCustomCacheKey(request.customCacheKey)
  }.build()
}
