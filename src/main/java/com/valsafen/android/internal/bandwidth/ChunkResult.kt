package com.valsafen.android.internal.bandwidth

/**
 * Per-chunk outcome; the HESP meter takes no bandwidth sample when the flag is set.
 */
internal data class ChunkResult(
    /**
     * Indicates that processing this chunk marked the start of a new mdat.
     */
    val didStartNewMdat: Boolean,
)
