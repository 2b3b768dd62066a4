/*
 * Gates Android logging by tag: every log call checks the shared enabled-tag set and, only on a
 * match, writes to the platform log and forwards the same text to registered Logger.Listener
 * instances on a background coroutine. Tags start disabled, so nothing is written until enableTags
 * or enableAllTags adds the tag. Turning tags on or off notifies TagEnabledListener instances
 * synchronously, on the caller's thread. All shared state sits in copy-on-write collections, so a
 * loop over listeners or tags walks a snapshot taken when it starts.
 */
package com.valsafen.android.internal.commonutils

import android.os.Build
import android.util.Log
import com.valsafen.android.api.util.Logger
import com.valsafen.android.internal.util.TagEnabledListener
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A single process-wide instance, so enabled tags and listeners are global and every caller shares
 * them.
 */
object TagLogger : Logger {

    /**
     * Starts empty; being a set, enabling a tag twice stores it once and one disable removes it.
     */
    private val enabledTags: MutableSet<String> = CopyOnWriteArraySet()
    /**
     * addListener does no duplicate check, so a listener added twice receives each message twice.
     */
    internal val listeners = CopyOnWriteArrayList<Logger.Listener>()
    /**
     * Kept free of duplicates by addTagEnabledListener, so each registered listener is told of
     * each change once.
     */
    private val tagEnabledListeners = CopyOnWriteArrayList<TagEnabledListener>()

    //region Logging

    @Deprecated(
        "use lazy version to avoid constructing unused message when disabled.",
        replaceWith = ReplaceWith("logVerbose(tag) { msg }")
    )
    @JvmStatic
    fun logVerbose(tag: String, msg: String) {
        // The caller has already built msg before this check, even when the tag is disabled.
        if (isTagEnabled(tag)) {
            Log.v(tag, msg)
            dispatchLog(Log.VERBOSE, tag, msg)
        }
    }

    fun logVerbose(tag: String, msg: () -> String) {
        if (isTagEnabled(tag)) {
            // The lambda runs only after the tag check, and only once, so the platform log and the
            // listeners receive the identical string.
            val message = msg.invoke()
            Log.v(tag, message)
            dispatchLog(Log.VERBOSE, tag, message)
        }
    }

    @Deprecated(
        "use lazy version to avoid constructing unused message when disabled.",
        replaceWith = ReplaceWith("logDebug(tag) { msg }")
    )
    @JvmStatic
    fun logDebug(tag: String, msg: String) {
        if (isTagEnabled(tag)) {
            Log.d(tag, msg)
            dispatchLog(Log.DEBUG, tag, msg)
        }
    }

    fun logDebug(tag: String, msg: () -> String) {
        if (isTagEnabled(tag)) {
            val message = msg.invoke()
            Log.d(tag, message)
            dispatchLog(Log.DEBUG, tag, message)
        }
    }

    @Deprecated(
        "use lazy version to avoid constructing unused message when disabled.",
        replaceWith = ReplaceWith("logInfo(tag) { msg }")
    )
    @JvmStatic
    fun logInfo(tag: String, msg: String) {
        if (isTagEnabled(tag)) {
            Log.i(tag, msg)
            dispatchLog(Log.INFO, tag, msg)
        }
    }

    fun logInfo(tag: String, msg: () -> String) {
        if (isTagEnabled(tag)) {
            val message = msg.invoke()
            Log.i(tag, message)
            dispatchLog(Log.INFO, tag, message)
        }
    }

    @Deprecated(
        "use lazy version to avoid constructing unused message when disabled.",
        replaceWith = ReplaceWith("logWarning(tag) { msg }")
    )
    @JvmStatic
    fun logWarning(tag: String, msg: String) {
        if (isTagEnabled(tag)) {
            Log.w(tag, msg)
            dispatchLog(Log.WARN, tag, msg)
        }
    }

    fun logWarning(tag: String, msg: () -> String) {
        if (isTagEnabled(tag)) {
            val message = msg.invoke()
            Log.w(tag, message)
            dispatchLog(Log.WARN, tag, message)
        }
    }

    @Deprecated(
        "use lazy version to avoid constructing unused message when disabled.",
        replaceWith = ReplaceWith("logError(tag) { msg }")
    )
    @JvmStatic
    fun logError(tag: String, msg: String) {
        if (isTagEnabled(tag)) {
            Log.e(tag, msg)
            dispatchLog(Log.ERROR, tag, msg)
        }

    }

    fun logError(tag: String, msg: () -> String) {
        if (isTagEnabled(tag)) {
            val message = msg.invoke()
            Log.e(tag, message)
            dispatchLog(Log.ERROR, tag, message)
        }
    }

    /**
     * With these overloads, tr reaches only the platform log; listeners receive the message text
     * without the throwable.
     */
    fun logVerbose(tag: String, tr: Throwable, msg: () -> String) {
        if (isTagEnabled(tag)) {
            val message = msg.invoke()
            Log.v(tag, message, tr)
            dispatchLog(Log.VERBOSE, tag, message)
        }
    }

    fun logDebug(tag: String, tr: Throwable, msg: () -> String) {
        if (isTagEnabled(tag)) {
            val message = msg.invoke()
            Log.d(tag, message, tr)
            dispatchLog(Log.DEBUG, tag, message)
        }
    }

    fun logInfo(tag: String, tr: Throwable, msg: () -> String) {
        if (isTagEnabled(tag)) {
            val message = msg.invoke()
            Log.i(tag, message, tr)
            dispatchLog(Log.INFO, tag, message)
        }
    }

    fun logWarning(tag: String, tr: Throwable, msg: () -> String) {
        if (isTagEnabled(tag)) {
            val message = msg.invoke()
            Log.w(tag, message, tr)
            dispatchLog(Log.WARN, tag, message)
        }
    }

    fun logError(tag: String, tr: Throwable, msg: () -> String) {
        if (isTagEnabled(tag)) {
            val message = msg.invoke()
            Log.e(tag, message, tr)
            dispatchLog(Log.ERROR, tag, message)
        }
    }

    /**
     * Not gated by tags and not forwarded to listeners; it always writes one info entry under a
     * fixed tag.
     */
    @JvmStatic
    fun printDeviceSpecification() {
        try {
            val builder = StringBuilder().apply {
                appendLine("Device Information")
                appendLine("os.version: ${System.getProperty("os.version")}")
                appendLine("VERSION.SDK_INT (API level): ${Build.VERSION.SDK_INT}")
                appendLine("DEVICE: ${Build.DEVICE}")
                appendLine("MODEL: ${Build.MODEL}")
                appendLine("PRODUCT: ${Build.PRODUCT}")
                appendLine("VERSION.RELEASE: ${Build.VERSION.RELEASE}")
                appendLine("VERSION.INCREMENTAL: ${Build.VERSION.INCREMENTAL}")
                appendLine("BOARD: ${Build.BOARD}")
                appendLine("BOOTLOADER: ${Build.BOOTLOADER}")
                appendLine("BRAND: ${Build.BRAND}")
                // joinToString with no arguments separates entries with ", ", e.g. "arm64-v8a,
                // armeabi-v7a".
                appendLine("SUPPORTED_ABIS: ${Build.SUPPORTED_ABIS.joinToString()}")
                appendLine("DISPLAY: ${Build.DISPLAY}")
                appendLine("FINGERPRINT: ${Build.FINGERPRINT}")
                appendLine("HARDWARE: ${Build.HARDWARE}")
                appendLine("HOST: ${Build.HOST}")
                appendLine("ID: ${Build.ID}")
                appendLine("MANUFACTURER: ${Build.MANUFACTURER}")
                appendLine("TAGS: ${Build.TAGS}")
                appendLine("TIME: ${Build.TIME}")
                appendLine("TYPE: ${Build.TYPE}")
                appendLine("USER: ${Build.USER}")
            }
            Log.i("THEO_DeviceInfo", builder.toString())
        } catch (e: Exception) {
            // Any exception while building or writing the report is printed to stderr and not
            // rethrown, so callers never see it.
            e.printStackTrace()
        }
    }

    /**
     * Public, so a caller can reach listeners directly without passing the tag check that the log
     * methods apply.
     */
    fun dispatchLog(logLevel: Int, tag: String, message: String) {
        // Returns before launching anything when no listener is registered, so plain logging
        // creates no coroutine.
        if (listeners.isEmpty()) return

        // Each call starts its own coroutine on the multi-threaded default dispatcher, so
        // listeners may receive messages out of the order they were logged.
        scope.launch {
            for (listener in listeners) {
                // Every listener gets the generic call; a level outside the five below, such as
                // ASSERT, gets only this one.
                listener.log(logLevel, tag, message)
                // An exception from one listener ends this loop, so later listeners miss that
                // message; exceptionHandler receives it.
                when (logLevel) {
                    Log.VERBOSE -> listener.logVerbose(tag, message)
                    Log.DEBUG -> listener.logDebug(tag, message)
                    Log.INFO -> listener.logInfo(tag, message)
                    Log.WARN -> listener.logWarning(tag, message)
                    Log.ERROR -> listener.logError(tag, message)
                }
            }
        }
    }
    //endregion

    //region Listeners

    override fun addListener(listener: Logger.Listener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: Logger.Listener) {
        listeners.remove(listener)
    }

    //endregion Listeners

    //region Tags

    /** Adds a [TagEnabledListener] to get notified when tags are enabled or disabled. Also see: [removeTagEnabledListener]. */
    fun addTagEnabledListener(listener: TagEnabledListener) {
        // Skips a listener that is already registered, so it is not notified twice per change.
        if (!tagEnabledListeners.contains(listener)) {
            tagEnabledListeners.add(listener)
        }
    }

    /** Removes a [TagEnabledListener] that was previously registered via [addTagEnabledListener]. */
    fun removeTagEnabledListener(listener: TagEnabledListener) {
        tagEnabledListeners.remove(listener)
    }

    /** Enable logging for the given tags. */
    override fun enableTags(vararg tags: String) {
        // Notifies before the tags join the set, so isTagEnabled still returns false inside
        // onTagEnabled; toSet makes enableTags("A", "A") notify once, and a tag already enabled is
        // notified again.
        tags.toSet().forEach {
            notifyTagEnabled(it)
        }
        enabledTags.addAll(tags)
    }

    /** Disable logging for the given tags. */
    override fun disableTags(vararg tags: String) {
        // Removes first, then notifies, so isTagEnabled is already false inside onTagDisabled;
        // tags that were never enabled are notified too.
        tags.toSet().also {
            enabledTags.removeAll(it)
            it.forEach {
                notifyTagDisabled(it)
            }
        }
    }

    /** Enable logging for ALL tags. */
    override fun enableAllTags() {
        // Only the tags LogTagRegistry returns are added; unlike enableTags, they are added before
        // listeners are notified.
        LogTagRegistry.allTags().also {
            enabledTags.addAll(it)
            it.forEach {
                notifyTagEnabled(it)
            }
        }
    }

    /** Disable logging for ALL tags. */
    override fun disableAllTags() {
        // Notifies before clearing, so each listener still sees its tag enabled while being told
        // it is disabled.
        enabledTags.also {
            it.forEach {
                notifyTagDisabled(it)
            }
            it.clear()
        }
    }

    fun isTagEnabled(tag: String): Boolean {
        return enabledTags.contains(tag)
    }

    internal fun notifyTagEnabled(tag: String) {
        // Written straight to the platform log, bypassing both the tag check and the listeners.
        Log.v(tag, "Logs for $tag are ENABLED")
        tagEnabledListeners.forEach { it.onTagEnabled(tag) }
    }

    internal fun notifyTagDisabled(tag: String) {
        Log.v(tag, "Logs for $tag are DISABLED")
        tagEnabledListeners.forEach { it.onTagDisabled(tag) }
    }
    //endregion Tags

    private val exceptionHandler = LogExceptionHandler(CoroutineExceptionHandler)
    /**
     * Declared below its users, but object properties are set during object initialization, before
     * any method on the object can run.
     */
    private val scope = CoroutineScope(Dispatchers.Default + exceptionHandler)

    private class LogExceptionHandler(key: CoroutineContext.Key<CoroutineExceptionHandler>) :
        AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Reports a listener failure to the platform log only; it is not sent back through
            // dispatchLog to the listeners.
            Log.e("THEO_Logger", "Uncaught exception from log listener: ${exception.message}", exception)
        }
    }
}
