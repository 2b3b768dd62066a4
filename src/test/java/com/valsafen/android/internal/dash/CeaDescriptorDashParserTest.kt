/*
 * Parses a one-period static MPD with CeaDescriptorDashParser and checks the CEA-608 accessibility
 * descriptor on its video adaptation set: a repeated caption parameter is dropped and the
 * descriptor's id survives the rewrite.
 */
package com.valsafen.android.internal.dash

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CeaDescriptorDashParserTest {
    @Test
    fun repeatedCeaParametersAreDroppedAndTheDescriptorKeepsItsId() {
        // The value lists CC1=eng twice; only the first is kept and the order stays the same, so
        // "CC1=eng;CC3=spa;CC1=eng" is expected to become "CC1=eng;CC3=spa".
        val mpd = """
            <MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT10S" minBufferTime="PT2S">
              <Period>
                <AdaptationSet mimeType="video/mp4">
                  <Accessibility schemeIdUri="urn:scte:dash:cc:cea-608:2015" id="cc" value="CC1=eng;CC3=spa;CC1=eng"/>
                  <Representation id="v" bandwidth="1000" codecs="avc1.42c01e" width="640" height="360">
                    <BaseURL>v.mp4</BaseURL>
                    <SegmentBase indexRange="0-100"/>
                  </Representation>
                </AdaptationSet>
              </Period>
            </MPD>
        """.trimIndent()
        val manifest = CeaDescriptorDashParser().parse(Uri.parse("https://example.com/a.mpd"), mpd.byteInputStream())
        // single() also asserts that the rewrite leaves exactly one descriptor rather than adding
        // a second.
        val descriptor = manifest.getPeriod(0).adaptationSets[0].accessibilityDescriptors.single()
        assertEquals("CC1=eng;CC3=spa", descriptor.value)
        assertEquals("cc", descriptor.id)
    }
}
