/*
 * Resolves one cache directory from the context and builds each cache collection on it. Caching
 * tasks, licenses, manifests, segment metadata, segments and progressives therefore all share the
 * same root path.
 */
package com.valsafen.android.core.cache

import android.content.Context
import com.valsafen.android.core.cache.model.collection.CachingTaskCollection
import com.valsafen.android.core.cache.model.collection.LicenseCollection
import com.valsafen.android.core.cache.model.collection.ManifestCollection
import com.valsafen.android.core.cache.model.collection.ProgressiveCollection
import com.valsafen.android.core.cache.model.collection.SegmentCollection
import com.valsafen.android.core.cache.model.collection.SegmentMetadataCollection
import com.valsafen.android.internal.cachecontrol.CacheDirectories

internal class PersistentStorage(context: Context) {

    /**
     * This is resolved once at construction. Every collection below receives this same string, so
     * they all agree on where the cache lives.
     */
    private val cachePath: String = CacheDirectories.getCacheDirectory(context)

    val cachingTasks = CachingTaskCollection(cachePath)
    val licenses = LicenseCollection(cachePath)
    val manifests = ManifestCollection(cachePath)
    val segmentMetadata = SegmentMetadataCollection(cachePath)
    val segments = SegmentCollection(cachePath)

    val progressives = ProgressiveCollection(cachePath)

}
