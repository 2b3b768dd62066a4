/*
 * Runs sortWithSafe on a CopyOnWriteArrayList while one thread appends and another polls for
 * emptiness, checking that no element goes missing and that the list never looks empty.
 */
package com.valsafen.android.internal.commonutils

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SortedListUtilTest {
    @Test
    fun sortingLosesNoConcurrentAddAndNeverShowsAnEmptyList() {
        val list = CopyOnWriteArrayList(listOf(0))
        val done = AtomicBoolean(false)
        val sawEmpty = AtomicBoolean(false)
        val reader = thread { while (!done.get()) if (list.isEmpty()) sawEmpty.set(true) }
        val writer = thread { for (i in 1..5_000) list.add(i) }
        // Sorting repeats until the writer ends, so sorts overlap adds: 1 seeded element plus
        // 5,000 adds gives 5,001.
        while (writer.isAlive) list.sortWithSafe(reverseOrder())
        done.set(true)
        reader.join()
        assertEquals(5_001, list.size)
        assertFalse(sawEmpty.get())
    }
}
