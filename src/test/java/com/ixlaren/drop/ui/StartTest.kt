package com.ixlaren.drop.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.freshGraph
import com.ixlaren.drop.MainActivity
import com.ixlaren.drop.core.model.DropJson
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.service.ServiceState
import com.ixlaren.drop.service.DropService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app from MainActivity: home, power from the top bar, levels, the lock and firing by hand. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var scenario: ActivityScenario<MainActivity>? = null
    private var built: org.robolectric.android.controller.ActivityController<MainActivity>? = null

    /** Ends the activity, so its view models stop collecting the app's stores after the test. */
    @org.junit.After
    fun close() {
        scenario?.close()
        built?.pause()?.stop()?.destroy()
    }

    private fun launch(askCapture: Boolean = false, intent: Intent? = null): ActivityScenario<MainActivity>? {
        freshGraph()
        DropService._state.value = ServiceState()
        runBlocking {
            AppGraph.settingsRepository.update { s -> s.copy(onboardingDone = true).let { if (askCapture) it.copy(hintsDismissed = "") else it.markHintSeen("capture-choice") } }
            AppGraph.profileRepository.save(DropJson.decodeFromString(Profile.serializer(), """{"levels":[
                {"id":"l0","name":"Soft","rules":[{"id":"m","name":"Blush now","when":{"kind":"manual"},"do":[{"do":"apply_effect","effect":"blush","scope":"whole_screen"}]}]},
                {"id":"l1","name":"Deep","rules":[]}]}"""))
        }
        if (intent != null) {
            built = org.robolectric.Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()
            return null
        }
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    @Test
    fun marketplaceLinkOpensTheMarketTab() {
        launch(intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("subcontrol://marketplace")))
        // (MainActivity consumes the link's intent, so ActivityScenario can't follow it: built directly.)
        compose.onAllNodesWithText("Market").assertCountEquals(2)
    }

    /** Idles the main looper until [done] (work hops to the IO pool and back). */
    private fun settle(done: () -> Boolean) {
        repeat(250) { if (!done()) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) } }
    }

    private fun nextService(): Intent? = shadowOf(app).nextStartedService

    private fun running() {
        DropService._state.value = DropService.state.value.copy(running = true, session = DropService.state.value.session.copy(enabled = true))
        compose.waitForIdle()
    }

    @Test
    fun homeShowsProfileLevelAndPower() {
        launch()
        compose.onNodeWithText("Power on").assertIsDisplayed()
        compose.onAllNodesWithText("Soft").onFirst().assertIsDisplayed()
        compose.onNodeWithText("Blush now").assertIsDisplayed()
        compose.onNodeWithContentDescription("Power off").assertIsDisplayed()
    }

    @Test
    fun powerOnAsksForCaptureThenStartsTheServiceAndOffStopsIt() {
        val scenario = launch()
        while (nextService() != null) Unit
        compose.onNodeWithContentDescription("Power off").performClick()
        compose.waitForIdle()
        // The system capture prompt; granting it starts the session service with the grant.
        scenario!!.onActivity { activity ->
            val asked = shadowOf(activity).nextStartedActivityForResult
            assertEquals("com.android.systemui", asked.intent.component?.packageName ?: "com.android.systemui")
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent("granted"))
        }
        compose.waitForIdle()
        val start = nextService()!!
        assertEquals(DropService::class.java.name, start.component?.className)
        assertEquals(Activity.RESULT_OK, start.getIntExtra("result_code", 0))

        running()
        compose.onNodeWithContentDescription("Power on").performClick()
        compose.waitForIdle()
        assertEquals(DropService.ACTION_STOP, nextService()?.action)
    }

    @Test
    fun cancellingTheCaptureChoiceStartsWithoutCapture() {
        launch(askCapture = true)
        while (nextService() != null) Unit
        compose.onNodeWithText("Power on").performClick()
        compose.onNodeWithText("Screen capture").assertIsDisplayed()
        Espresso.pressBack()
        compose.waitForIdle()
        val start = nextService()!!
        assertEquals(DropService::class.java.name, start.component?.className)
        assertNull(start.getParcelableExtra<Intent>("data"))
    }

    @Test
    fun pickALevelLockTheSessionAndFireByHand() {
        launch()
        running()
        while (nextService() != null) Unit
        compose.onAllNodesWithText("Soft").onFirst().performClick()
        compose.onNodeWithText("Deep").performClick()
        compose.waitForIdle()
        assertEquals(1, nextService()!!.getIntExtra("level_delta", 0))

        compose.onNodeWithText("Blush now").performClick()
        compose.waitForIdle()
        val fire = nextService()!!
        assertEquals(DropService.ACTION_FIRE_RULE, fire.action)
        assertEquals("m", fire.getStringExtra("rule_id"))

        runBlocking { AppGraph.sessionStore.update { it.copy(enabled = true) } }
        compose.onNodeWithText("Lock session").performClick()
        compose.onNodeWithText("Lock").performClick()
        // The lock is written on the IO pool and published back on the main looper.
        settle { DropService.state.value.session.lock != null }
        compose.onNodeWithText("Locked").assertIsDisplayed()
        assertNotNull(DropService.state.value.session.lock)
    }

    @Test
    fun tabsAccountMenuAndInboxOpen() {
        launch()
        for ((tab, title) in listOf("Rules" to "Rules", "Market" to "Market", "Control" to "Control", "Settings" to "Settings")) {
            compose.onAllNodesWithText(tab).onFirst().performClick()
            compose.onAllNodesWithText(title).assertCountEquals(2)
        }
        compose.onAllNodesWithText("Home").onFirst().performClick()
        compose.onNodeWithText("Power on").assertIsDisplayed()

        // The account button: its menu leads to settings and (signed out) sign-in.
        compose.onNodeWithText("?").performClick()
        compose.onNodeWithText("Sign in").assertIsDisplayed()
        compose.onAllNodesWithText("Settings").onLast().performClick()
        compose.onAllNodesWithText("Settings").assertCountEquals(2)

        // The inbox opens as a sheet (the bell, a push tap or the menu open it).
        AppGraph.notifications.open()
        settle { compose.onAllNodesWithText("Notifications").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Notifications").assertIsDisplayed()
    }
}
