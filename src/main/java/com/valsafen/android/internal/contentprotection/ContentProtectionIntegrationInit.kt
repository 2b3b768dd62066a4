/*
 * Holds one registered content protection integration. Its id and key system identify it, and each
 * build call hands the DRM configuration to the stored factory.
 */
package com.valsafen.android.internal.contentprotection

import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.source.drm.DRMConfiguration

class ContentProtectionIntegrationInit(
    val integrationId: String,
    val keySystem: KeySystemId,
    private val factory: ContentProtectionIntegrationFactory
) {

    /**
     * Delegates entirely to the factory. The registry reads the id and key system to pick this
     * entry.
     */
    fun buildContentProtectionIntegration(drmConfiguration: DRMConfiguration): ContentProtectionIntegration {
        return factory.build(drmConfiguration)
    }
}
