/*
 * Runs caching tasks inside an Android service and keeps that service in the foreground while any
 * task is loading. onStartCommand looks up the task named in the intent and hands its start or
 * pause command to handleCommand; a null intent instead resumes partially cached tasks once the
 * cache is initialised. startTask records each task in activeTasks and listens to its progress and
 * state events to update notifications. When the last task stops loading, the service leaves the
 * foreground and stops itself. The summary notification's count is taken from activeTasks, so a
 * task must be added there before the foreground is refreshed.
 */
package com.valsafen.android.internal.cachecontrol

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.util.Log
import androidx.core.app.ServiceCompat
import com.valsafen.android.api.ValsaFenGlobal
import com.valsafen.android.api.cache.Cache
import com.valsafen.android.api.cache.CacheStatus
import com.valsafen.android.api.cache.CachingTask
import com.valsafen.android.api.cache.CachingTaskStatus
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.cache.CacheEventTypes
import com.valsafen.android.api.event.cache.CacheStateChangeEvent
import com.valsafen.android.api.event.cache.task.CachingTaskEventTypes
import com.valsafen.android.api.event.cache.task.CachingTaskProgressEvent
import com.valsafen.android.api.event.cache.task.CachingTaskStateChangeEvent
import com.valsafen.android.internal.cache.CachingTaskImpl
import com.valsafen.android.internal.cache.notifications.CacheNotifier
import com.valsafen.android.internal.commonutils.LogDispatcher
import com.valsafen.android.internal.notifications.CacheNotifierImpl
import java.util.concurrent.CopyOnWriteArrayList

internal class CacheService(
    val service: Service,
    context: Context,
    private val cache: Cache = ValsaFenGlobal.getSharedInstance(context).cache,
    private val notifier: CacheNotifier = CacheNotifierImpl(context, cache.notificationBuilder)
) {

    /**
     * Tasks started here that have not yet left LOADING; its size is the count in the summary
     * notification, and when it empties the service stops.
     */
    private val activeTasks = CopyOnWriteArrayList<CachingTask>()

    fun onStartCommand(intent: Intent?): Int {
        // Android passes a null intent when it recreates a START_STICKY service, so there is no
        // task id; partially cached tasks are resumed instead.
        if (intent == null) {
            startWhenCacheReady()
        } else {
            val taskId = intent.getStringExtra("taskId")
            // A missing or empty id is only logged; the lookup below still runs with it.
            if (taskId.isNullOrEmpty()) {
                if (LogDispatcher.isTagEnabled("THEO_Cache")) {
                    Log.e("THEO_Cache", "onStartCommand called for service without task Id")
                    LogDispatcher.dispatchLog(Log.ERROR, "THEO_Cache", "onStartCommand called for service without task Id")
                }
            }
            val task = cache.tasks.getTaskById(taskId) as CachingTaskImpl?
            if (task == null) {
                if (LogDispatcher.isTagEnabled("THEO_Cache")) {
                    val message = "onStartCommand called for service with taskId = $taskId but task was not found"
                    Log.e("THEO_Cache", message)
                    LogDispatcher.dispatchLog(Log.ERROR, "THEO_Cache", message)
                }
            } else {
                handleCommand(task, intent.getStringExtra("cacheCommand"))
            }
        }

        // Asks Android to recreate the service after it is killed, which leads back to the
        // null-intent branch above.
        return Service.START_STICKY
    }

    fun startWhenCacheReady() {
        if (cache.status != CacheStatus.INITIALISED) {
            cache.addEventListener(CacheEventTypes.CACHE_STATE_CHANGE, object : EventListener<CacheStateChangeEvent> {
                override fun handleEvent(event: CacheStateChangeEvent) {
                    // This is the actual cache status, not the state in the event
                    if (cache.status == CacheStatus.INITIALISED) {
                        startPartiallyCachedTasks()
                        // The listener removes itself after the first event that finds the cache
                        // initialised, so the tasks are started only once.
                        cache.removeEventListener(CacheEventTypes.CACHE_STATE_CHANGE, this)
                    }
                }
            })
        } else {
            startPartiallyCachedTasks()
        }
    }

    fun startTask(task: CachingTaskImpl) {
        val progressListener = EventListener<CachingTaskProgressEvent> {
            notifier.onProgress(task)
        }
        val stateChangeListener = object : EventListener<CachingTaskStateChangeEvent> {
            override fun handleEvent(event: CachingTaskStateChangeEvent) {
                notifier.onTaskStatusChange(task)

                // Any status other than LOADING ends this run: both listeners are detached, the
                // task leaves activeTasks and its progress notification is cleared. Then the
                // service stops if no task is left; otherwise the summary is redrawn with the
                // smaller count.
                if (task.status != CachingTaskStatus.LOADING) {
                    task.removeEventListener(CachingTaskEventTypes.CACHING_TASK_PROGRESS, progressListener)
                    task.removeEventListener(CachingTaskEventTypes.CACHING_TASK_STATE_CHANGE, this)

                    activeTasks.remove(task)
                    notifier.clearProgressNotification(task)
                    if (activeTasks.isEmpty()) stopForegroundAndSelf() else startForegroundSummary()
                } else {
                    // The task is still loading after a state change, so any earlier status
                    // notification for it is removed.
                    notifier.clearStatusNotification(task)
                }
            }
        }

        notifier.onProgress(task)
        // Added before startForegroundSummary, whose check fails on an empty list.
        activeTasks.add(task)
        startForegroundSummary()

        // Listeners are attached before startInternal so that events raised while the task starts
        // are seen.
        task.addEventListener(CachingTaskEventTypes.CACHING_TASK_PROGRESS, progressListener)
        task.addEventListener(CachingTaskEventTypes.CACHING_TASK_STATE_CHANGE, stateChangeListener)
        task.startInternal()
    }

    fun startForegroundSummary() {
        val size = activeTasks.size
        // Throws IllegalStateException if no task is active; callers add to activeTasks first.
        check(size > 0)
        val notification = notifier.createSummaryNotification(size)
        // The data-sync foreground type is passed only from Android 10 (API 29) on; 0 is used on
        // older versions.
        val foregroundType = if (VERSION.SDK_INT >= VERSION_CODES.Q) FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        ServiceCompat.startForeground(
            service,
            notifier.summaryNotificationId,
            notification,
            foregroundType,
        )
    }

    fun pauseTask(task: CachingTaskImpl) {
        task.pauseInternal()
    }

    fun startPartiallyCachedTasks() {
        // Only IDLE or ERROR tasks that already hold some data qualify. For example, an IDLE task
        // at 40.0 percent is started but one at 0.0 is not.
        cache.tasks
            .filter { isStartableStatus(it.status) && it.percentageCached > 0.0 }
            .forEach(CachingTask::start)
    }

    fun stopForegroundAndSelf() {
        // Throws IllegalStateException while any task is still active; STOP_FOREGROUND_REMOVE also
        // removes the summary notification.
        check(activeTasks.isEmpty())
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
        service.stopSelf()
    }

    fun handleCommand(task: CachingTaskImpl, command: String?) {
        // A task gets its two notification ids only on its first command; later commands reuse
        // them.
        if (!task.notificationIdsInitialized()) {
            task.initializeNotificationIds(
                progressNotificationId = notifier.generateNotificationId(),
                statusNotificationId = notifier.generateNotificationId()
            )
        }

        // Any other command, including null, only sets up the notification ids.
        when (command) {
            "start" -> {
                // A task already LOADING is not startable, so a repeated start does not track it
                // twice.
                if (isStartableStatus(task.status)) {
                    startTask(task)
                }
            }
            "pause" -> pauseTask(task)
        }
    }

    fun isStartableStatus(status: CachingTaskStatus): Boolean =
        status == CachingTaskStatus.IDLE || status == CachingTaskStatus.ERROR
}
