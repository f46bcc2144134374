package com.ixlaren.drop.ui.notifications

import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.ui.OnlineScreenSupport
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsSheetTest : OnlineScreenSupport() {
    @Test
    fun aBackendNotificationShowsInTheSheetAndOpeningMarksItRead() {
        signIn("ed@mail.example")
        stub.notify("ed@mail.example", "New follower", "someone follows your share")
        val inbox = AppGraph.notifications
        runBlocking { inbox.refreshUnread() }
        assertEquals(1, inbox.unread.value)
        compose.setContent { NotificationsSheetHost() }
        // The account menu's Notifications entry (and the bell) open the inbox this way.
        inbox.open()
        waitFor("New follower")
        waitFor("someone follows your share")
        until { inbox.unread.value == 0 }
        val id = inbox.items.value!!.single().id
        assertEquals(id, synchronized(stub) { stub.user("ed@mail.example").lastSeenId })
    }
}
