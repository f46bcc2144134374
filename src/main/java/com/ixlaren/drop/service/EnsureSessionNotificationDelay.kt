package com.ixlaren.drop.service

/** Sleep 3 seconds, then refresh the notification. */
internal class EnsureSessionNotificationDelay(private val service: DropService) {

    suspend operator fun invoke() {
        // delay takes milliseconds, so 3000 is three seconds; cancellation skips the refresh.
        kotlinx.coroutines.delay(3000)
        service.updateNotification()
    }
}
