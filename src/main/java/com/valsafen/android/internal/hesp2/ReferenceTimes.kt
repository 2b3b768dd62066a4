package com.valsafen.android.internal.hesp2

import kotlin.time.Duration

/**
 * Class representing the current reference time */
internal data class ReferenceTimes(
    val serverTime: Duration,
    val localTime: Duration
)
