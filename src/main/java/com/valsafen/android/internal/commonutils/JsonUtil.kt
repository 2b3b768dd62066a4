/*
 * Converts org.json trees into plain Kotlin maps and arrays, and compares or hashes JSON trees by
 * content. jsonObjectToMap and jsonArrayToArray recurse through convertJsonValue. Each level
 * catches a nested JsonConversionException and prefixes its own key or index, so the final key is
 * the dotted path to the failing value. jsonStringifyAscii serializes with ValsaFenSerializer and
 * escapes every character at or above 0x7F.
 */
package com.valsafen.android.internal.commonutils

import com.valsafen.android.internal.util.gson.ValsaFenSerializer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/*
 * Utility methods for converting between org.json parse result and native JVM Data Types.
 */

@Throws(JsonConversionException::class)
fun jsonObjectToMap(json: JSONObject): Map<String, Any?> =
    LinkedHashMap<String, Any?>(json.length()).also { map ->
        json.keys().forEach { key ->
            map[key] = try {
                json.get(key).convertJsonValue()
            } catch (e: JSONException) {
                throw JsonConversionException(key, e)
            } catch (e: JsonConversionException) {
                // Example: a failure at index 2 under key "items" surfaces with key "items.2" and
                // the original cause.
                throw JsonConversionException("$key.${e.key}", e.cause)
            }
        }
    }


@Throws(JsonConversionException::class)
fun jsonArrayToArray(json: JSONArray): Array<Any?> =
    Array(json.length()) { i ->
        try {
            json.get(i).convertJsonValue()
        } catch (e: JSONException) {
            throw JsonConversionException(i.toString(), e)
        } catch (e: JsonConversionException) {
            throw JsonConversionException("$i.${e.key}", e.cause)
        }
    }

@Throws(JsonConversionException::class)
fun Any?.convertJsonValue(): Any? = when (this) {
    is JSONObject -> jsonObjectToMap(this)
    is JSONArray -> jsonArrayToArray(this)
    // JSONObject.NULL becomes Kotlin null; strings, numbers and booleans pass through unchanged.
    JSONObject.NULL -> null
    else -> this
}

fun JSONObject.deepEquals(other: Any?): Boolean {
    if (other !is JSONObject || length() != other.length()) return false
    return keys().asSequence().all { key -> jsonValuesEqual(get(key), other.opt(key)) }
}

fun JSONArray.deepEquals(other: Any?): Boolean {
    if (other !is JSONArray || length() != other.length()) return false
    return (0 until length()).all { i -> jsonValuesEqual(get(i), other.opt(i)) }
}

fun jsonValuesEqual(a: Any?, b: Any?) = when (a) {
    is JSONObject -> a.deepEquals(b)
    is JSONArray -> a.deepEquals(b)
    else -> a == b
}

fun JSONObject.deepHashCode(): Int = keys().asSequence().fold(0) { hc, key ->
    hc + (key.hashCode() xor jsonValueHashCode(get(key)))
}

fun JSONArray.deepHashCode(): Int = (0 until length()).fold(0) { hc, i ->
    hc * 31 + jsonValueHashCode(get(i))
}

fun jsonValueHashCode(v: Any?): Int = when (v) {
    is JSONObject -> v.deepHashCode()
    is JSONArray -> v.deepHashCode()
    else -> v?.hashCode() ?: 0
}

/**
 * This method outputs non-ascii characters as \uXXXX escape sequence
 */
fun jsonStringifyAscii(obj: Any): String {
    return ValsaFenSerializer.toJson(obj).run {
        buildString(length) {
            this@run.forEach {
                if (it.code >= 0x7F) {
                    // Setting bit 16 and dropping the leading digit pads the code to four hex digits.
                    append("\\u").append((it.code or 0x10000).toString(16).substring(1))
                } else {
                    append(it)
                }
            }
        }
    }
}
