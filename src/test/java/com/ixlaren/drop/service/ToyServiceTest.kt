package com.ixlaren.drop.service

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.ForegroundTracker
import com.ixlaren.drop.freshGraph
import com.ixlaren.drop.toys.ToyKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The toys service: started for connected toys while the app is in front; its notification's actions. */
@RunWith(RobolectricTestRunner::class)
class ToyServiceTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            AppGraph.toys.nudge()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun connectedToysStartTheServiceWhoseStopAndDisconnectWork() {
        freshGraph()
        val toys = AppGraph.toys
        runBlocking { AppGraph.settingsRepository.update { it.copy(intifaceEnabled = true, intifaceUrl = "sim:12345") } }
        until { toys.scan() }
        toys.arm()
        until { toys.state.value.connected.isNotEmpty() && toys.serviceWanted.value }

        // The keeper starts the service while the app is in front.
        val keeper = CoroutineScope(Dispatchers.Default)
        keeper.launch { keepServiceRunning(app) }
        ForegroundTracker._appVisible.value = true
        var started: Intent? = null
        until { started = shadowOf(app).nextStartedService; started?.component?.className == ToyService::class.java.name }
        keeper.cancel()

        val service = Robolectric.buildService(ToyService::class.java, started).create()
        assertTrue(toys.serviceRunning.value)
        assertTrue(shadowOf(service.get()).isLastForegroundNotificationAttached)

        toys.onActionBlocking(com.ixlaren.drop.core.engine.EngineAction.Buttplug(1, com.ixlaren.drop.core.model.ButtplugOutput.Vibrate, com.ixlaren.drop.core.model.ButtplugValue.Set(50f), null, false))
        until { toys.state.value.kinds.any { it.kind == ToyKind.Vibrate && it.level == 50 } }
        service.withIntent(Intent(app, ToyService::class.java).setAction("com.ixlaren.drop.toys.STOP")).startCommand(0, 2)
        until { toys.state.value.kinds.all { it.level == 0 } }
        assertEquals("You", toys.stop?.by)

        // Disconnect lets the toys go; no longer wanted, the service stops itself.
        service.withIntent(Intent(app, ToyService::class.java).setAction("com.ixlaren.drop.toys.DISCONNECT")).startCommand(0, 3)
        until { toys.state.value.connected.isEmpty() }
        until { shadowOf(service.get()).isStoppedBySelf }
    }
}

private fun com.ixlaren.drop.toys.ToyController.onActionBlocking(action: com.ixlaren.drop.core.engine.EngineAction) = runBlocking { onAction(action) }
