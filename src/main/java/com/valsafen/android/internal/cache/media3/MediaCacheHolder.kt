/*
 * Keeps one shared instance per process of the media3 database provider, download index, cache and
 * ExoDownloadManager, each created on first request by a synchronized getter and reused
 * afterwards. The index and the cache both use the same database provider, and the download
 * manager is built on that cache and index.
 */
package com.valsafen.android.internal.cache.media3

import android.content.Context

import androidx.media3.database.DatabaseProvider
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.DefaultDownloadIndex
import androidx.media3.exoplayer.offline.WritableDownloadIndex

import com.valsafen.android.internal.cachecontrol.CacheDirectories
import com.valsafen.android.internal.datasource.NetworkDataSource
import com.valsafen.android.internal.network.DefaultNetwork

import java.io.File

class MediaCacheHolder {

    companion object {
        private var databaseProvider: DatabaseProvider? = null

        private var cache: Cache? = null

        val cacheKeyFactory: CacheKeyFactory = CacheKeyFactory.DEFAULT

        private var cacheDataSourceFactory: CacheDataSource.Factory? = null

        /**
         * Only the first caller's context is used; later calls return the stored provider and
         * ignore their argument.
         */
        @Synchronized
        fun getDatabaseProvider(context: Context): DatabaseProvider =
            databaseProvider
                ?: StandaloneDatabaseProvider(context).also { databaseProvider = it }

        private var downloadIndex: WritableDownloadIndex? = null

        @Synchronized
        fun getDownloadIndex(context: Context): WritableDownloadIndex {
            if (downloadIndex == null) {
                // Built on the shared provider, so the download index lives in the same database
                // as the cache's metadata.
                downloadIndex = DefaultDownloadIndex(getDatabaseProvider(context), "THEOCache")
            }
            return downloadIndex!!
        }

        /**
         * SimpleCache locks its directory, so a second instance on the same folder would fail;
         * storing it here keeps one. NoOpCacheEvictor never evicts by size.
         */
        @Synchronized
        fun getCache(context: Context): Cache =
            cache ?: SimpleCache(
                File(CacheDirectories.getMedia3CacheDirectory(context)),
                NoOpCacheEvictor(),
                getDatabaseProvider(context)
            ).also {
                cache = it
            }

        /**
         * Not synchronized and returns a new factory each call, but every factory gets the single
         * cache from getCache. Its upstream is NetworkDataSource directly, without the
         * DefaultDataSource wrapper that ExoDownloadManager adds.
         */
        fun getCacheDataSourceFactory(
            context: Context,
            network: DefaultNetwork
        ): CacheDataSource.Factory =
            CacheDataSource.Factory().apply {
                setCache(getCache(context))
                setCacheKeyFactory(cacheKeyFactory)
                setUpstreamDataSourceFactory(NetworkDataSource.Factory(network))
            }


        /**
         * The network passed here is used only when the manager is first built; later calls return
         * the existing manager.
         */
        @Synchronized
        fun getDownloadManager(context: Context, network: DefaultNetwork): ExoDownloadManager {
            if (downloadManager == null) {
                downloadManager = ExoDownloadManager(
                    context,
                    network,
                    getCache(context),
                    cacheKeyFactory,
                    getDownloadIndex(context)
                )
            }
            return downloadManager!!
        }

        private var downloadManager: ExoDownloadManager? = null

    }



}
