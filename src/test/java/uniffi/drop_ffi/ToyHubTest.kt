package uniffi.drop_ffi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The hub with the Sim connector, which stands in for devices. */
class ToyHubTest {
    private fun vibrate(hub: ToyHub) = hub.status().kinds.single { it.kind == FfiToyKind.VIBRATE }

    @Test
    fun simToyShowsAppliedOutputUntilItEndsAndStopAllClears() {
        val hub = ToyHub(FfiToyConfig(FfiToyConnector.Sim(12345u), emptyList(), emptyList()))
        val status = hub.status()
        assertTrue(status.connectorUp)
        assertEquals(FfiToyVia.INTIFACE, status.devices.single().via)

        hub.apply(1uL, FfiButtplugOutput.VIBRATE, FfiButtplugValue.Set(60f), null, false)
        assertEquals(60, vibrate(hub).level.toInt())
        hub.end(1uL, FfiButtplugOutput.VIBRATE, FfiButtplugEndAction.Stop, null)
        assertEquals(0, vibrate(hub).level.toInt())

        hub.apply(2uL, FfiButtplugOutput.VIBRATE, FfiButtplugValue.Set(30f), null, false)
        hub.apply(2uL, FfiButtplugOutput.VIBRATE, FfiButtplugValue.Adjust(20f), null, false)
        hub.setLive(FfiToyKind.VIBRATE, 40u, FfiMover("f1", "Friend", FfiMoverSource.FRIEND))
        assertEquals(50, vibrate(hub).level.toInt())
        assertEquals(40, vibrate(hub).live.toInt())
        assertEquals("f1", vibrate(hub).last?.id)
        hub.stopAll()
        assertEquals(0, vibrate(hub).level.toInt())
        assertTrue(vibrate(hub).movers.isEmpty())

        assertTrue(hub.alive())
        hub.shutdown()
        assertFalse(hub.alive())
        hub.close()
    }

    @Test
    fun holdKeepsTheOutputAndOtherConnectorsFindNoDevices() {
        val hub = ToyHub(FfiToyConfig(FfiToyConnector.Sim(1u), emptyList(), listOf(FfiToyExclude("sim:1", FfiToyKind.SQUEEZE))))
        hub.apply(3uL, FfiButtplugOutput.ROTATE, FfiButtplugValue.Set(25f), null, false)
        hub.end(3uL, FfiButtplugOutput.ROTATE, FfiButtplugEndAction.Hold, null)
        assertEquals(25, hub.status().kinds.single { it.kind == FfiToyKind.ROTATE }.level.toInt())
        assertTrue(hub.status().kinds.none { it.kind == FfiToyKind.SQUEEZE })

        val builtin = ToyHub(FfiToyConfig(FfiToyConnector.Builtin, emptyList(), emptyList()))
        assertTrue(builtin.status().devices.isEmpty())
        assertFalse(builtin.status().connectorUp)
    }
}
