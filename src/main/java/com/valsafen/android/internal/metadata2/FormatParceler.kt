/*
 * Parcels a Format by converting it to a Bundle and back through Format.fromBundle.
 */
package com.valsafen.android.internal.metadata2

import android.os.Parcel
import androidx.media3.common.Format
import kotlinx.parcelize.Parceler

object FormatParceler : Parceler<Format> {
    override fun create(parcel: Parcel): Format {
        // A missing bundle throws NullPointerException here.
        val bundle = parcel.readBundle(Format::class.java.classLoader)!!
        return Format.fromBundle(bundle)
    }

    override fun Format.write(parcel: Parcel, flags: Int) {
        parcel.writeBundle(toBundle())
    }
}
