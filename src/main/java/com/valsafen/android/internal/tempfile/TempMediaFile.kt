/*
 * Backs media data with a temporary file in the app's cache directory. The writer handle appends
 * through put and moves only when seek is called. Each read seeks a separate reader handle, so
 * reads never disturb the write position. After clear, writes and seeks do nothing, and reads and
 * size return -1.
 */
package com.valsafen.android.internal.tempfile

import android.content.Context
import android.util.Log
import com.valsafen.android.internal.commonutils.TagLogger
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID

class TempMediaFile(context: Context) {
    private val fileId = UUID.randomUUID().toString()
    private val file = File.createTempFile(fileId, ".mp3", context.cacheDir)
    private var isClosed = false
    /**
     * Mode "rwd" pushes each write's content to storage before returning.
     */
    private val fileHandleWriter = RandomAccessFile(file, "rwd")
    private val fileHandleReader = RandomAccessFile(file, "r")

    @Synchronized
    fun put(data: ByteArray) {
        // clear only locks on file, not on this, so it is the file lock that orders these calls
        // against clear.
        synchronized(file) {
            if (!isClosed) {
                fileHandleWriter.write(data)
            }
        }
    }

    @Synchronized
    @Throws(IOException::class)
    fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        synchronized(file) {
            if (!isClosed) {
                fileHandleReader.seek(position)
                // This returns the number of bytes read, or -1 at end of file.
                return fileHandleReader.read(buffer, offset, size)
            }
            return -1
        }
    }

    @Synchronized
    @Throws(IOException::class)
    fun seek(position: Long) {
        synchronized(file) {
            if (!isClosed) {
                // Only the writer moves, so the next put overwrites or extends the file from here.
                fileHandleWriter.seek(position)
            }
        }
    }

    @Synchronized
    fun size(): Long {
        synchronized(file) {
            return if (!isClosed) fileHandleWriter.length() else -1
        }
    }

    fun clear() {
        synchronized(file) {
            // The flag is set first, so every later call takes its closed path. A second clear
            // closes the already closed handles again and gets false from delete.
            isClosed = true
            fileHandleWriter.close()
            fileHandleReader.close()
            val deleted = file.delete()
            if (TagLogger.isTagEnabled("THEO_MediaDataSource")) {
                val message = "file $file deleted: $deleted"
                Log.d("THEO_MediaDataSource", message)
                TagLogger.dispatchLog(Log.DEBUG, "THEO_MediaDataSource", message)
            }
        }
    }
}
