/*
 * Acquires the platform MediaDrm for a scheme and, for Widevine, optionally forces the L3 security
 * level.
 */
package com.valsafen.android.internal.drm3

import androidx.media3.common.C
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import com.valsafen.android.api.source.drm.KeySystemConfiguration
import java.util.UUID

internal class SecurityLevelDrmProvider(private val keySystemConfiguration: KeySystemConfiguration?) :
    ExoMediaDrm.Provider {

    override fun acquireExoMediaDrm(uuid: UUID): ExoMediaDrm {

        val drm = FrameworkMediaDrm.DEFAULT_PROVIDER.acquireExoMediaDrm(uuid)

        when (uuid) {
            C.WIDEVINE_UUID -> {
                // Only an explicit true forces L3. A null configuration or any other scheme leaves
                // the device's default level.
                if (keySystemConfiguration?.forceSoftwareDecrypt == true) {
                    drm.setPropertyString("securityLevel", "L3")
                }
            }
        }

        return drm
    }
}
