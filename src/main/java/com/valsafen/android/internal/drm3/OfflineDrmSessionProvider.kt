/*
 * Supplies media3 with a DRM session manager for each media item. It reads the item's DRM
 * configuration from its metadata extras and looks up a stored offline key set ID for cached
 * downloads of the same source. The last configuration, key set ID and manager are kept together
 * in three fields. A request whose configuration and key set ID match that state gets the same
 * manager back; otherwise a new one is built and replaces all three fields.
 */
package com.valsafen.android.internal.drm3

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import com.valsafen.android.api.cache.Cache
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.internal.datasource.SourceBundle
import com.valsafen.android.internal.downloads.filterBySource
import com.valsafen.android.internal.drm.ContentProtectionIntegrationRegistry
import com.valsafen.android.internal.network.DefaultNetwork
import com.valsafen.mediacodec.bridge.DrmOfflineSessionStorage

internal class OfflineDrmSessionProvider(private val network: DefaultNetwork, private val cache: Cache?, private val contentProtectionIntegrationInitProvider: ContentProtectionIntegrationRegistry) :
    DrmSessionManagerProvider {

    private var drmConfiguration: DRMConfiguration? = null
    private var manager: DrmSessionManager? = null
    private var offlineKeySetId: ByteArray? = null

    override fun get(mediaItem: MediaItem): DrmSessionManager {
        // Items without extras throw IllegalStateException, so every item must carry a
        // SourceBundle in its metadata extras.
        val requestBundle = checkNotNull(mediaItem.mediaMetadata.extras)
        val sourceBundle = SourceBundle.fromBundle(requestBundle)
        val drmConfiguration = sourceBundle.typedSource.drm
            ?: return DrmSessionManager.DRM_UNSUPPORTED
        val keySetId = findOfflineKeySetId(sourceBundle.typedSource)
        val previousManager = manager
        // Reusing the manager avoids rebuilding DRM state when the same item is prepared again. A
        // change in either configuration or key set ID forces a rebuild.
        if (previousManager != null && matchesCurrent(drmConfiguration, keySetId)) {
            return previousManager
        }
        val newManager = build(drmConfiguration, keySetId)
        this.drmConfiguration = drmConfiguration
        this.offlineKeySetId = keySetId
        this.manager = newManager
        return newManager
    }

    /**
     * Returns null when there is no cache, no cached task for this source URL, or no stored key
     * set ID for its tasks, so that licences are then requested online.
     */
    fun findOfflineKeySetId(source: TypedSource): ByteArray? {
        val cache = cache ?: return null
        val tasks = cache.tasks
        val sourceTasks = tasks.filterBySource(source.src)
        if (sourceTasks.isEmpty()) {
            return null
        }
        // Throws IllegalStateException if the offline session storage singleton has not been
        // created.
        val drmOfflineSessionStorage = checkNotNull(DrmOfflineSessionStorage.getInstance())
        // Walks tasks lazily and returns the first non-null key set ID across all DRM data of
        // tasks that have DRM info.
        return sourceTasks.asSequence()
            .filter { task -> drmOfflineSessionStorage.hasDrmInfo(task.id) }
            .flatMapIterable { task -> drmOfflineSessionStorage.getTaskDrmData(task.id) }
            .firstNotNullOfOrNull { drmOfflineSessionStorage.getOfflineKeySetId(it) }
    }

    // Whether the cached manager was built for this configuration and offline key set
    fun matchesCurrent(drmConfiguration: DRMConfiguration, keySetId: ByteArray?): Boolean {
        // contentEquals compares array contents and treats two nulls as equal. An online-only
        // configuration therefore matches a previous online-only one.
        return drmConfiguration == this.drmConfiguration && keySetId.contentEquals(offlineKeySetId)
    }

    fun build(drmConfiguration: DRMConfiguration, keySetId: ByteArray? = null): DefaultDrmSessionManager {
        val drmCallback = ContentProtectionDrmCallback(
            network,
            drmConfiguration,
            contentProtectionIntegrationInitProvider
        )

        val builder = DefaultDrmSessionManager.Builder()
        val (uuid, keySystemConfig) = resolve(drmConfiguration)
        builder.setUuidAndExoMediaDrmProvider(uuid, SecurityLevelDrmProvider(keySystemConfig))

        // In playback mode, a null key set ID makes the manager fetch licenses through
        // drmCallback. A non-null one restores the stored offline license instead.
        return builder.build(drmCallback).apply {
            setMode(DefaultDrmSessionManager.MODE_PLAYBACK, keySetId)
        }
    }
}
