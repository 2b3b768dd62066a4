/*
 * Estimates the time source's clock against the device's elapsed-realtime clock. fetchServerTimes
 * times one GET that returns seconds, and syncWithServer retries once when that round trip exceeds
 * 20 ms.
 */
package com.valsafen.android.internal.hesp2

import android.os.SystemClock
import com.valsafen.android.internal.http.BaseHTTPRequest
import com.valsafen.android.internal.http.HttpResponse
import com.valsafen.android.internal.http2.HttpUrlRequest
import java.net.URL
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

internal val SYNC_REFRESH_TIME = 10.minutes
private val RTT_THRESHOLD = 20.milliseconds

suspend fun syncWithServer(url: URL): ReferenceTimes {
    var times = fetchServerTimes(url)
    // Retry once when the round trip took too long to be accurate
    if (times.rtt > RTT_THRESHOLD) {
        times = fetchServerTimes(url)
    }
    // Server time minus half the round trip pairs with the pre-request clock held in now, e.g.
    // 100.000 s and 30 ms give 99.985 s.
    return ReferenceTimes(times.timeOnTimeSource - times.rtt / 2, times.now)
}

suspend fun fetchServerTimes(url: URL): ServerTimes {
    val clock = SystemClock.elapsedRealtime().milliseconds;
    val timeSyncRequest: BaseHTTPRequest = HttpUrlRequest("GET", url, mutableMapOf())
    val timeSyncResponse: HttpResponse = timeSyncRequest.open()
    val now = SystemClock.elapsedRealtime().milliseconds - clock
    val timeOnTimeSource = String(timeSyncResponse.getBody()).toDouble().seconds;
    // Arguments are positional: the start clock fills now and the elapsed time fills rtt.
    return ServerTimes(clock, now, timeOnTimeSource)
}
