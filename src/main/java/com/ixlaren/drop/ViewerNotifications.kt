package com.ixlaren.drop

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.ixlaren.drop.online.control.ControlViewers

/** A notice for each viewer who joins this device's control feed. */
object ViewerNotifications {
    /**
     * Notifies the viewers of [now] whose ids are not in [shown] and adds them; an id no longer
     * watching leaves [shown], so a viewer who comes back is told again.
     */
    fun show(context: Context, shown: MutableSet<String>, now: ControlViewers) {
        shown.retainAll(now.viewers.map { it.viewerId }.toSet())
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        for (viewer in now.viewers) {
            if (!shown.add(viewer.viewerId)) continue
            nm.notify(
                "viewer", viewer.viewerId.hashCode(),
                Notification.Builder(context, "notifications")
                    .setSmallIcon(android.R.drawable.ic_menu_view)
                    .setContentTitle("${viewer.name} is watching")
                    .setContentText("joined your control feed")
                    .setAutoCancel(true)
                    .build(),
            )
        }
    }
}
