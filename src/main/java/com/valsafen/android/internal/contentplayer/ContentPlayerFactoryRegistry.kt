/*
 * Keeps content player factories in priority order and answers which factory should play a given
 * source. Lookups walk a copy-on-write list, so a register or unregister never disturbs a search
 * already in progress.
 */
package com.valsafen.android.internal.contentplayer

import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.commonutils.sortWithSafe
import com.valsafen.android.internal.player.ContentPlayerFactory

import java.util.Comparator
import java.util.concurrent.CopyOnWriteArrayList

internal class ContentPlayerFactoryRegistry {

    private val factories = CopyOnWriteArrayList<ContentPlayerFactory>()

    /**
     * The first factory in sorted order that accepts the source wins; null if none accepts it.
     */
    internal fun getSupportedFactory(source: SourceDescription): ContentPlayerFactory? {
        return factories.firstOrNull { it.canPlaySource(source) }
    }

    fun register(factory: ContentPlayerFactory) {
        // A factory that is already present, by equals, is not added twice.
        factories.addIfAbsent(factory)
        // The whole list is re-sorted after each registration.
        factories.sortWithSafe(PriorityComparator())
    }

    fun unregister(factory: ContentPlayerFactory) {
        factories.remove(factory)
    }

    private class PriorityComparator : Comparator<ContentPlayerFactory> {
        override fun compare(a: ContentPlayerFactory, b: ContentPlayerFactory): Int {
            // Ascending order, so a priority of 1 is asked before a priority of 5.
            return compareValues(a.contentPlayerType.priority, b.contentPlayerType.priority)
        }
    }

}
