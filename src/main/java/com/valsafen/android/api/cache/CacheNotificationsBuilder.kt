package com.valsafen.android.api.cache

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat

/**
 * Provide customization options for the notifications built for caching tasks.
 */
interface CacheNotificationsBuilder {

  /**
   * Create the notification channel used by the download notifications.
   *
   * @param channel the default channel builder.
   * @return the builder with its attributes changed.
   */
  fun createNotificationChannel(
    channel: NotificationChannelCompat.Builder
  ): NotificationChannelCompat.Builder? = channel

  /**
   * Create the notification builder used to report ongoing download progress.
   * @param task the task for which to create the notification.
   * @param builder the default notification builder.
   * @return the notification to use for the task.
   */
  fun createProgressNotificationBuilder(
    task: CachingTask,
    builder: NotificationCompat.Builder,
  ): NotificationCompat.Builder? = builder

  /**
   * Create the notification builder used to report the status of a task.
   * @param task the task for which to create the notification.
   * @param builder the default notification builder.
   * @return the notification to use for the task.
   */
  fun createStatusNotificationBuilder(
    task: CachingTask,
    builder: NotificationCompat.Builder,
  ): NotificationCompat.Builder? = builder

  /**
   * Create the [NotificationCompat.Builder] for the summary notification.
   *
   * @param size the number of tasks worked on.
   * @param builder the default notification builder.
   * @return the notification to use for the summary.
   */
  fun createSummaryNotificationBuilder(
    size: Int,
    builder: NotificationCompat.Builder,
  ): NotificationCompat.Builder? = builder  


}
