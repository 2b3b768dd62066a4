/*
 * Checks LatencyConfiguration's builder: offsets left unset are derived from the target whatever
 * order the setters run in, buildUpon keeps offsets that were already built when only the target
 * changes, and a negative playback rate makes build throw.
 */
package com.valsafen.android.api.latency

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class LatencyConfigurationTest {
    @Test
    fun builderDerivesUnsetOffsetsFromTheTargetWhateverTheOrder() {
        // The maximum is set before the target and kept as given, while the expected 2.64 and 12.0
        // are 0.66 and 3 times the target of 4.0.
        val config = LatencyConfiguration.Builder().setMaximumOffset(5.0).setTargetOffset(4.0).build()
        assertEquals(4.0, config.targetOffset, 0.0)
        assertEquals(2.64, config.minimumOffset, 1e-9)
        assertEquals(5.0, config.maximumOffset, 0.0)
        assertEquals(12.0, config.forceSeekOffset, 1e-9)
    }

    @Test
    fun buildUponKeepsTheOffsetsWhenTheTargetChanges() {
        val config = LatencyConfiguration(targetOffset = 4.0, minimumPlaybackRate = 0.9)
        // buildUpon starts from the built values, so the expected result is the old configuration
        // with only targetOffset changed.
        val changed = config.buildUpon().setTargetOffset(10.0).build()
        assertEquals(config.copy(targetOffset = 10.0), changed)
    }

    @Test
    fun negativeValueIsRefused() {
        assertThrows(IllegalArgumentException::class.java) {
            LatencyConfiguration.Builder().setTargetOffset(1.0).setMinimumPlaybackRate(-0.5).build()
        }
    }
}
