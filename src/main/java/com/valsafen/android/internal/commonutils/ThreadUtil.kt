package com.valsafen.android.internal.commonutils

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlin.jvm.internal.Ref

class ThreadUtil private constructor(looper: Looper) {
    /**
     * Wraps a task so a caller can block until it has run. The done flag lets the waiter tell a
     * real completion from a spurious wakeup.
     */
    private class BlockingRunnable(private val runnable: Runnable, private val done: Ref.BooleanRef) : Runnable {
        override fun run() {
            // The monitor is held while the task runs and signals. The waiter's check of done and
            // its wait() then cannot interleave with the notify, so no signal is lost.
            synchronized(this) {
                runnable.run()
                done.element = true
                (this as Object).notify()
            }
        }
    }

    private val looper: Looper
    private val handler: Handler
    val isOnLooperThread: Boolean
        get() = Looper.myLooper() == looper

    /**
     * Causes the Runnable message to be added to the message queue. The runnable will be run on the
     * thread that driver is attached to. The postAtTime(Runnable, Object, long) method allows you
     * to enqueue the Runnable to be run at a specific time, and you can easily use it for
     * cancellation.
     *
     * @param runnable
     * The Runnable that will be executed.
     */
    @JvmOverloads
    fun post(runnable: Runnable, token: Any? = null) {
        if (token != null) {
            // This posts for the current uptime, so it runs like post(). The token tags the
            // message so removeCallbacks(runnable, token) can drop it.
            handler.postAtTime(runnable, token, SystemClock.uptimeMillis())
        } else {
            handler.post(runnable)
        }
    }

    /**
     * Causes the Runnable message to be added to the message queue, to be run after the specified
     * amount of time elapses. The runnable will be run on the thread that this driver is attached
     * to.
     *
     *
     * The time-base is the uptime, and does not include time spent in deep sleep.
     *
     * @param runnable
     * The Runnable that will be executed.
     * @param delayMillis
     * The delay (in milliseconds) until the Runnable will be executed.
     */
    fun postDelayed(runnable: Runnable, delayMillis: Long) {
        handler.postDelayed(runnable, delayMillis)
    }

    /**
     * Runs the specified task on the thread that this driver is attached to. If the current thread
     * is the same as that to which this driver is attached, then the task is executed immediately.
     *
     * @param runnable
     * The task to run.
     */
    @JvmOverloads
    fun runOrPost(runnable: Runnable, token: Any? = null) {
        // On the looper thread the task runs inline and the token is unused.
        if (isOnLooperThread) {
            runnable.run()
        } else {
            post(runnable, token)
        }
    }

    /**
     * Posts the specified task to the thread that this driver is attached to, and ignores
     * InterruptedException.
     *
     *
     * If the current thread is the same as that to which this driver is attached, then the task is
     * executed immediately.
     *
     * @param runnable
     * The task to run.
     */
    @JvmOverloads
    fun runOrPostBlocking(runnable: Runnable, token: Any? = null) {
        // Running inline avoids waiting on a queue that only this thread drains.
        if (isOnLooperThread) {
            runnable.run()
            return
        }
        val done = Ref.BooleanRef()
        val blockingRunnable = BlockingRunnable(runnable, done)
        try {
            post(blockingRunnable, token)
            synchronized(blockingRunnable) {
                while (!done.element) {
                    (blockingRunnable as Object).wait()
                }
            }
        } catch (e: InterruptedException) {
            // This drops the task if it has not started yet. A task already running still
            // completes.
            handler.removeCallbacks(blockingRunnable, token)
        }
    }

    fun clearCallbacksAndMessages() {
        // A null token removes every pending callback and message posted through this handler
        // only.
        handler.removeCallbacksAndMessages(null)
    }

    init {
        this.looper = looper
        handler = Handler(looper)
    }

    companion object {
        @JvmStatic
        fun createMainThreadUtil(): ThreadUtil {
            // Each call creates a new Handler. Clearing one instance does not touch tasks posted
            // through another.
            return ThreadUtil(Looper.getMainLooper())
        }

        @JvmStatic
        fun createThreadUtil(looper: Looper): ThreadUtil {
            return ThreadUtil(looper)
        }

        fun isMainThread(): Boolean {
            return Looper.myLooper() == Looper.getMainLooper()
        }

        @JvmOverloads
        fun assertMainThread(message: String = "Not on main thread") {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw IllegalStateException(message)
            }
        }
    }
}
