/*
 * Stores license entries parsed from JSON as files, each under a path built from its first
 * reference, currentDir and an MD5 hash of its key. It looks them up through the inherited filter,
 * either by an exact references match or by the offline key set id. Both lookups run inside run
 * with the caller's callback, and the filter result is the last expression of that block.
 */
package com.valsafen.android.core.cache.model.collection

import android.util.Log
import com.valsafen.android.core.cache.model.LicenseEntry
import com.valsafen.android.core.player.Callback
import com.valsafen.android.internal.commonutils.Md5Util
import com.valsafen.android.internal.commonutils.TagLogger
import com.valsafen.android.internal.util.Condition
import com.valsafen.android.internal.util.gson.ValsaFenSerializer

class LicenseCollection(cachePath: String) : Collection<LicenseEntry>(cachePath, "licenses") {


    override fun add(jsonEntry: String) {
        // The message is built, then sent to both Logcat and TagLogger, only when the cache tag is
        // enabled.
        if (TagLogger.isTagEnabled("THEO_Cache")) {
            val message = "LicenseCollection add: $jsonEntry"
            Log.v("THEO_Cache", message)
            TagLogger.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
        }
        val licenseEntry = ValsaFenSerializer.fromJson(jsonEntry, LicenseEntry::class.java)
        val references = licenseEntry.references
        // An empty references array throws here, before anything is written.
        val referenceId = references[0] // each Entry could have multiple id's for it but we store it based on the first one
        val key = Md5Util.md5(licenseEntry.key)

        // No separator is inserted between cachePath and referenceId; with referenceId "r1" and
        // currentDir "d" the tail is "r1/d/" plus the hash.
        val finalPath = cachePath + referenceId + "/" + currentDir + "/" + key
        writeEntryToFile(finalPath, licenseEntry)
    }

    fun filterByReferences(references: Array<String>, callback: Callback<List<LicenseEntry>>) {
        run(callback) {
            if (TagLogger.isTagEnabled("THEO_Cache")) {
                val message = "LicenseCollection - filterByReferences: " + references.contentToString()
                Log.v("THEO_Cache", message)
                TagLogger.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
            }
            // This is an exact, order-sensitive match: stored ["a","b"] matches ["a","b"] but not
            // ["b","a"] or ["a"].
            val condition = Condition<LicenseEntry> { it.references.contentEquals(references) }
            filter(condition)
        }
    }

    fun filterByOfflineLicenseKeySetId(offlineLicenseKeySetId: String, callback: Callback<List<LicenseEntry>>) {
        run(callback) {
            if (TagLogger.isTagEnabled("THEO_Cache")) {
                val message = "LicenseCollection - filterByOfflineLicenseKeySetId: $offlineLicenseKeySetId"
                Log.v("THEO_Cache", message)
                TagLogger.dispatchLog(Log.VERBOSE, "THEO_Cache", message)
            }
            val condition = Condition<LicenseEntry> { it.offlineLicenseKeySetId == offlineLicenseKeySetId }
            filter(condition)
        }
    }
}
