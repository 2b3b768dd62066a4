/*
 * Keeps one DistributionEntry per distribution id, created on first request and reused afterwards.
 * All entries share one coroutine scope on the default dispatcher.
 */
package com.valsafen.android.internal.distribution

import android.util.Log
import com.valsafen.android.api.theolive.THEOLiveConfig
import com.valsafen.android.internal.commonutils.TagLogger
import com.valsafen.android.internal.network.DefaultNetwork
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class DistributionRegistry(
    private val network: DefaultNetwork,
    private val config: THEOLiveConfig,
    private val deviceType: String
) {
    /**
     * SupervisorJob keeps one entry's failed fetch from cancelling the scope and the other
     * entries' fetches.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val map = mutableMapOf<String, DistributionEntry>()

    /**
     * The headers are used only when the entry is first created. Later calls for the same id
     * return the existing entry and ignore the headers they pass.
     */
    fun getDistribution(id: String, headers: Map<String, String> = emptyMap()): DistributionEntry {
        return map.getOrPut(id) {
            if (TagLogger.isTagEnabled(TAG)) {
                val logMessage = "Creating DistributionEntry for id $id"
                Log.d(TAG, logMessage)
                TagLogger.dispatchLog(Log.DEBUG, TAG, logMessage)
            }
            DistributionEntry(
                distributionId = id,
                network = network,
                config = config,
                deviceType = deviceType,
                headers = headers,
                scope = scope
            )
        }
    }

    companion object {
        private const val TAG = "THEO_Live"
    }
}
