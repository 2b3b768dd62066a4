package com.valsafen.android.internal.metadata

import androidx.media3.common.Metadata

/**
 * Represents metadata information associated with a specific period.
 *
 * This data class encapsulates the unique identifier (`periodUid`) of a period. It implements the
 * `Metadata.Entry` interface, so it can be used as an entry in a broader set of metadata.
 *
 * @property periodUid The unique identifier for the period to which this metadata applies.
 */
internal data class PeriodMetadata(val periodUid: Any) : Metadata.Entry
