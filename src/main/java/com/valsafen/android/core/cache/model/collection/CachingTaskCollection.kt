/*
 * Stores caching task entries as JSON files, one file per entry, at a path built from the task id,
 * currentDir and the MD5 of the entry key. Writes and task-directory deletions run as coroutines
 * on scope, so they finish after the call returns, while reads are synchronous. Lookups filter by
 * parameters, id or source description and answer through a callback. Removing by key also deletes
 * that task's directory tree.
 */
package com.valsafen.android.core.cache.model.collection

import com.valsafen.android.api.cache.CachingParameters
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.core.cache.model.CachingTaskEntry
import com.valsafen.android.core.player.Callback
import com.valsafen.android.internal.commonutils.FileUtil
import com.valsafen.android.internal.commonutils.Md5Util
import com.valsafen.android.internal.commonutils.TagLogger
import com.valsafen.android.internal.util.gson.ValsaFenSerializer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.launch

internal class CachingTaskCollection(cachePath: String) : Collection<CachingTaskEntry>(cachePath, "cachingtasks") {

    /**
     * The caller returns before the file exists, and an IOException is only logged, not reported
     * back. Parent directories are created first because the task and currentDir folders may not
     * exist yet, and an existing file is overwritten.
     */
    override fun writeEntryToFile(pathname: String, entry: CachingTaskEntry) {
        scope.launch {
            val file = File(pathname)
            file.parentFile?.mkdirs()
            try {
                FileOutputStream(file).use { fos ->
                    fos.write(ValsaFenSerializer.toJson(entry).toByteArray(StandardCharsets.UTF_8))
                    TagLogger.logVerbose("THEO_Cache", "Writing to file completed: $pathname")
                }
            } catch (exception: IOException) {
                TagLogger.logError("THEO_Cache", "IOException writing to file: $pathname | message: ${exception.message}")
            }
        }
    }

    /**
     * A missing file or an IOException while reading yields null.
     */
    override fun getEntryFromFile(path: String): CachingTaskEntry? {
        val file = File(path)

        if (!file.exists()) {
            return null
        }

        try {
            val fileBytes = FileInputStream(file).use { it.readBytes() }
            return ValsaFenSerializer.fromJson(String(fileBytes, StandardCharsets.UTF_8), CachingTaskEntry::class.java)
        } catch (exception: IOException) {
            TagLogger.logError("THEO_Cache", "IOException reading from file: $path | message: ${exception.message}")
        }
        return null
    }

    override fun add(jsonEntry: String) {
        TagLogger.logVerbose("THEO_Cache", "CachingTaskCollection add: $jsonEntry")
        add(ValsaFenSerializer.fromJson(jsonEntry, CachingTaskEntry::class.java))
    }

    fun add(cachingTaskEntry: CachingTaskEntry) {
        TagLogger.logVerbose("THEO_Cache", "CachingTaskCollection add: ${cachingTaskEntry.id}")
        val taskId = cachingTaskEntry.id
        val hashedKey = Md5Util.md5(cachingTaskEntry.key)
        // cachePath and taskId are joined with no separator, so cachePath must end in one. With id
        // "t1" and currentDir "c", the file is <cachePath>t1/c/<md5 of key>. Two entries of one
        // task with equal keys share a file, and the later write wins.
        val taskPathname = "$cachePath$taskId/$currentDir/$hashedKey"

        writeEntryToFile(taskPathname, cachingTaskEntry)
    }


    fun filterByCachingParameters(parameters: CachingParameters, callback: Callback<List<CachingTaskEntry>>) = run(callback) {
        TagLogger.logVerbose("THEO_Cache", "CachingTaskCollection - filterByCachingParameters: $parameters")
        // Inside the lambda, this is the entry under test, so its parameters are compared with the
        // argument by equals.
        filter { this.parameters == parameters }
    }

    fun filterById(id: String, callback: Callback<List<CachingTaskEntry>>) = run(callback) {
        TagLogger.logVerbose("THEO_Cache", "CachingTaskCollection - filterById: $id")
        filter { this.id == id }
    }

    fun filterBySourceDescription(sourceDescription: SourceDescription, callback: Callback<List<CachingTaskEntry>>) = run(callback) {
        TagLogger.logVerbose("THEO_Cache", "CachingTaskCollection - filterBySourceDescription: $sourceDescription")
        filter { this.sourceDescription == sourceDescription }
    }

    /**
     * The key is used as a task id here. After the base removal, the whole <cachePath><key>
     * directory, holding every entry file of that task, is deleted asynchronously.
     */
    override fun removeEntryWithKey(key: String) {
        super.removeEntryWithKey(key)
        removeTaskDir(key)
    }

    private fun removeTaskDir(taskId: String) {
        scope.launch {
            val taskPath = "$cachePath$taskId"
            val taskDir = File(taskPath)
            // A task directory that was never written or is already gone is skipped without
            // logging.
            if (!taskDir.exists()) {
                return@launch
            }
            TagLogger.logVerbose("THEO_Cache", "${this@CachingTaskCollection.javaClass.simpleName} - removingTask: $taskPath")

            FileUtil.deleteDirectory(taskDir)
        }
    }

}
