/*
 * Holds source cacher factories sorted by the priority of their content player type and returns
 * the first one that can cache a given source.
 */
package com.valsafen.android.internal.cachecontrol

import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.cache.SourceCacherFactory
import com.valsafen.android.internal.commonutils.sortWithSafe
import java.util.concurrent.CopyOnWriteArrayList

internal class SourceCacherFactoryRegistry {
    private val factories = CopyOnWriteArrayList<SourceCacherFactory>()

    internal fun getFactory(source: SourceDescription, parameters: CachingParameters): SourceCacherFactory? {
        // The list is sorted ascending, so the lowest priority value wins: if factories with
        // priorities 1 and 3 both accept the source, the one with 1 is returned. Returns null if
        // none accept it.
        return factories.find { it.canCacheSource(source, parameters) }
    }

    fun register(factory: SourceCacherFactory) {
        // A factory that is already registered is not added twice, and the list is sorted again
        // after every registration.
        this.factories.addIfAbsent(factory)
        factories.sortWithSafe(PriorityComparator())
    }
    fun unregister(factory: SourceCacherFactory) {
        // Removing a factory leaves the rest in sorted order, so no new sort is needed.
        this.factories.remove(factory)
    }

    class PriorityComparator : Comparator<SourceCacherFactory> {
        override fun compare(factory1: SourceCacherFactory, factory2: SourceCacherFactory): Int {
            return compareValues(factory1.contentPlayerType.priority, factory2.contentPlayerType.priority)
        }
    }
}
