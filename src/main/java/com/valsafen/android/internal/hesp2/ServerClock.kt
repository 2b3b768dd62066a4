package com.valsafen.android.internal.hesp2

import java.net.URL
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A server clock that is synchronized with an external time source.
 * The purpose of this clock is to provide a reference time for synchronizing the client-side timeline with the server-side timeline.
 */
class ServerClock private constructor(
    @Volatile private var referenceTimes: ReferenceTimes,
    private val timeServer: URL,
) {
    /**
     * Own scope, independent of the caller's lifetime; the refresh loop runs until destroy cancels
     * it.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)

    init {
        scope.launch {
            syncPeriodically()
        }
    }

    /**
     * Refreshes the reference times from the time server, forever.
     */
    suspend fun syncPeriodically() {
        while (true) {
            // Waits first because create already did the initial sync.
            delay(SYNC_REFRESH_TIME)
            try {
                // Assigned only on success, so serverOffset always reflects the last successful
                // sync.
                referenceTimes = syncWithServer(timeServer)
            } catch (e: Exception) {
                // Keep the previous reference times and retry on the next cycle
            }
        }
    }

    /**
     * Computes the difference between the local clock time and the server time.
     *
     * @return A Duration representing the offset between the server's clock
     * and our local clock.
     */
    val serverOffset: Duration
        get() = referenceTimes.localTime - referenceTimes.serverTime

    fun destroy() {
        // Stops the refresh loop; serverOffset keeps returning the last synced value.
        scope.cancel()
    }

    companion object {
        /**
         * Creates a new instance of [ServerClock].
         *
         * @param serverUrl the URL of the server to synchronize with
         * @return a new instance of [ServerClock]
         */
        suspend fun create(serverUrl: String): ServerClock {
            val url = URL(serverUrl)
            // A failed initial sync throws from create, so no instance exists without reference
            // times.
            val referenceTimes = syncWithServer(url)
            return ServerClock(referenceTimes, url)
        }
    }
}
