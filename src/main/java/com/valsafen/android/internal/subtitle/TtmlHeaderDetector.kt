package com.valsafen.android.internal.subtitle

import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.UnstableApi

import java.io.ByteArrayInputStream
import java.io.IOException

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Detects whether subtitle data is TTML.
 */
@UnstableApi
@Suppress("EXPERIMENTAL_API_USAGE")
object TtmlHeaderDetector {
    private const val maxPeekLength = 16 * 1024
    private const val TAG_TT = "tt"

    /**
     * Check if this subtitle is a TTML, by scanning the first n bytes of a provided buffer.
     *
     * @param array buffer which holds the accessible bytes.
     * @return Boolean True if this is TTML, false otherwise.
     */
    fun isTtml(array: ParsableByteArray): Boolean {
        // Malformed XML and read errors both count as "not TTML" rather than propagating.
        try {
            val factory = XmlPullParserFactory.newInstance().apply { isNamespaceAware = true }
            val parser = factory.newPullParser()
            parser.setInput(
                ByteArrayInputStream(
                    array.data,
                    array.position,
                    array.bytesLeft()
                ), null
            )
            var eventType = parser.eventType
            // A peek cut off mid-document usually fails before END_DOCUMENT; that still yields
            // true if a tt tag was already seen.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val name = parser.name
                // With namespace awareness the name is the local name, so a tt start tag in any
                // namespace and at any depth matches.
                if (eventType == XmlPullParser.START_TAG && TAG_TT == name) {
                    return true
                }
                parser.next() // the subsequent method throws IOException
                eventType = parser.eventType
            }
        } catch (ignored: XmlPullParserException) {
        } catch (ignored: IOException) {
        }
        return false
    }
}
