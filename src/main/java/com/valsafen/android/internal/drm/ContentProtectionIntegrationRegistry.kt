/*
 * Keeps the registered content protection integrations, keyed by integration id together with key
 * system, and builds an integration on demand from the matching entry. Registering replaces any
 * earlier entry with the same pair and adds the factory to the native builder. It also pushes the
 * entry to the bridge once one exists. initBridge may run before or after registrations: entries
 * registered earlier are pushed when the bridge is created, and later ones are pushed as they
 * register.
 */
package com.valsafen.android.internal.drm

import android.util.Log
import com.valsafen.android.api.contentprotection.ContentProtectionIntegration
import com.valsafen.android.api.contentprotection.ContentProtectionIntegrationFactory
import com.valsafen.android.api.contentprotection.KeySystemId
import com.valsafen.android.api.source.drm.DRMConfiguration
import com.valsafen.android.core.player.drm.ContentProtectionIntegrationBridge
import com.valsafen.android.core.player.drm.NativeContentProtectionIntegrationBuilder
import com.valsafen.android.core.sbggen.player.drm.NativeScriptContentProtectionBridge
import com.valsafen.android.internal.commonutils.ThreadUtil
import com.valsafen.android.internal.contentprotection.ContentProtectionIntegrationInit
import com.tns.Runtime

class ContentProtectionIntegrationRegistry {
    /**
     * Holds at most one entry per id and key system pair, because registration removes any match
     * before adding.
     */
    private val contentProtectionIntegrationInits = mutableListOf<ContentProtectionIntegrationInit>()
    /**
     * Stays null until initBridge runs. While it is null, syncs are skipped and entries only wait
     * in the list.
     */
    private var bridge: ContentProtectionIntegrationBridge? = null

    fun buildContentProtectionIntegration(
        integrationId: String,
        keySystem: KeySystemId,
        drmConfiguration: DRMConfiguration
    ): ContentProtectionIntegration? {
        // Returns null when no entry matches both values. For example, the same id registered
        // under another key system does not match.
        return contentProtectionIntegrationInits.find { init ->
            init.integrationId == integrationId && init.keySystem == keySystem
        }?.buildContentProtectionIntegration(drmConfiguration)
    }

    fun initBridge() {
        // initBridge throws here if the runtime is not initialized, before any bridge is created.
        if (!Runtime.isInitialized()) throw IllegalStateException("Check failed.")
        // A repeated call returns here, so earlier entries are not pushed twice.
        if (bridge != null) return

        bridge = NativeScriptContentProtectionBridge()

        // Pushes every entry that was registered before the bridge existed.
        contentProtectionIntegrationInits.forEach { init ->
            syncIntegrationWithBridge(init)
        }
    }

    fun registerContentProtectionIntegration(
        integrationId: String,
        keySystem: KeySystemId,
        integrationFactory: ContentProtectionIntegrationFactory
    ) {
        // Check if integration already exists replace by removing the current one.
        contentProtectionIntegrationInits.removeAll { init ->
            (init.integrationId == integrationId && init.keySystem == keySystem).also {
                // Logs once for each entry removed, which is at most once given the one-per-pair
                // rule.
                if (it) Log.w("ValsaFen Global", "Overwriting an earlier registered integration for $integrationId and $keySystem.")
            }
        }

        val init = ContentProtectionIntegrationInit(integrationId, keySystem, integrationFactory)
        contentProtectionIntegrationInits.add(
            init
        )
        // The factory is added here on every registration, including replacements.
        NativeContentProtectionIntegrationBuilder.getInstance()
            .add(integrationId, integrationFactory)

        // Does nothing until initBridge has run.
        syncIntegrationWithBridge(init)
    }

    fun syncIntegrationWithBridge(init: ContentProtectionIntegrationInit) {
        // Copies the bridge into a local so the main-thread block works with a non-null value.
        val bridge = this.bridge ?: return

        // Register the integration with the bridge on the main thread.
        ThreadUtil.createMainThreadUtil().runOrPostBlocking {
            registerIntegrationWithBridge(
                bridge,
                init
            )
        }
    }

    companion object {
        private fun registerIntegrationWithBridge(
            bridge: ContentProtectionIntegrationBridge,
            init: ContentProtectionIntegrationInit
        ) {
            // The bridge receives the key system as its string form.
            bridge.registerContentProtectionIntegration(
                init.integrationId,
                init.keySystem.toString()
            )
        }
    }
}
