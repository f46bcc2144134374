package com.ixlaren.drop.toys

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.engine.EngineAction
import com.ixlaren.drop.freshGraph
import com.ixlaren.drop.stubs.DropBackendStub
import com.ixlaren.drop.core.model.ButtplugEndAction
import com.ixlaren.drop.core.model.ButtplugOutput
import com.ixlaren.drop.core.model.ButtplugValue
import com.ixlaren.drop.data.SettingsRepositoryImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** ToyController over the engine's ToyHub; the intiface address "sim:<port>" selects the Sim connector. */
@RunWith(RobolectricTestRunner::class)
class ToyControllerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After fun tearDown() = scope.cancel()

    private fun controller(intifaceUrl: String?): ToyController = runBlocking {
        val repo = SettingsRepositoryImpl(PreferenceDataStoreFactory.create(scope = scope) { File(tmp.root, "s.preferences_pb") })
        repo.update { it.copy(intifaceEnabled = intifaceUrl != null, intifaceUrl = intifaceUrl ?: "") }
        ToyController(repo, null)
    }

    private suspend fun ToyController.await(what: (ToySnapshot) -> Boolean): ToySnapshot = withTimeout(10_000) {
        while (!what(state.value)) { nudge(); delay(20) }
        state.value
    }

    private fun ToySnapshot.level(kind: ToyKind) = kinds.single { it.kind == kind }.level

    @Test
    fun simToyIsFoundDrivenByButtplugActionsAndStopped() = runBlocking {
        val toys = controller("sim:12345")
        // The controller reads its settings asynchronously: scan once they name the Sim connector.
        assertTrue(withTimeout(10_000) { while (!toys.scan()) delay(20); true })
        val found = toys.await { it.connected.isNotEmpty() }
        assertEquals(ToyVia.Intiface, found.devices.single().via)
        assertEquals(ToyKind.entries.toSet(), found.devices.single().kinds.toSet())

        toys.onAction(EngineAction.Buttplug(7, ButtplugOutput.Vibrate, ButtplugValue.Set(60f), null, false))
        toys.await { it.level(ToyKind.Vibrate) == 60 }
        toys.onAction(EngineAction.ButtplugEnd(7, ButtplugOutput.Vibrate, ButtplugEndAction.Stop, null))
        toys.await { it.level(ToyKind.Vibrate) == 0 }

        // Hold keeps the level until Stop clears everything, in the name of who stopped it.
        toys.onAction(EngineAction.Buttplug(8, ButtplugOutput.Rotate, ButtplugValue.Set(30f), null, false))
        toys.onAction(EngineAction.ButtplugEnd(8, ButtplugOutput.Rotate, ButtplugEndAction.Hold, null))
        toys.await { it.level(ToyKind.Rotate) == 30 }
        toys.stopToys("You")
        toys.await { it.level(ToyKind.Rotate) == 0 }
        assertEquals("You", toys.stop?.by)
    }

    @Test
    fun builtInScanningNeedsAPremiumAccount() = runBlocking {
        // The app's own controller, with the online reach bootstrapAppGraph gives it, on the backend stand-in.
        val backend = DropBackendStub()
        System.setProperty("drop.api.base", backend.baseUrl)
        try {
            freshGraph()
            val account = AppGraph.accountManager
            account.requestOtp("toys@mail.example", null)
            withTimeout(30_000) { account.ui.first { it.otpSent && !it.busy } }
            account.verifyOtp("toys@mail.example", backend.codeSentTo("toys@mail.example")!!)
            val toys = AppGraph.toys
            withTimeout(30_000) { while (!toys.reach!!.account.signedIn) delay(20) }
            // Signed in but unpaid: the built-in connector's scan is refused and no engine starts.
            assertFalse(toys.scan())
            delay(200)
            assertEquals(ToySnapshot(), toys.state.value)

            // Paid by the test's own call: the account's facts come in with the next /me.
            backend.user("toys@mail.example").premium = true
            assertTrue(account.hydrate())
            withTimeout(30_000) { while (!toys.reach!!.account.premium) delay(20) }
            assertTrue(toys.scan())
        } finally {
            AppGraph.accountManager.scope.cancel()
            AppGraph.onlineStore.clearSession()
            AppGraph.onlineStore.setClientId("")
            backend.close()
            System.clearProperty("drop.api.base")
        }
    }
}
