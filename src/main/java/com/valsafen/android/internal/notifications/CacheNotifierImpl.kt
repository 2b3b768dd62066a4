/*
 * Builds and posts download notifications for caching tasks and hands out their notification ids.
 * Every notification starts as a NotificationCompat builder with this class's defaults on the
 * manager's channelId, and CacheNotificationsBuilder then gets it to adjust. For progress and
 * status notifications that hook may return null, and then nothing is posted. Progress
 * notifications and the summary share one group key, so the system bundles them. Ids come from a
 * counter kept in SharedPreferences. A task's id fields must be set before notify or cancel runs,
 * because they are unwrapped with !!.
 */
package com.valsafen.android.internal.notifications

import android.app.Notification
import android.content.Context
import android.content.SharedPreferences
import androidx.core.app.NotificationCompat
import com.valsafen.android.R
import com.valsafen.android.api.cache.CacheNotificationsBuilder
import com.valsafen.android.api.cache.CachingTask
import com.valsafen.android.api.cache.CachingTaskStatus
import com.valsafen.android.internal.cache.notifications.CacheNotifier
import com.valsafen.android.internal.cache.notifications.TheoNotificationManager
import kotlin.math.roundToInt

class CacheNotifierImpl(
    private val context: Context,
    private val notificationBuilder: CacheNotificationsBuilder,
    private val sharedPref: SharedPreferences = context.getSharedPreferences(
        context.resources.getString(R.string.cache_pref_key), Context.MODE_PRIVATE
    ),
    private val notificationManager: TheoNotificationManager =
        ChannelNotificationManager(context, notificationBuilder)
) : CacheNotifier {

    companion object {
        /**
         * The summary uses a fixed id. Generated ids start at the next value and count upward.
         */
        private const val NOTIFICATION_ID_SUMMARY = 555
        private const val NOTIFICATION_ID_INITIALIZER = 556
        private const val NEXT_NOTIFICATION_ID_KEY = "nextNotificationId"
        /**
         * The progress notifications and the summary set this same key, which makes the summary
         * the head of their bundle.
         */
        private const val PROGRESS_GROUP_KEY =
            "com.valsafen.android.internal.cache.notifications.progress"
    }

    override fun clearProgressNotification(task: CachingTask) {
        // This throws NullPointerException if no progress id was ever assigned to the task.
        notificationManager.cancel(task.progressNotificationId!!)
    }

    override fun clearStatusNotification(task: CachingTask) {
        notificationManager.cancel(task.statusNotificationId!!)
    }

    override fun createProgressNotification(task: CachingTask): Notification? {
        // percentageCached is scaled as a fraction of 1, so 0.456 becomes 45.6 and rounds to 46 on
        // a 0–100 bar.
        val progressPercentage = (task.percentageCached * 100).roundToInt()
        return notificationBuilder.createProgressNotificationBuilder(
            task,
            NotificationCompat.Builder(context, notificationManager.channelId).apply {
                setSmallIcon(R.drawable.ic_stat_cloud_download)
                setContentTitle(context.getString(R.string.theo_download_progress_title))
                setContentText(
                    context.getString(
                        R.string.theo_download_status_percentage, progressPercentage
                    )
                )
                setProgress(100, progressPercentage, false)
                // Ongoing stops the user from swiping it away. Alert-once keeps repeated updates
                // under the same id silent.
                setOngoing(true)
                setOnlyAlertOnce(true)
                setShowWhen(false)
                // Within the group, entries are ordered by the task id.
                setSortKey(task.id)
                setGroup(PROGRESS_GROUP_KEY)
            }
        )?.build()
    }

    override fun onProgress(task: CachingTask) {
        val notification = createProgressNotification(task)
        // A null from the builder hook skips posting for this update.
        if (notification != null) {
            notificationManager.notify(task.progressNotificationId!!, notification)
        }
    }

    override fun onTaskStatusChange(task: CachingTask) {
        // LOADING tasks only get progress updates. Any other state replaces them with a status
        // notification.
        if (task.status != CachingTaskStatus.LOADING) {
            val result = NotificationCompat.Builder(context, notificationManager.channelId).apply {
                setSmallIcon(
                    when (task.status) {
                        CachingTaskStatus.ERROR -> R.drawable.ic_stat_error
                        else -> R.drawable.ic_stat_cloud_done
                    }
                )
                setContentTitle(
                    statusTitle(task)
                )
                setOngoing(false)
            }
            // If the hook returns null, the status notification is suppressed.
            notificationBuilder.createStatusNotificationBuilder(task, result)
                ?.let { builder ->
                    val notificationId = task.statusNotificationId!!
                    val notification: Notification = builder.build()
                    notificationManager.notify(notificationId, notification)
                }
        }
    }

    override val summaryNotificationId: Int
        get() = NOTIFICATION_ID_SUMMARY

    /**
     * The lock makes the read and the increment one step for this instance. apply() updates the
     * in-memory preferences at once, so the next call already reads the new value. For example,
     * 556 is returned and 557 is stored.
     */
    @Synchronized
    override fun generateNotificationId(): Int {
        val nextId = sharedPref.getInt(NEXT_NOTIFICATION_ID_KEY, NOTIFICATION_ID_INITIALIZER)
        sharedPref.edit().apply {
            putInt(NEXT_NOTIFICATION_ID_KEY, nextId + 1)
            apply()
        }
        return nextId
    }

    /**
     * The count both picks the plural form and fills it in, so 3 gives the plural title with 3.
     */
    override fun createSummaryNotification(count: Int): Notification {
        return notificationBuilder.createSummaryNotificationBuilder(
            count,
            NotificationCompat.Builder(context, notificationManager.channelId).apply {
                setSmallIcon(R.drawable.ic_stat_cloud_download)
                setContentTitle(
                    context.resources.getQuantityString(
                        R.plurals.theo_downloads_in_progress, count, count
                    )
                )
                setOngoing(true)
                setOnlyAlertOnce(true)
                setGroup(PROGRESS_GROUP_KEY)
                setGroupSummary(true)
                setShowWhen(false)
                // When this notification backs a foreground service, it is shown right away rather
                // than deferred.
                setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            }
        ).build()
    }

    /**
     * Maps the task state to a title string. LOADING and any unlisted state get the default title.
     */
    fun statusTitle(task: CachingTask): String {
        return when (task.status) {
            CachingTaskStatus.ERROR -> context.getString(R.string.theo_download_failed_status_title)
            CachingTaskStatus.DONE -> context.getString(R.string.theo_download_finished_status_title)
            CachingTaskStatus.IDLE -> context.getString(R.string.theo_download_paused_status_title)
            CachingTaskStatus.EVICTED -> context.getString(R.string.theo_download_stopped_status_title)
            else -> context.getString(R.string.theo_download_default_status_title)
        }
    }
}
