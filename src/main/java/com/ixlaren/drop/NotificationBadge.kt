package com.ixlaren.drop

import android.app.NotificationManager
import android.content.Context

/** The inbox badge: once nothing is unread, the posted inbox notifications are taken down. */
object NotificationBadge {
    fun update(context: Context, count: Int) {
        if (count > 0) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        runCatching {
            nm.activeNotifications.filter { it.notification.channelId == "notifications" }
                .forEach { nm.cancel(it.tag, it.id) }
        }
    }
}
