/*
 * Presentation track whose qualities, base path and URL patterns Quality uses to build segment
 * URLs.
 */
package com.valsafen.android.internal.hesp

import com.valsafen.android.internal.hesp2.Presentation

interface Track {
    var parent: Presentation

    val label: String

    val qualities: List<Quality>

    val baseUrl: String?

    val initializationPattern: String

    val continuationPattern: String
}
