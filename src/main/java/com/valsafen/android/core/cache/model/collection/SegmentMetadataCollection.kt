/*
 * Stores segment metadata entries, received as JSON, as files under the cache path, and offers
 * queries that match entries on one field at a time. add parses the JSON and passes the entry to
 * the inherited writeEntryToFile. The path is built from cachePath, the entry's first reference,
 * the inherited currentDir and an MD5 hash of the entry key. Each filterBy method puts an
 * inherited filter call with an equality predicate inside the inherited run, together with a
 * callback typed for the list of matches. Every operation logs at verbose level only when the
 * "THEO_Cache" tag is enabled.
 */
package com.valsafen.android.core.cache.model.collection

import android.util.Log
import com.valsafen.android.core.cache.model.SegmentMetadataEntry
import com.valsafen.android.core.player.Callback
import com.valsafen.android.internal.commonutils.Md5Util
import com.valsafen.android.internal.commonutils.TagLogger
import com.valsafen.android.internal.util.Condition
import com.valsafen.android.internal.util.gson.ValsaFenSerializer

/**
 * add joins cachePath and the reference with no separator between them, so cachePath must already
 * end with one for the reference folder to sit inside it.
 */
class SegmentMetadataCollection(
    cachePath: String,
) : Collection<SegmentMetadataEntry>(cachePath, "segments_metadata") {

    override fun add(jsonEntry: String) {
        // The check comes first so that the message string is built only when the tag is enabled.
        if (TagLogger.isTagEnabled("THEO_Cache")) {
            val message = "SegmentMetadataCollection add: $jsonEntry"
            Log.v("THEO_Cache", message)
            TagLogger.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
        val entry: SegmentMetadataEntry =
            ValsaFenSerializer.fromJson(jsonEntry, SegmentMetadataEntry::class.java)
        // The entry must have at least one reference, or indexing [0] throws.
        val reference = entry.references[0]
        // Entries with the same key and the same first reference produce the same path.
        val hash = Md5Util.md5(entry.key)
        // Stored under the first reference's folder, named by the MD5 of the entry key.
        writeEntryToFile("$cachePath$reference/$currentDir/$hash", entry)
    }

    fun filterByByteSize(byteSize: Int, callback: Callback<List<SegmentMetadataEntry>>) {
        run(callback) {
            if (TagLogger.isTagEnabled("THEO_Cache")) {
                val message = "SegmentMetadataCollection - filterByByteSize: $byteSize"
                Log.v("THEO_Cache", message)
                TagLogger.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
            }
            filter(Condition {
                // A plain Int comparison, so only entries whose byteSize equals the argument
                // exactly match.
                return@Condition it.byteSize == byteSize
            })
        }
    }

    fun filterByManifestURL(manifestURL: String, callback: Callback<List<SegmentMetadataEntry>>) {
        run(callback) {
            if (TagLogger.isTagEnabled("THEO_Cache")) {
                val message = "SegmentMetadataCollection - filterByManifestURL: $manifestURL"
                Log.v("THEO_Cache", message)
                TagLogger.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
            }
            filter(Condition {
                return@Condition it.manifestURL == manifestURL
            })
        }
    }

    fun filterByQualityId(qualityId: String, callback: Callback<List<SegmentMetadataEntry>>) {
        run(callback) {
            if (TagLogger.isTagEnabled("THEO_Cache")) {
                val message = "SegmentMetadataCollection - filterByQualityId: $qualityId"
                Log.v("THEO_Cache", message)
                TagLogger.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
            }
            filter(Condition {
                return@Condition it.qualityId == qualityId
            })
        }
    }

    fun filterByReferences(references: Array<String>, callback: Callback<List<SegmentMetadataEntry>>) {
        run(callback) {
            if (TagLogger.isTagEnabled("THEO_Cache")) {
                val message = "SegmentMetadataCollection - filterByReferences: ${references.contentToString()}"
                Log.v("THEO_Cache", message)
                TagLogger.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
            }
            filter(Condition {
                // The arrays must match element by element, in order and in length. For example,
                // ["a","b"] does not match ["b","a"].
                return@Condition it.references contentEquals references
            })
        }
    }

    fun filterBySegmentURL(segmentURL: String, callback: Callback<List<SegmentMetadataEntry>>) {
        run(callback) {
            if (TagLogger.isTagEnabled("THEO_Cache")) {
                val message = "SegmentMetadataCollection - filterBySegmentURL: $segmentURL"
                Log.v("THEO_Cache", message)
                TagLogger.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
            }
            filter(Condition {
                // The argument is compared with the field segmentURLsegmentByteRange.
                return@Condition it.segmentURLsegmentByteRange == segmentURL
            })
        }
    }

    fun filterByStartsAndEnds(startsAndEnds: DoubleArray, callback: Callback<List<SegmentMetadataEntry>>) {
        run(callback) {
            if (TagLogger.isTagEnabled("THEO_Cache")) {
                val message = "SegmentMetadataCollection - filterByStartsAndEnds: ${startsAndEnds.contentToString()}"
                Log.v("THEO_Cache", message)
                TagLogger.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
            }
            filter(Condition {
                // The arrays must be the same length, with every double value equal at each
                // position.
                return@Condition it.startsAndEnds contentEquals startsAndEnds
            })
        }
    }
}
