package uniffi.drop_ffi

import com.ixlaren.drop.core.model.LockPolicy
import com.ixlaren.drop.core.model.Session
import com.ixlaren.drop.ffi.FfiSessionBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The session_* functions on session JSON, as the service and the home screen call them. */
class SessionLockTest {
    @Test
    fun lockedSessionRefusesToTurnOffUntilTheLockEndsOnTick() {
        val on = sessionEnable("""{"enabled":false}""", 1_000L, 0uL)
        val locked = sessionLock(on, """{"until_time":{"unix_ms":5000}}""", 1_000uL)
        assertTrue(sessionIsLocked(locked, 2_000uL))
        try {
            sessionTrySetEnabled(locked, false, 2_000uL)
            fail("a locked session turned off")
        } catch (e: DropFfiException.Locked) {
            assertEquals(5_000uL, e.untilUnixMs)
        }
        assertFalse(sessionTick(locked, 4_999uL).lockExpired)
        val ticked = sessionTick(locked, 5_000uL)
        assertTrue(ticked.lockExpired)
        assertFalse(sessionIsLocked(ticked.sessionJson, 5_000uL))
        assertTrue(sessionTrySetEnabled(ticked.sessionJson, false, 5_001uL).contains("\"enabled\":false"))
    }

    @Test
    fun autoOffEndsTheSessionAndItsLock() {
        val on = sessionEnable("{}", 0L, 10_000uL)
        val locked = sessionLock(on, "\"until_auto_off\"", 1uL)
        try {
            sessionTrySetEnabled(locked, false, 5_000uL)
            fail("locked until auto-off")
        } catch (e: DropFfiException.Locked) {
            assertEquals(null, e.untilUnixMs)
        }
        val noted = sessionNoteLevel(locked, 2u)
        val ticked = sessionTick(noted, 10_000uL)
        assertTrue(ticked.autoOffFired)
        assertTrue(ticked.lockExpired)
        assertFalse(sessionIsLocked(ticked.sessionJson, 10_000uL))
        // A lock on a session that is off is refused.
        try {
            sessionLock(ticked.sessionJson, "\"until_auto_off\"", 10_001uL)
            fail("locked a session that is off")
        } catch (e: DropFfiException.Internal) {
        }
    }

    @Test
    fun theAppsSessionBridgeSeesTheLockOnTheModelSession() {
        val bridge = FfiSessionBridge()
        val session = Session(enabled = true, lock = LockPolicy.UntilExternal(fallbackUnixMs = 9_000), level = 1)
        assertTrue(bridge.isLocked(session, 8_999))
        try {
            bridge.stop(session, 8_999)
            fail("stopped while locked")
        } catch (e: DropFfiException.Locked) {
            assertEquals(9_000uL, e.untilUnixMs)
        }
        val stopped = bridge.stop(session.copy(externalKnownEnd = 5_000), 6_000)
        assertFalse(stopped.enabled)
        assertEquals(null, stopped.lock)
    }
}
