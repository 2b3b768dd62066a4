package com.valsafen.android.internal.commonutils

import android.os.Build
import java.util.Comparator
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Finds the index of a given element in a list sorted in ascending order according to a given
 * [comparator], or a negative value as returned by [binarySearch] if the element is not present.
 *
 * @param element The value to be searched
 * @param comparator The comparator that was used to sort the list. Must be the same comparator that was used to
 * sort the specified list.
 * @param fromIndex The start index (inclusive) of the slice of list
 * @param toIndex The end index (exclusive) of the slice of list
 * @param inclusive Whether to include duplicate value or not
 */
internal fun <T> List<T>.binarySearchCeil(
    element: T,
    comparator: Comparator<in T>,
    fromIndex: Int = 0,
    toIndex: Int = size,
    inclusive: Boolean = false,
): Int = binarySearch(element, comparator, fromIndex, toIndex).let { index ->
    if (index >= 0) {
        // Find last occurrence of duplicate.
        var i: Int = index
        // The scan is linear over the run of duplicates and stops at toIndex.
        for (j in index + 1 until toIndex) {
            if (comparator.compare(get(j), element) == 0) {
                i = j
            } else {
                break
            }
        }
        // For [1,2,2,2,5] and 2, the run ends at 3; inclusive returns 3, otherwise 4, the first
        // greater element.
        if (inclusive) i else (i + 1)
    } else {
        // Not found: the negative binarySearch encoding is returned unchanged.
        index
    }
}

/**
 * Finds the index of a given element in a list sorted in ascending order according to a given
 * [comparator], or a negative value as returned by [binarySearch] if the element is not present.
 *
 * @param element The value to be searched
 * @param comparator The comparator that was used to sort the list. Must be the same comparator that was used to
 * sort the specified list.
 * @param fromIndex The start index (inclusive) of the slice of list
 * @param toIndex The end index (exclusive) of the slice of list
 * @param inclusive Whether to include duplicate value or not
 */
fun <T> List<T>.binarySearchFloor(
    element: T,
    comparator: Comparator<in T>,
    fromIndex: Int = 0,
    toIndex: Int = size,
    inclusive: Boolean = false,
): Int = binarySearch(element, comparator, fromIndex, toIndex).let { index ->
    if (index >= 0) {
        // Find first occurrence of duplicate.
        var i: Int = index
        // The scan is linear over the run of duplicates and stops at fromIndex.
        for (j in (index - 1) downTo fromIndex) {
            if (comparator.compare(get(j), element) == 0) {
                i = j
            } else {
                break
            }
        }
        // For [1,2,2,2,5] and 2, the run starts at 1; inclusive returns 1, otherwise 0. A run
        // starting at index 0 gives -1.
        if (inclusive) i else (i - 1)
    } else {
        index
    }
}

/**
 * Finds the index an element should be inserted at in a list sorted in ascending order according to a given
 * [comparator].
 *
 * @param element The value that will be inserted
 * @param comparator The comparator that was used to sort the list. Must be the same comparator that was used to
 * sort the specified list.
 */
fun <T> List<T>.binarySearchInsertIndex(
    element: T,
    comparator: Comparator<in T>,
): Int = binarySearch(element, comparator).let { index ->
    if (index >= 0) {
        // Precondition: the element must be absent, or the insertion point cannot be derived.
        throw IllegalStateException("Element must not already be in the list")
    }
    -(index + 1)
}

/**
 * Returns `true` if the specified element is found in the specified collection, otherwise `false`. This method use
 * reference equality to compare the element (===) to check for element existence.
 *
 * @param element The element to search for.
 * @return `true` if the element is found, otherwise `false`.
 */
inline fun <reified T> Collection<T>.containsExact(element: T): Boolean = when {
    // An empty collection returns false without iterating.
    isEmpty() -> false
    else -> any { it === element }
}

/**
 * Sorts a [CopyOnWriteArrayList] in place according to the specified natural sort order of the value returned by specified selector function.
 */
internal inline fun <T, R : Comparable<R>> CopyOnWriteArrayList<T>.sortBySafe(
    crossinline selector: (T) -> R,
) = sortWithSafe(compareBy(selector))

/**
 * Sorts a [CopyOnWriteArrayList] in place according to the specified [comparator].
 */
@Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
internal fun <T> CopyOnWriteArrayList<T>.sortWithSafe(comparator: Comparator<in T>) {
    // From API 24 the list's own sort swaps in the sorted array under its lock, so no concurrent
    // add is lost and readers never see an empty or partial list.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        sortWith(comparator)
        return
    }
    // Sorting a copy avoids writing through the list's iterator, which does not support set.
    val snapshot = this.toMutableList()
    snapshot.sortWith(comparator)
    // Between clear and addAll, other readers can see an empty list.
    clear()
    addAll(snapshot)
}
