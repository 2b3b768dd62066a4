package com.valsafen.android.internal.cachecontrol

import android.content.Context

object CacheDirectories {
    /**
     * Returns the directory that will be used to store cache contents.
     */
    fun getCacheDirectory(context: Context): String {
        // The cache lives under filesDir, not cacheDir, and the trailing slash lets callers append
        // names directly.
        return "${context.applicationContext.filesDir.path}/cache/"
    }

    /**
     * Returns the directory that will be used to store the player cache contents.
     */
    fun getMedia3CacheDirectory(context: Context): String {
        // This is kept apart from getCacheDirectory so the two caches never share files.
        return "${context.applicationContext.filesDir.path}/cache_media3/"
    }
}
