/*
 * Extension helpers that turn raw date-range bridge fields into cue values: nullable millisecond
 * timestamps become dates, Base64 strings become bytes, and a JSON attribute string becomes a
 * custom attribute map.
 */
package com.valsafen.android.internal.texttrack

import android.util.Base64
import com.valsafen.android.core.player.track.texttrack.DateRangeCueBridge
import com.valsafen.android.internal.commonutils.JsonConversionException
import com.valsafen.android.internal.commonutils.jsonObjectToMap
import com.valsafen.android.internal.cue.DateRangeCueImpl as CueDateRangeCueImpl
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

object CueConverter {
    fun Long?.toDate(): Date? = this?.let(::Date)

    /**
     * Null and empty strings both give null, so an empty byte array is never returned.
     */
    fun String?.decodeBase64(): ByteArray? =
        this?.takeIf(String::isNotEmpty)?.toByteArray()?.let {
            Base64.decode(it, Base64.DEFAULT)
        }

    fun DateRangeCueBridge.toAttributes(): CueDateRangeCueImpl.MapCustomAttributes =
        (try {
            jsonObjectToMap(JSONObject(customAttributes))
        } catch (e: JSONException) {
            emptyMap()
        } catch (e: JsonConversionException) {
            emptyMap()
        }).let {
            CueDateRangeCueImpl.MapCustomAttributes(it)
        }
}
