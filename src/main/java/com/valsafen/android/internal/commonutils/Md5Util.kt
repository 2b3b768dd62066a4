/*
 * Returns the lowercase hex MD5 of a string's UTF-8 bytes, with two digits per byte and 32 digits
 * in all.
 */
package com.valsafen.android.internal.commonutils

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Md5Util {
    fun md5(key: String): String = try {
        MessageDigest.getInstance("MD5")
            .digest(key.toByteArray(StandardCharsets.UTF_8))
            .fold(StringBuilder()) { sb, it ->
                val hex = it.toUByte().toString(16)
                // toUByte keeps each byte in 0..255; a one-digit value such as 10 ("a") gets a
                // leading zero.
                if (hex.length < 2) {
                    sb.append("0")
                }
                sb.append(hex)
                sb
            }.toString()
    } catch (e: NoSuchAlgorithmException) {
        throw RuntimeException(e)
    }
}
