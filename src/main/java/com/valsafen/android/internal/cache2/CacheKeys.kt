/*
 * Builds the string keys used for persistent storage lookups from a DataSpec. A manifest key is
 * the bare URI. A segment key is the URI followed by an inclusive "first,last" byte range when the
 * request is partial. byteRange turns a position and length into that range.
 */
package com.valsafen.android.internal.cache2

import androidx.media3.common.C
import androidx.media3.datasource.DataSpec

internal fun createManifestEntryKey(dataSpec: DataSpec) : String {
    return dataSpec.uri.toString()
}

// Partial requests get the inclusive byte range appended to the key.
internal fun createSegmentEntryKey(dataSpec: DataSpec) : String {
   // A request counts as partial if it has a nonzero position or a set length; for example,
   // position 100 with length 50 appends "100,149" directly after the URI.
   return dataSpec.uri.toString() + if (dataSpec.position != 0L || dataSpec.length != C.LENGTH_UNSET.toLong()) {
        byteRange(dataSpec.position, dataSpec.length).let {
            "${it.first},${it.second}"
        }
    } else {
        ""
    }
}

// Largest integer a JavaScript number represents exactly (2^53 - 1).
private const val MAX_SAFE_INTEGER  = 9007199254740991L

internal fun byteRange(position:Long,length:Long = C.LENGTH_UNSET.toLong()) : Pair<Long,Long> {
    // With an unset length the range is open-ended, so position 10 gives (10, 9007199254740991).
    val last = if (length == C.LENGTH_UNSET.toLong()) {
        MAX_SAFE_INTEGER
    } else {
        position + length - 1
    }
    return Pair(position, last)
}
