package com.valsafen.android.internal.hesp2

import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("com.valsafen.android.internal.hesp.HespManifest")
data class HespManifest(
  val availabilityDuration: ScaledValue,
  val creationDate: String,
  val fallbackPollRate: Int,
  val manifestVersion: String,
  val streamType: String,
  val presentations: List<Presentation>,
  val activePresentation: String,
  val contentBaseUrl: String? = null,
  val timeSource: TimeSource2
) {

  fun creationDateAsDate(): Date {
    val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault())
    // S counts milliseconds, so only the first three of the nine fraction digits are parsed. The
    // trailing 'Z' is not read, so without UTC the time would be read in the device's zone.
    df.timeZone = TimeZone.getTimeZone("UTC")
    return df.parse(creationDate.take(23))!!
  }

  fun fullActivePresentation(): Presentation {
    // Throws if no presentation's id equals activePresentation.
    return presentations.firstOrNull { it.id == activePresentation }!!
  }


  /**
   * Not serialized, so it must be set after decoding before it is read.
   */
  @Transient
  lateinit var manifestUrl: Uri
}
