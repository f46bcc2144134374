package com.ixlaren.drop.online

import com.ixlaren.drop.online.control.ControlSettingsPatch
import com.ixlaren.drop.online.control.PauseSpan
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.freshGraph
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.robolectric.Shadows.shadowOf
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControlKeysNotificationsTest : OnlineTestSupport() {

    @Test
    fun controlLevelsLinkPauseAndViewers() = runBlocking {
        signIn("cy@mail.example")
        val control = account.controlRepository
        assertNull(control.loadSettings())
        assertEquals("nothing", control.settings.value!!.friendsLevel)

        assertNull(control.saveSettings(ControlSettingsPatch(friendsLevel = "triggers", linkLevel = "full", friendsToys = true)))
        assertEquals("triggers", control.settings.value!!.friendsLevel)
        assertEquals("full", account.controlMirror.mirror.value!!.linkLevel)
        assertNull(control.loadSettings())
        assertEquals("full", control.settings.value!!.linkLevel)
        assertTrue(control.settings.value!!.friendsToys)

        control.regenerateLink()
        val first = control.settings.value!!.linkUrl!!
        control.regenerateLink()
        assertNotEquals(first, control.settings.value!!.linkUrl)

        val now = System.currentTimeMillis()
        assertNull(control.pause(PauseSpan.Hour, now))
        assertEquals(now / 1000 + 3600, control.settings.value!!.pausedUntil)
        assertEquals(now / 1000 + 3600, store.current().controlPausedUntil)
        assertNull(control.unpause())
        assertNull(control.settings.value!!.pausedUntil)
        assertEquals(listOf("pause", "pause"), control.log.entries.value.map { it.kind })

        stub.attachViewer("cy@mail.example", "link:g1", "Guest", "link")
        stub.attachViewer("cy@mail.example", "pc:v2", "Clicker", "puppyclicker")
        assertNull(control.loadViewers())
        val (guest, clicker) = control.viewers.value.viewers
        assertNull(control.endViewer(guest, alsoBlock = false))
        assertNull(control.endViewer(clicker, alsoBlock = true))
        control.loadViewers()
        assertTrue(control.viewers.value.viewers.isEmpty())
        assertEquals(listOf("pc:v2"), control.blocks.value.map { it.subject })
        assertEquals(listOf("kick", "block"), control.log.entries.value.drop(2).map { it.kind })
        assertNull(control.unblock("pc:v2"))
        assertTrue(control.blocks.value.isEmpty())
    }

    @Test
    fun apiKeysNeedMembership() {
        signIn("di@mail.example")
        val keys = ApiKeysRepository(store, api, scope)
        keys.create("laptop")
        assertEquals("API keys need a membership", await(keys.state) { it.error != null }.error)

        stub.user("di@mail.example").premium = true
        keys.create("laptop")
        val created = await(keys.state) { it.created != null }.created!!
        assertEquals("laptop", created.label)
        assertTrue(created.key.startsWith("drop_"))
        val key = await(keys.state) { it.active.isNotEmpty() }.active.single()

        keys.revoke(key.id)
        assertTrue(await(keys.state) { it.keys.singleOrNull()?.revoked == true }.active.isEmpty())
    }

    @Test
    fun notificationOpenedIsRead() = runBlocking {
        signIn("ed@mail.example")
        val badge = MutableStateFlow(-1)
        val inbox = NotificationsRepository(scope, api, store) { badge.value = it }
        stub.notify("ed@mail.example", "New follower", "someone follows your share")
        inbox.refreshUnread()
        assertEquals(1, inbox.unread.value)
        assertEquals(1, badge.value)

        inbox.open()
        val item = await(inbox.items) { it != null }!!.single()
        assertEquals("New follower", item.title)
        assertTrue(item.id > inbox.lastSeenId.value)
        await(badge) { it == 0 }
        assertEquals(0, inbox.unread.value)
        assertEquals(item.id, stub.user("ed@mail.example").lastSeenId)
    }

    @Test
    fun aViewerJoiningShowsItsNotice() = runBlocking {
        freshGraph()
        signIn("cy@mail.example")
        stub.attachViewer("cy@mail.example", "link:g1", "Guest", "link")
        // The app's control repository reads the viewers (as the control page's refresh does).
        assertNull(AppGraph.accountManager.controlRepository.loadViewers())
        val nm = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(NotificationManager::class.java))
        withTimeout(30_000) { while (nm.allNotifications.none { it.extras.getString(Notification.EXTRA_TITLE) == "Guest is watching" }) delay(20) }
        AppGraph.accountManager.scope.cancel()
    }
}
