/*
 * Holds a nullable insights enabled flag that a Publication may carry.
 */
package com.valsafen.android.internal.channel

data class ChannelInsights(
    val enabled: Boolean?,
)
