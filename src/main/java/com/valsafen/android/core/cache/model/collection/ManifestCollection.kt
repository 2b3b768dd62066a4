/*
 * Stores manifest entries under the same path layout as licenses: cachePath, then the first
 * reference, then currentDir, then an MD5 hash of the key. JSON input is parsed and handed to the
 * typed add, so both add paths share one write step. Three lookups run the inherited filter inside
 * run with the caller's callback, matching on exact references, responseURL or locationURL.
 */
package com.valsafen.android.core.cache.model.collection

import android.util.Log
import com.valsafen.android.core.cache.model.ManifestEntry
import com.valsafen.android.core.player.Callback
import com.valsafen.android.internal.commonutils.Md5Util
import com.valsafen.android.internal.commonutils.TagLogger
import com.valsafen.android.internal.util.Condition
import com.valsafen.android.internal.util.gson.ValsaFenSerializer

class ManifestCollection(cachePath: String) : Collection<ManifestEntry>(cachePath, "manifests") {

    override fun add(jsonEntry: String) {
        if (TagLogger.isTagEnabled("THEO_Cache")) {
            val message = "ManifestCollection add: $jsonEntry"
            Log.v("THEO_Cache", message)
            TagLogger.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
        // Because this delegates, a JSON add logs twice: the full JSON here, then the key in the
        // typed add.
        add(ValsaFenSerializer.fromJson(jsonEntry, ManifestEntry::class.java))
    }

    fun filterByReferences(references: Array<String>, callback: Callback<List<ManifestEntry>>) {
        run(callback) {
            if (TagLogger.isTagEnabled("THEO_Cache")) {
                val message = "ManifestCollection - filterByReferences: " + references.contentToString()
                Log.v("THEO_Cache", message)
                TagLogger.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
            }
            // Elements are compared one by one and in order, so a stored entry with more or fewer
            // references than the query never matches.
            val condition = Condition<ManifestEntry> { it.references.contentEquals(references) }
            filter(condition)
        }
    }

    fun filterByResponseURL(responseURL: String, callback: Callback<List<ManifestEntry>>) {
        run(callback) {
            if (TagLogger.isTagEnabled("THEO_Cache")) {
                val message = "ManifestCollection - filterByResponseURL: $responseURL"
                Log.v("THEO_Cache", message)
                TagLogger.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
            }
            // This is plain string equality, so URLs that differ only in case or a trailing slash
            // do not match.
            val condition = Condition<ManifestEntry> { it.responseURL == responseURL }
            filter(condition)
        }
    }

    fun filterByLocationURL(locationURL: String, callback: Callback<List<ManifestEntry>>) {
        run(callback) {
            if (TagLogger.isTagEnabled("THEO_Cache")) {
                val message = "ManifestCollection - filterByLocationURL: $locationURL"
                Log.v("THEO_Cache", message)
                TagLogger.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
            }
            // It uses the same exact equality as the responseURL lookup, applied to locationURL.
            val condition = Condition<ManifestEntry> { it.locationURL == locationURL }
            filter(condition)
        }
    }

    fun add(manifestEntry: ManifestEntry) {
        if (TagLogger.isTagEnabled("THEO_Cache")) {
            val message = "ManifestCollection add: " + manifestEntry.key
            Log.v("THEO_Cache", message)
            TagLogger.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }

        val references = manifestEntry.references
        // References must be non-empty; index 0 on an empty array throws before anything is
        // written.
        val referenceId = references[0] // each Entry could have multiple id's for it but we store it based on the first one
        // Hashing the key gives a file name of fixed form, so two entries with the same key and
        // the same first reference get the same path.
        val key = Md5Util.md5(manifestEntry.key)

        val finalPath = "$cachePath$referenceId/$currentDir/$key"
        writeEntryToFile(finalPath, manifestEntry)
    }
}
