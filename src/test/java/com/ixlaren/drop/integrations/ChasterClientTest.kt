package com.ixlaren.drop.integrations

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.MainActivity
import com.ixlaren.drop.core.model.LockPolicy
import com.ixlaren.drop.core.service.ServiceState
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.core.engine.EngineAction
import com.ixlaren.drop.freshGraph
import com.ixlaren.drop.stubs.ChasterStandIn
import com.ixlaren.drop.stubs.DropBackendStub
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Chaster through the app's graph: the link's token from the backend stand-in, locks on the Chaster stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChasterClientTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var backend: DropBackendStub
    private val chaster = ChasterStandIn("ch-tok", "kitten")

    @Before
    fun start() {
        backend = DropBackendStub()
        System.setProperty("drop.api.base", backend.baseUrl)
        freshGraph()
        val account = AppGraph.accountManager
        account.requestOtp("held@mail.example", null)
        runBlocking { withTimeout(30_000) { account.ui.first { it.otpSent && !it.busy } } }
        account.verifyOtp("held@mail.example", backend.codeSentTo("held@mail.example")!!)
        runBlocking { withTimeout(30_000) { AppGraph.onlineStore.state.first { it.signedIn } } }
    }

    @After
    fun stop() {
        AppGraph.accountManager.scope.cancel()
        // The settings store outlives the test too: no typed token for the next one.
        runBlocking { AppGraph.onlineStore.clearSession(); AppGraph.onlineStore.setClientId("") }
        runBlocking { AppGraph.settingsRepository.update { it.copy(chasterToken = "") } }
        chaster.close()
        backend.close()
        System.clearProperty("drop.api.base")
    }

    @Test
    fun addTimeGoesToTheLiveLockWithinTheHourlyCap() = runBlocking {
        backend.user("held@mail.example").chasterToken = "ch-tok"
        val end = System.currentTimeMillis() + 3_600_000L
        chaster.locks["lock-1"] = end
        AppGraph.settingsRepository.update {
            it.copy(chasterApiServer = chaster.url + "/", chasterMaxPerHourMs = 600_000L, chasterMinGapMs = 1L)
        }
        val client = AppGraph.outputIntegrations.filterIsInstance<ChasterClient>().single()
        // Linked in the browser: the refresh back from it finds the link, even after a not-linked answer.
        client.refresh()

        client.onAction(EngineAction.ChasterAddTime(300))
        assertEquals(end + 300_000L, chaster.locks["lock-1"])
        Thread.sleep(5)
        // 300 s of the 600 s an hour allows are left: a 500 s add gives 300 s.
        client.onAction(EngineAction.ChasterAddTime(500))
        assertEquals(end + 600_000L, chaster.locks["lock-1"])
        assertEquals(2, client.state.value.addCount)
        Thread.sleep(5)
        // The cap is reached: nothing more goes to Chaster.
        val sent = chaster.hits.count { it.path.endsWith("/update-time") }
        client.onAction(EngineAction.ChasterAddTime(60))
        assertEquals(sent, chaster.hits.count { it.path.endsWith("/update-time") })
        assertEquals(end + 600_000L, chaster.locks["lock-1"])
        assertEquals("hourly add-time cap reached (600s)", client.state.value.message)

        // Without a Chaster link (backend answers not linked) nothing is added.
        val other = ChasterClient(AppGraph.accountManager.scope, AppGraph.dropApi, AppGraph.onlineStore, AppGraph.settingsRepository)
        backend.user("held@mail.example").chasterToken = null
        assertEquals("Chaster is not connected", other.addTime(60).exceptionOrNull()?.message)
    }

    @Test
    fun locksAreListedAndAForfeitAddsItsHoursAndPaysTheLockOff() = runBlocking {
        backend.user("held@mail.example").chasterToken = "ch-tok"
        val end = System.currentTimeMillis() + 7_200_000L
        chaster.locks["lock-1"] = end
        AppGraph.settingsRepository.update { it.copy(chasterApiServer = chaster.url, chasterForfeitHours = 1.5f) }
        val client = AppGraph.chaster

        client.refresh()
        val listed = client.state.value
        assertTrue(listed.linked && listed.holding)
        // Chaster's dates carry whole milliseconds.
        assertEquals(end, listed.endsAtMs)
        assertEquals("kitten", listed.username)

        // 1.5 hours go to the lock; the session remembers it as paid off, so it no longer counts as held.
        assertNull(client.runForfeit())
        assertEquals(end + 5_400_000L, chaster.locks["lock-1"])
        assertEquals(listOf("lock-1"), AppGraph.sessionStore.current().externalForfeitedIds)
        assertFalse(client.state.value.holding)

        AppGraph.settingsRepository.update { it.copy(chasterForfeitAllowed = false) }
        assertEquals("Forfeit is switched off", client.runForfeit())
        assertEquals(end + 5_400_000L, chaster.locks["lock-1"])
    }

    @Test
    fun aKeyholdersChangeOnTheLockIsToldAndFollowedAtOnce() = runBlocking {
        // Not linked yet: the backend says so. The link is made in the browser, and the refresh back from it finds it.
        AppGraph.chaster.refresh()
        backend.user("held@mail.example").chasterToken = "ch-tok"
        val end = System.currentTimeMillis() + 3_600_000L
        chaster.locks["lock-1"] = end
        AppGraph.settingsRepository.update { it.copy(chasterApiServer = chaster.url) }
        val notices = java.util.concurrent.CopyOnWriteArrayList<String>()
        val watch = AppGraph.accountManager.scope.launch { DropService.messages.collect { notices += it } }
        AppGraph.chaster.refresh()
        // The lock is held: the event poll marks where its history stands.
        withTimeout(30_000) { while (chaster.hits.none { it.path == "/locks/lock-1/history" }) delay(20) }

        chaster.keyholderAddTime("lock-1", 120)
        // Told, and the lock's new end is read at once (the lock poll itself waits 30 s).
        withTimeout(25_000) { while ("Chaster: keyholder added 120s" !in notices || AppGraph.chaster.state.value.endsAtMs != end + 120_000L) delay(50) }
        watch.cancel()
    }

    @Test
    fun aTypedTokenConnectsAndSignInOpensTheBackendsAddress() = runBlocking {
        AppGraph.settingsRepository.update { it.copy(chasterApiServer = chaster.url) }
        val client = AppGraph.chaster
        // A developer token Chaster rejects asks for a new one; the right one links the account.
        client.connect("typo")
        assertEquals("The Chaster developer token was rejected", client.state.value.message)
        assertTrue(client.state.value.needsSignIn)
        client.connect(" ch-tok ")
        assertEquals("ch-tok", AppGraph.settingsRepository.current().chasterToken)
        assertTrue(client.state.value.linked)
        assertEquals("kitten", client.state.value.username)

        // Sign-in opens the start address the backend hands out in the browser.
        val app = ApplicationProvider.getApplicationContext<Application>()
        client.signIn(app)
        val started = withTimeout(30_000) {
            var intent: Intent? = null
            while (intent == null) { delay(20); intent = shadowOf(app).nextStartedActivity }
            intent
        }
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(backend.baseUrl + "/oauth/chaster", started.dataString)
    }

    @Test
    fun thePowerButtonUnderAChasterLockAsksThenForfeitsTheConfiguredHours() {
        backend.user("held@mail.example").chasterToken = "ch-tok"
        val end = System.currentTimeMillis() + 7_200_000L
        chaster.locks["lock-1"] = end
        // A running session that Chaster's lock holds; forfeit is allowed by default.
        val session = runBlocking {
            AppGraph.settingsRepository.update { it.copy(onboardingDone = true, chasterApiServer = chaster.url, chasterForfeitHours = 0.5f) }
            AppGraph.chaster.refresh()
            AppGraph.sessionStore.update { it.copy(enabled = true, lock = LockPolicy.UntilExternal(null)) }
        }
        DropService._state.value = ServiceState().copy(running = true, session = session)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        try {
            compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodesWithContentDescription("Power locked").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Power locked").performClick()
            compose.onNodeWithText("Forfeit").performClick()
            compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); chaster.locks["lock-1"] == end + 1_800_000L }
        } finally {
            scenario.close()
            DropService._state.value = ServiceState()
            runBlocking { AppGraph.settingsRepository.update { it.copy(chasterForfeitHours = 1f) } }
        }
    }
}
