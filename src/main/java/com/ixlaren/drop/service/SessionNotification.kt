package com.ixlaren.drop.service

import android.app.Notification
import android.app.NotificationManager
import com.IxlaRen.SubControl.R

/** The running session's notification: the current level and who is watching. */
class SessionNotification(private val service: DropService) {
    fun build(): Notification {
        val text = listOfNotNull(service.currentLevelName, ControlNotice.whoHasControl(service.controlViewers)).joinToString(" · ")
        return Notification.Builder(service, "session")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(service.getString(R.string.notification_channel_session))
            .setContentText(text)
            .setOngoing(true)
            .build()
    }

    fun post(id: Int) {
        service.getSystemService(NotificationManager::class.java)?.notify(id, build())
    }
}
