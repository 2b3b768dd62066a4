/*
 * Holds the autoplay flag that a Publication may carry as customization.
 */
package com.valsafen.android.internal.channel

data class PublicationCustomization(
    val autoplay: Boolean,
)
