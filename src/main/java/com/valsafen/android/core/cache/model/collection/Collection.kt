package com.valsafen.android.core.cache.model.collection

import android.util.Log

import com.valsafen.android.core.cache.model.Entry
import com.valsafen.android.core.player.Callback
import com.valsafen.android.internal.commonutils.FileUtil
import com.valsafen.android.internal.commonutils.Md5Util
import com.valsafen.android.internal.commonutils.TagLogger
import com.valsafen.android.internal.util.Condition

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Abstract class for creating Collections. Implementations of this abstract class allow the client to perform CRUD operations
 * on cache files.
 * @param cachePath The filepath of the top-level ValsaFen cache directory.
 * @param currentDir The subdirectory of the Collection's cache files.
 * @property scope The coroutine scope of the Collection.
 */
abstract class Collection<E : Entry>(
    @JvmField protected val cachePath: String, @JvmField protected val currentDir: String
) {
    /**
     * Launched work runs on the IO dispatcher and this scope is never cancelled here. Methods that
     * only launch, such as clear, add-style writes and removals, return before the file work has
     * happened.
     */
    protected val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Clear the cache of all entries.
     */
    fun clear() {
        if (TagLogger.isTagEnabled("THEO_Cache")) {
            val message = "${this.javaClass.simpleName} - clear"
            Log.v("THEO_Cache", message)
            TagLogger.dispatchLog(2, "THEO_Cache", message)
        }
        // Deletion is not awaited. removeEntryFromFile starts its own coroutine for each file, so
        // even this coroutine finishes before the files are gone.
        scope.launch {
            // A null listing of the cache path means there is no cache root, so there is nothing
            // to clear.
            val cacheRoots = FileUtil.getDirectories(cachePath) ?: return@launch

            // Each subdirectory of cachePath is a separate cache root, each holding its own
            // currentDir.
            cacheRoots.forEach { cacheRoot ->
                FileUtil.getFiles("${cacheRoot.path}/$currentDir/")?.forEach { file ->
                    removeEntryFromFile(file.path)
                }
            }
        }
    }

    /**
     * Determine if the cache object contains an [Entry] whose key matches [key].
     * @param key The value of interest.
     * @return True if the collection contains an [Entry] whose key matches [key]; false otherwise.
     */
    suspend fun contains(key: String): Boolean {
        if (TagLogger.isTagEnabled("THEO_Cache")) {
            val message = "${this.javaClass.simpleName} - contains: $key"
            Log.v("THEO_Cache", message)
            TagLogger.dispatchLog(2, "THEO_Cache", message)
        }

        // Anything thrown while looking up the entry, including a failed cast of the stored
        // object, is reported as not contained.
        return try {
            getEntryWithKey(key) != null
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Calls [filter] with a condition matching the entries whose key equals [key].
     */
    suspend fun filterByKey(key: String): List<E> {
        if (TagLogger.isTagEnabled("THEO_Cache")) {
            val message = "${this.javaClass.simpleName} - filterByKey: $key"
            Log.v("THEO_Cache", message)
            TagLogger.dispatchLog(2, "THEO_Cache", message)
        }

        // Unlike getEntryWithKey, this reads every file and compares the stored key. It finds
        // entries whose file name is not the hash of their key.
        return filter { entry ->
            entry.key == key
        }
    }

    /**
     * Get [Entry]s of this cache matching [condition].
     * @param condition The condition used to filter [Entry]s.
     */
    protected suspend fun filter(condition: Condition<E>): List<E> =
        scope.async {
            // Files that fail to deserialize are dropped by mapNotNull. The lazy chain is only
            // evaluated by toList, on the IO dispatcher.
            FileUtil.getDirectories(cachePath).orEmpty().asSequence().flatMap { sourceFolder ->
                FileUtil.getFiles("${sourceFolder.path}/$currentDir/").orEmpty().asSequence()
                    .mapNotNull { file -> getEntryFromFile(file.path) }
            }.filter { entry ->
                try {
                    // A condition that throws excludes that entry instead of failing the whole
                    // query.
                    condition.check(entry)
                } catch (e: Throwable) {
                    false
                }
            }.toList()
        }.await()

    /**
     * Gets all entries from the cache.
     * @return A list from all entries that are stored in the cache.
     */
    suspend fun getAll(): List<E> {
        if (TagLogger.isTagEnabled("THEO_Cache")) {
            val message = "${this.javaClass.simpleName} - getAll"
            Log.v("THEO_Cache", message)
            TagLogger.dispatchLog(2, "THEO_Cache", message)
        }

        // Matches every entry; unreadable files are still left out.
        return filter {
            true
        }
    }

    /**
     * Get an [Entry] whose key matches [key].
     * @param key The value of interest.
     * @return The first [Entry] from the collection whose key matches [key], or null if no such [Entry] exists.
     */
    suspend fun getEntryWithKey(key: String): E? =
        scope.async {
            if (TagLogger.isTagEnabled("THEO_Cache")) {
                val message = "${this@Collection.javaClass.simpleName} - getEntryWithKey: $key"
                Log.v("THEO_Cache", message)
                TagLogger.dispatchLog(2, "THEO_Cache", message)
            }

            // Entries are stored under the MD5 of their key, so each root is checked with one
            // direct path rather than a scan. The sequence is lazy, so roots after the first
            // readable match are never read.
            FileUtil.getDirectories(cachePath).orEmpty().asSequence().mapNotNull { cacheRoot ->
                getEntryFromFile(
                    "${cacheRoot.path}/$currentDir/${Md5Util.md5(key)}"
                )
            }.firstOrNull()
        }.await()

    /**
     * Add a new entry to the cache.
     * @param jsonEntry The JSON representation of some [E].
     */
    abstract fun add(jsonEntry: String)

    /**
     * Deserialize the [Entry] stored in a file using Java's Object Input Stream capabilities.
     * @param path The file path to deserialize.
     * @return The deserialized object as type [E], or null if the file does not exist or cannot be read.
     */
    protected open fun getEntryFromFile(path: String): E? {
        val file = File(path)
        // A missing file is the normal miss, not an error.
        if (!file.exists()) return null

        return try {
            // use closes both streams even when readObject throws.
            FileInputStream(file).use { fileInput ->
                ObjectInputStream(fileInput).use { objectInput ->
                    @Suppress("UNCHECKED_CAST")
                    return objectInput.readObject() as E
                }
            }
        } catch (e: IOException) {
            if (TagLogger.isTagEnabled("THEO_Cache")) {
                val message = "IOException reading from file: $path | message: ${e.message}"
                Log.e("THEO_Cache", message)
                TagLogger.dispatchLog(6, "THEO_Cache", message)
            }

            // A truncated or corrupt file surfaces as an IOException here and is treated as
            // absent.
            null
        } catch (e: ClassNotFoundException) {
            if (TagLogger.isTagEnabled("THEO_Cache")) {
                val message = "ClassNotFoundException reading from file: $path | message: ${e.message}"
                Log.e("THEO_Cache", message)
                TagLogger.dispatchLog(6, "THEO_Cache", message)
            }

            null
        }
    }

    /**
     * @param callback The callback function of any get method class.
     * @param task The task to complete.
     * @return Perform [task] asynchronously and invoke [callback] with the result.
     */
    protected fun <T : Any?> run(callback: Callback<T>, task: suspend () -> T?) {
        // Returns immediately; the task and the callback run later from the scope.
        scope.launch {
            runTaskAndCallback(task, callback)
        }
    }

    /**
     * Delete the file at [path] that stores an entry of the collection.
     */
    protected fun removeEntryFromFile(path: String) {
        scope.launch {
            val file = File(path)

            // Removing a key that was never stored does nothing.
            if (!file.exists()) return@launch

            try {
                file.delete()
                if (TagLogger.isTagEnabled("THEO_Cache")) {
                    val message = "Deleting from file completed: $path"
                    Log.v("THEO_Cache", message)
                    TagLogger.dispatchLog(2, "THEO_Cache", message)
                }
            } catch (e: SecurityException) {
                if (TagLogger.isTagEnabled("THEO_Cache")) {
                    val message = "SecurityException deleting file: $path | message: ${e.message}"
                    Log.e("THEO_Cache", message)
                    TagLogger.dispatchLog(6, "THEO_Cache", message)
                }
            }
        }
    }

    /**
     * Remove an entry from the collection.
     * @param key The value of interest.
     */
    open fun removeEntryWithKey(key: String) {
        if (TagLogger.isTagEnabled("THEO_Cache")) {
            val message = "${this.javaClass.simpleName} - remove: $key"
            Log.v("THEO_Cache", message)
            TagLogger.dispatchLog(2, "THEO_Cache", message)
        }

        scope.launch {
            // Uses the same MD5 file name as getEntryWithKey. The entry is removed from every
            // root, not only the first one found.
            val cacheRoots = FileUtil.getDirectories(cachePath) ?: return@launch

            cacheRoots.forEach { cacheRoot ->
                removeEntryFromFile(
                    "${cacheRoot.path}/${currentDir}/${Md5Util.md5(key)}"
                )
            }
        }
    }

    /**
     * Serialize an object into the file at a given path using Java's Object Output Stream capabilities.
     * @param pathname The pathname where the file will be written.
     * @param entry The object to serialize.
     */
    protected open fun writeEntryToFile(pathname: String, entry: E) {
        scope.launch {
            val file = File(pathname)
            // Creates currentDir under the root on first write. If this fails, FileOutputStream
            // throws an IOException, which is logged below.
            file.parentFile?.mkdirs()
            try {
                // FileOutputStream truncates an existing file, so writing the same path replaces
                // the previous entry.
                FileOutputStream(file).use { fileOutputStream ->
                    ObjectOutputStream(fileOutputStream).use { objectOutputStream ->
                        objectOutputStream.writeObject(entry)
                        if (TagLogger.isTagEnabled("THEO_Cache")) {
                            val message = "Writing to file completed: $pathname"
                            Log.v("THEO_Cache", message)
                            TagLogger.dispatchLog(2, "THEO_Cache", message)
                        }
                    }
                }
            } catch (e: IOException) {
                if (TagLogger.isTagEnabled("THEO_Cache")) {
                    val message = "IOException writing to file: $pathname | message: ${e.message}"
                    Log.e("THEO_Cache", message)
                    TagLogger.dispatchLog(6, "THEO_Cache", message)
                }

            }
        }
    }

    /**
     * Retrieves the corresponding [Entry][com.valsafen.android.core.cache.model.Entry] from the [Collection].
     * @param key The key to search for.
     * @param callback A [Callback] function called when the value has been found.
     */
    fun getEntryWithKey(key: String, callback: Callback<E>) =
        run(callback) {
            // This calls the suspend overload with the same name, not this function; the two are
            // told apart by their parameters.
            getEntryWithKey(key)
        }

    /**
     * Retrieves all the [Entry][com.valsafen.android.core.cache.model.Entry]s from the [Collection].
     * @param callback A [Callback] function called when the value has been found.
     */
    fun getAll(callback: Callback<List<E>>) =
        run(callback) {
            getAll()
        }

    /**
     * Retrieves an [Entry][com.valsafen.android.core.cache.model.Entry] subset from the [Collection] matching a given key.
     * @param key The key to search for.
     * @param callback A [Callback] function called when the value has been found.
     */
    fun filterByKey(key: String, callback: Callback<List<E>>) =
        run(callback) {
            filterByKey(key)
        }

    /**
     * Checks if the [Collection] contains an [Entry][com.valsafen.android.core.cache.model.Entry] with a matching key.
     * @param key The key to search for.
     * @param callback The callback function that reports whether the collection contains the key.
     */
    fun contains(key: String, callback: Callback<Boolean>) =
        run(callback) {
            contains(key)
        }
}
