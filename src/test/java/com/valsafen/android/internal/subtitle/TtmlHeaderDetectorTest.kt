/*
 * Checks that TtmlHeaderDetector.isTtml reads only the bytes between a ParsableByteArray's
 * position and its limit, both in front of and after the document.
 */
package com.valsafen.android.internal.subtitle

import androidx.media3.common.util.ParsableByteArray
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TtmlHeaderDetectorTest {
    private fun bytes(text: String, position: Int, limit: Int) =
        ParsableByteArray(text.toByteArray()).apply {
            setLimit(limit)
            setPosition(position)
        }

    @Test
    fun onlyTheBytesBetweenPositionAndLimitAreRead() {
        val ttml = "<tt xmlns=\"http://www.w3.org/ns/ttml\"><body/></tt>"
        // "skip" is 4 bytes long, so position 4 and limit 4 plus the document's length frame
        // exactly the TTML text.
        assertTrue(TtmlHeaderDetector.isTtml(bytes("skip$ttml", 4, 4 + ttml.length)))
        // A tt tag past the limit, in bytes left over in the buffer, is not seen.
        assertFalse(TtmlHeaderDetector.isTtml(bytes("0123456789<div><tt/></div>", 10, 15)))
    }
}
