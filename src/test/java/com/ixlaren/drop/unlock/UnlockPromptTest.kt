package com.ixlaren.drop.unlock

import android.app.Application
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.ForegroundTracker
import com.ixlaren.drop.MainActivity
import com.ixlaren.drop.freshGraph
import com.ixlaren.drop.stubs.DropBackendStub
import com.ixlaren.drop.ui.theme.DropTheme
import com.ixlaren.drop.unlock.MobileUnlock.AccountRequest
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

/** The unlock gate against the backend stand-in: the prompt, "I already bought it", the window. */
// Its own sandbox (native graphics), so MobileUnlock and the online store start fresh.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class UnlockPromptTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addOrUpdateActivity(
                ActivityInfo().apply {
                    name = ComponentActivity::class.java.name
                    packageName = app.packageName
                    exported = true
                },
            )
        }
    }).around(compose)

    private lateinit var stub: DropBackendStub

    @Before
    fun start() {
        stub = DropBackendStub()
        System.setProperty("drop.api.base", stub.baseUrl)
        freshGraph()
        runBlocking { AppGraph.onlineStore.clearSession(); AppGraph.onlineStore.setClientId("") }
    }

    @After
    fun stop() {
        MobileUnlock.dismiss()
        MobileUnlock._accountRequest.value = null
        // The online store outlives the test: stop the graph's loops and leave it signed out with no
        // client for the next one.
        AppGraph.accountManager.scope.cancel()
        runBlocking { AppGraph.onlineStore.clearSession(); AppGraph.onlineStore.setClientId("") }
        stub.close()
        System.clearProperty("drop.api.base")
    }

    private fun signIn(email: String) {
        val account = AppGraph.accountManager
        account.requestOtp(email, null)
        runBlocking { withTimeout(30_000) { account.ui.first { it.otpSent && !it.busy } } }
        account.verifyOtp(email, stub.codeSentTo(email)!!)
        runBlocking { withTimeout(30_000) { AppGraph.onlineStore.state.first { it.signedIn && it.email == email } } }
    }

    /** Forgets the entitlements read last, so a wait for them sees the next read from the backend. */
    private fun forgetEntitlements() { AppGraph.accountManager.entitlements._state.value = null }
    private fun entitlementsRead() = AppGraph.accountManager.entitlements.state.value != null

    @Test
    fun promptOffersItsOptionsAndAlreadyBoughtStaysLockedUntilPaid() {
        val opened = mutableListOf<AccountRequest>()
        val messages = mutableListOf<String>()
        MobileUnlock.show(app)
        compose.setContent {
            DropTheme {
                val state by AppGraph.onlineStore.state.collectAsState(null)
                UnlockPromptHost(state, { opened += it }, {}, { messages += it }, Modifier)
            }
        }
        // Signed out: sign in comes first, and Google's stand-in hands over to the account screen.
        for (option in listOf("Sign in", "Yes, buy it", "I already bought it", "No, open my account", "Maybe later")) {
            compose.onNodeWithText(option).assertIsDisplayed()
        }
        compose.onNodeWithText("Sign in").performClick()
        waitFor { opened.isNotEmpty() }
        assertEquals(AccountRequest.SignIn, opened.last())

        // Signed in (the account's entitlements are read); the stand-in answers unpaid.
        signIn("buyer@mail.example")
        waitFor { entitlementsRead() }
        compose.onNodeWithText("Sign in").assertDoesNotExist()

        forgetEntitlements()
        compose.onNodeWithText("I already bought it").performClick()
        waitFor { entitlementsRead() }
        compose.waitForIdle()
        assertFalse(AppGraph.accountManager.entitlements.state.value!!.premium)
        assertTrue(MobileUnlock.prompt.value)
        compose.onNodeWithText("I already bought it").assertIsDisplayed()
        assertEquals(emptyList<String>(), messages)

        // Only the test's own call makes the account paid.
        stub.user("buyer@mail.example").premium = true
        compose.onNodeWithText("I already bought it").performClick()
        waitFor { !MobileUnlock.prompt.value }
        compose.onNodeWithText("I already bought it").assertDoesNotExist()
        waitFor { messages.isNotEmpty() }
        assertEquals(listOf("Sub Control Mobile unlocked"), messages)

        // "No" opens the account screen; "Maybe later" only hides the prompt.
        MobileUnlock.show(app)
        runBlocking { AppGraph.onlineStore.setPremium(false) }
        compose.onNodeWithText("No, open my account").performClick()
        waitFor { opened.last() == AccountRequest.GENERAL }
        compose.onNodeWithText("Maybe later").performClick()
        waitFor { !MobileUnlock.prompt.value }
    }

    @Test
    fun unlockWindowOverOtherAppsComesDownInTheAppWhichRechecksTheLicence() {
        signIn("late@mail.example")
        ShadowSettings.setCanDrawOverlays(true)
        ForegroundTracker._appResumed.value = false
        MobileUnlock.show(app)
        val window = UnlockWindow.view
        assertNotNull(window)
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        assertTrue(wm.views.contains(window))

        // Starting the app takes the window down and checks the licence again: still unpaid.
        forgetEntitlements()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        assertNull(UnlockWindow.view)
        assertFalse(wm.views.contains(window))
        waitFor { entitlementsRead() }
        assertTrue(MobileUnlock.prompt.value)

        // Paid by the test; the next resume unlocks.
        stub.user("late@mail.example").premium = true
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor { !MobileUnlock.prompt.value }
        scenario.close()
    }

    @Test
    fun theWindowsSignInAndOpenMyAccountOpenTheAccountPageInTheApp() {
        runBlocking { AppGraph.settingsRepository.update { it.copy(onboardingDone = true) } }
        // The floating window's content, as UnlockWindow shows it over other apps.
        compose.setContent { DropTheme { UnlockOverlay(app) } }
        compose.onNodeWithText("Sign in").performClick()
        val signIn = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, signIn.component?.className)
        ActivityScenario.launch<MainActivity>(signIn).use {
            waitFor { compose.onAllNodesWithText("Send code").fetchSemanticsNodes().isNotEmpty() }
        }

        signIn("own@mail.example")
        compose.onNodeWithText("No, open my account").performClick()
        ActivityScenario.launch<MainActivity>(shadowOf(app).nextStartedActivity).use {
            waitFor { compose.onAllNodesWithText("Signed in").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    private fun waitFor(what: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            ShadowLooper.idleMainLooper()
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }
}
