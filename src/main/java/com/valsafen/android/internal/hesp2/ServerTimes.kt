/*
 * Holds three durations describing one clock-sync request to the server.
 */
package com.valsafen.android.internal.hesp2

import kotlin.time.Duration

data class ServerTimes(val now: Duration, val rtt: Duration, val timeOnTimeSource: Duration)
