/*
 * Filesystem helpers that delete directory trees, list only the subdirectories or only the regular
 * files under a path, and write bytes while logging an IOException instead of throwing it.
 */
package com.valsafen.android.internal.commonutils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object FileUtil {
    private const val TAG = "FileUtil"

    fun deleteDirectory(file: File) = deleteRecursive(file).also {
        file.delete()
    }

    fun deleteRecursive(file: File) {
        // list() returns null for a plain file or an unreadable directory, which ends the
        // recursion. Children are deleted before their parent because a non-empty directory cannot
        // be deleted.
        file.list()?.forEach {
            deleteRecursive(File(file, it))
        }
        file.delete()
    }

    fun getDirectories(path: String): Array<File>? = File(path).run {
        // A missing path returns null here; an existing path that is not a directory also yields
        // null from listFiles.
        if (!exists()) return null
        listFiles { it -> acceptDirectory(it) }
    }

    fun getFiles(path: String): Array<File>? = File(path).run {
        if (!exists()) return null
        listFiles { it -> acceptFile(it) }
    }

    fun write(file: File, data: ByteArray, append: Boolean) {
        try {
            FileOutputStream(file, append).use { it.write(data) }
        } catch (e: IOException) {
            THEOLogger.e(TAG) { "IOException writing to file: ${file.path} | message: ${e.message}" }
        }
    }

    private fun acceptDirectory(file: File?) = file?.isDirectory ?: false

    private fun acceptFile(file: File?) = file?.isFile ?: false

}
