/*
 * Wraps NotificationManagerCompat around a single channel and a single fixed tag. The channel is
 * built once at construction, and CacheNotificationsBuilder may customise it or return null. When
 * it returns null, no channel is registered and channelId falls back to the same id string.
 * Notifications are posted and cancelled under one shared tag, so ids only need to be unique
 * within that tag.
 */
package com.valsafen.android.internal.notifications

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import com.valsafen.android.R
import com.valsafen.android.api.cache.CacheNotificationsBuilder
import com.valsafen.android.internal.cache.notifications.TheoNotificationManager

class ChannelNotificationManager(
    context: Context,
    notificationBuilder: CacheNotificationsBuilder
) : TheoNotificationManager {

    private val notificationManagerCompat = NotificationManagerCompat.from(context)

    /**
     * On platforms without channels, the compat library's createNotificationChannel does nothing.
     */
    private val notificationChannel: NotificationChannelCompat? =
        notificationBuilder.createNotificationChannel(
            NotificationChannelCompat.Builder(
                "valsafen_mediadownloader", NotificationManagerCompat.IMPORTANCE_DEFAULT
            ).apply {
                setName(context.getString(R.string.theo_cache_notifications_channel_name))
                setDescription(
                    context.getString(
                        R.string.theo_cache_notifications_channel_description
                    )
                )
            }
        )?.build()?.also { notificationChannel ->
            notificationManagerCompat.createNotificationChannel(notificationChannel)
        }

    override fun notify(notificationId: Int, notification: Notification) {
        // The tag and the id together identify the notification, so cancel must pass the same tag.
        notificationManagerCompat.notify(
            "com.valsafen.android",
            notificationId,
            notification
        )
    }

    override val channelId: String
        get() = notificationChannel?.id ?: "valsafen_mediadownloader"

    override fun cancel(notificationId: Int) {
        notificationManagerCompat.cancel("com.valsafen.android", notificationId)
    }
}
