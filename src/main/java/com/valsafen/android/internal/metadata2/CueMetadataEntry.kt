/*
 * Metadata entry pairing decoded cues with their sample format; Parcelize writes each field
 * through the named custom parceler.
 */
package com.valsafen.android.internal.metadata2

import android.os.Parcelable
import androidx.media3.common.Format
import androidx.media3.common.Metadata
import androidx.media3.extractor.text.CuesWithTiming
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.WriteWith

@Parcelize
class CueMetadataEntry(val cue: @WriteWith<CueParceler> CuesWithTiming, val format: @WriteWith<FormatParceler> Format) :
    Metadata.Entry, Parcelable
