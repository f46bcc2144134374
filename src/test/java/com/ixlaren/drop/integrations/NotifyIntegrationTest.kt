package com.ixlaren.drop.integrations

import com.ixlaren.drop.core.engine.EngineAction
import com.ixlaren.drop.online.NotificationsRepository
import com.ixlaren.drop.online.OnlineTestSupport
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotifyIntegrationTest : OnlineTestSupport() {

    @Test
    fun sendNotificationPostsTheStepsMessageToEachDestination() = runBlocking {
        signIn("fi@mail.example")
        val notify = NotifyIntegration(scope, NotificationsRepository(scope, api, store) {})
        notify.onAction(EngineAction.SendNotification("Level 3 reached", listOf("self"), push = false))
        val inbox = stub.user("fi@mail.example").notifications
        withTimeout(30_000) { while (inbox.isEmpty()) delay(20) }
        assertEquals(1, inbox.size)
        assert(inbox.single().toString().contains("Level 3 reached"))

        // Other actions are not the notifier's.
        notify.onAction(EngineAction.ChasterAddTime(60))
        delay(200)
        assertEquals(1, inbox.size)
    }
}
