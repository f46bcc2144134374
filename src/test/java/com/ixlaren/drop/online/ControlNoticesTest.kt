package com.ixlaren.drop.online

import com.ixlaren.drop.online.control.ControlLogEntry
import com.ixlaren.drop.online.control.ControlRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Action notices: a link session announces once, a PuppyClicker viewer once an hour; the rest only log. */
@RunWith(RobolectricTestRunner::class)
class ControlNoticesTest : OnlineTestSupport() {

    @Test
    fun noticesDedupeByLinkSessionAndPuppyClickerHour() {
        val control: ControlRepository = account.controlRepository
        val t = System.currentTimeMillis()
        control.record(ControlLogEntry(t + 1_000, "effect", "friend", "Bo", "Spiral"), "cs-1")
        assertNull(control.notice.value)

        control.record(ControlLogEntry(t + 2_000, "effect", "link", "Guest", "Spiral"), "cs-2")
        assertEquals("Guest fired Spiral from your link", control.notice.value!!.text)
        control.record(ControlLogEntry(t + 3_000, "message", "link", "Guest"), "cs-2")
        assertEquals(t + 2_000, control.notice.value!!.atMs)
        control.record(ControlLogEntry(t + 4_000, "image", "link", ""), "cs-3")
        assertEquals("Someone sent an image from your link", control.notice.value!!.text)

        val hour = 60 * 60_000L
        control.record(ControlLogEntry(t + 10_000, "fire", "puppyclicker", "Pup", viewerId = "pc:1"))
        assertEquals("Pup fired an effect from PuppyClicker", control.notice.value!!.text)
        control.record(ControlLogEntry(t + 10_000 + hour - 1, "fire", "puppyclicker", "Pup", "Flash", "pc:1"))
        assertEquals(t + 10_000, control.notice.value!!.atMs)
        control.record(ControlLogEntry(t + 10_000 + hour, "fire", "puppyclicker", "Pup", "Flash", "pc:1"))
        assertEquals("Pup fired Flash from PuppyClicker", control.notice.value!!.text)

        assertEquals(7, control.log.entries.value.size)
    }
}
