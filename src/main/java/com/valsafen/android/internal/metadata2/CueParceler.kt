/*
 * Parcels cues as a start time followed by CueEncoder bytes of the cues and duration; create reads
 * them back in that same order.
 */
package com.valsafen.android.internal.metadata2

import android.os.Parcel
import androidx.media3.extractor.text.CueDecoder
import androidx.media3.extractor.text.CueEncoder
import androidx.media3.extractor.text.CuesWithTiming
import kotlinx.parcelize.Parceler

object CueParceler : Parceler<CuesWithTiming> {
    override fun create(parcel: Parcel): CuesWithTiming {
        val startTimeUs = parcel.readLong()
        // A null array in the parcel fails here with NullPointerException.
        val cueBuffer = parcel.createByteArray()!!
        return CueDecoder().decode(startTimeUs, cueBuffer, 0, cueBuffer.size)
    }

    override fun CuesWithTiming.write(parcel: Parcel, flags: Int) {
        parcel.writeLong(startTimeUs)
        parcel.writeByteArray(CueEncoder().encode(cues, durationUs))
    }
}
