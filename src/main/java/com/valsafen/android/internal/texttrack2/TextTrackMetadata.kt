/*
 * Carries an optional source Uri and an optional TextTrackKind as a Media3 metadata entry, which
 * MediaTextTrack looks up in a format to set a track's kind and source. Parcelable support lets
 * the entry be written to and restored from a Parcel.
 */
package com.valsafen.android.internal.texttrack2

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.media3.common.Metadata
import com.valsafen.android.api.player.track.texttrack.TextTrackKind

data class TextTrackMetadata(val source: Uri?, val kind: TextTrackKind?) : Metadata.Entry, Parcelable {
  /**
   * The layout is the Uri, then 0 for no kind, or 1 followed by the enum name; createFromParcel
   * must read the values in the same order.
   */
  override fun writeToParcel(out: Parcel, flags: Int) {
    out.writeParcelable(source, flags)
    val kindName = kind?.name
    if (kindName == null) {
      out.writeInt(0)
    } else {
      out.writeInt(1)
      out.writeString(kindName)
    }
  }

  override fun describeContents(): Int = 0

  override fun toString(): String = "ExoTextTrackMetadata(source=$source, kind=$kind)"

  companion object {
    // Static CREATOR field required by Parcelable
    @JvmField
    val CREATOR: Parcelable.Creator<TextTrackMetadata> = TextTrackMetadataCreator()
  }

  class TextTrackMetadataCreator : Parcelable.Creator<TextTrackMetadata> {
    override fun createFromParcel(parcel: Parcel): TextTrackMetadata =
      TextTrackMetadata(
        parcel.readParcelable<Uri>(TextTrackMetadata::class.java.classLoader),
        when (parcel.readInt()) {
          0 -> null
          else -> parcel.readString()!!.let { TextTrackKind.valueOf(it) }
        },
      )

    override fun newArray(size: Int): Array<TextTrackMetadata?> = arrayOfNulls(size)

  }

}
