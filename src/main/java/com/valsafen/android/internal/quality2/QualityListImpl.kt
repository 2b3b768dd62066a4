/*
 * Holds qualities in a CopyOnWriteArrayList, so iteration works over a snapshot while clear and
 * replace change the contents. The constructor copies the given list.
 */
package com.valsafen.android.internal.quality2

import com.valsafen.android.api.player.track.mediatrack.quality.Quality
import com.valsafen.android.api.player.track.mediatrack.quality.QualityList

import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

internal class QualityListImpl<Q : Quality> constructor(
    qualityList: List<Q>
) : QualityList<Q> {
    private val qualityList = CopyOnWriteArrayList<Q>(qualityList)

    override fun length(): Int {
        return qualityList.size
    }

    override fun getItem(index: Int): Q {
        return qualityList[index]
    }

    override fun iterator(): MutableIterator<Q> {
        // Wrapping the list makes the iterator's remove throw instead of changing the list.
        return Collections.unmodifiableList(qualityList).iterator()
    }

    fun asList(): List<Q> = qualityList

    fun clear() = qualityList.clear()

    operator fun contains(quality: Q): Boolean {
        return qualityList.contains(quality)
    }

    /**
     * Clear and addAll are separate writes, so a reader between them sees an empty list.
     */
    fun replace(qualityList: List<Q>) {
        this.qualityList.clear()
        this.qualityList.addAll(qualityList)
    }

    override fun toString(): String {
        return "QualityListImpl{" +
               "qualityList=" + qualityList +
               '}'
    }
}
