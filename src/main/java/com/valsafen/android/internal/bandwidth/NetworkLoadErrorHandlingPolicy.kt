/*
 * Retry policy for Media3 loads that applies a configured retry count and an exponential back-off
 * clamped between configured bounds, falling back to the shared default configuration for any
 * bound left unset. Text-track loads that use up their retries are reported to the player as
 * failed and are not retried further.
 */
package com.valsafen.android.internal.bandwidth

import androidx.media3.common.C
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

import com.valsafen.android.api.player.NetworkConfiguration
import com.valsafen.android.internal.datasource.Media3Player


internal class NetworkLoadErrorHandlingPolicy(
    private val player: Media3Player? = null,
    configuration: NetworkConfiguration? = null,
) : DefaultLoadErrorHandlingPolicy() {

    private val maxRetries: Int? = configuration?.maxRetries
    private val minimumBackOff: Long = configuration?.minimumBackOff ?: defaultNetworkConfiguration.minimumBackOff
    private val maximumBackOff: Long = configuration?.maximumBackOff ?: defaultNetworkConfiguration.maximumBackOff

    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val defaultDelay = super.getRetryDelayMsFor(loadErrorInfo)
        if (defaultDelay == C.TIME_UNSET) {
            return C.TIME_UNSET
        }

        val mediaLoadData = loadErrorInfo.mediaLoadData
        if (mediaLoadData.trackType == C.TRACK_TYPE_TEXT) {
            // Uses this class's own count for the data type, so a configured maxRetries also
            // limits text loads.
            val minRetries = getMinimumLoadableRetryCount(mediaLoadData.dataType)
            val curRetries = loadErrorInfo.errorCount
            if (curRetries >= minRetries) {
                mediaLoadData.trackFormat?.let { player?.errorTextTrack(it) }
                return C.TIME_UNSET
            }
        }

        // errorCount starts at 1, so with minimumBackOff 500 and maximumBackOff 4000 errors 1 to 5
        // wait 500, 1000, 2000, 4000 and 4000 ms.
        val backOff = 1L shl (loadErrorInfo.errorCount - 1)
        return (minimumBackOff * backOff).coerceIn(minimumBackOff, maximumBackOff)
    }

    override fun getMinimumLoadableRetryCount(dataType: Int): Int {
        return when (dataType) {
            C.DATA_TYPE_MEDIA, C.DATA_TYPE_MEDIA_INITIALIZATION, C.DATA_TYPE_MEDIA_PROGRESSIVE_LIVE -> maxRetries
                ?: super.getMinimumLoadableRetryCount(dataType)

            // A maxRetries of Int.MAX_VALUE is not applied to manifests; they, like every other
            // unlisted type, get DEFAULT_MIN_MANIFEST_RETRY_COUNT.
            C.DATA_TYPE_MANIFEST -> maxRetries?.takeUnless { it == Int.MAX_VALUE } ?: DEFAULT_MIN_MANIFEST_RETRY_COUNT

            else -> DEFAULT_MIN_MANIFEST_RETRY_COUNT
        }
    }
}
