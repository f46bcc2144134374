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
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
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
        // The unlock prompt is process-wide: another test's trial end may have left it up.
        com.ixlaren.drop.unlock.MobileUnlock.dismiss()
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
        // Settings and the profile load on the IO pool, which compose's idling doesn't see: wait for home.
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it; settle { compose.onAllNodesWithText("Blush now").fetchSemanticsNodes().isNotEmpty() } }
    }

    @Test
    fun marketplaceLinkOpensTheMarketTab() {
        launch(intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("subcontrol://marketplace")))
        // (MainActivity consumes the link's intent, so ActivityScenario can't follow it: built directly.)
        settle { compose.onAllNodesWithText("Market").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithText("Market").assertCountEquals(2)
    }

    @Test
    fun sharesAndShareLinksOpenMySharesAndTheShareForm() {
        launch(intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("subcontrol://marketplace/shares")))
        settle { compose.onAllNodesWithText("My Shares").fetchSemanticsNodes().isNotEmpty() }
        built?.newIntent(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("subcontrol://marketplace/share")))
        settle { compose.onAllNodesWithText("Create a Share").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun contentUriOpensTheProfileImport() {
        val file = android.net.Uri.parse("content://downloads/night.subcontrol")
        val bundle = com.ixlaren.drop.core.model.ProfileBundle(
            com.ixlaren.drop.core.model.ProfileMeta(id = "night-1", title = "Night pack", creator = "Creator"), Profile(),
        ).toText()
        shadowOf(app.contentResolver).registerInputStream(file, java.io.ByteArrayInputStream(bundle.encodeToByteArray()))
        launch(intent = Intent(Intent.ACTION_VIEW, file))
        // The Profiles page opens over home with the file's import prompt.
        settle { compose.onAllNodesWithText("Night pack").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Night pack").assertIsDisplayed()
    }

    /** Idles the main looper until [done] (work hops to the IO pool and back); generous for a loaded machine. */
    private fun settle(done: () -> Boolean) =
        compose.waitUntil(30_000) { shadowOf(android.os.Looper.getMainLooper()).idle(); done() }

    private fun nextService(): Intent? = shadowOf(app).nextStartedService

    /** The next service intent the app starts, once it has. */
    private fun started(): Intent {
        var next: Intent? = null
        settle { next = nextService(); next != null }
        return next!!
    }

    /** A running session, stored first so DropRoot's refresh (on the IO pool) can't publish it as off. */
    private fun running() {
        runBlocking { AppGraph.sessionStore.update { it.copy(enabled = true) } }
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
        // The system capture prompt; granting it starts the session service with the grant.
        scenario!!.onActivity { activity ->
            settle { shadowOf(activity).peekNextStartedActivityForResult() != null }
            val asked = shadowOf(activity).nextStartedActivityForResult
            assertEquals("com.android.systemui", asked.intent.component?.packageName ?: "com.android.systemui")
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent("granted"))
        }
        val start = started()
        assertEquals(DropService::class.java.name, start.component?.className)
        assertEquals(Activity.RESULT_OK, start.getIntExtra("result_code", 0))

        running()
        compose.onNodeWithContentDescription("Power on").performClick()
        assertEquals(DropService.ACTION_STOP, started().action)
    }

    @Test
    fun cancellingTheCaptureChoiceStartsWithoutCapture() {
        launch(askCapture = true)
        while (nextService() != null) Unit
        compose.onNodeWithText("Power on").performClick()
        compose.onNodeWithText("Screen capture").assertIsDisplayed()
        Espresso.pressBack()
        val start = started()
        assertEquals(DropService::class.java.name, start.component?.className)
        assertNull(start.getParcelableExtra<Intent>("data"))
        // The session runs without capture; the sheet doesn't open again at once.
        running()
        compose.onAllNodesWithText("Screen capture").assertCountEquals(0)
    }

    @Test
    fun pickALevelLockTheSessionAndFireByHand() {
        launch()
        running()
        while (nextService() != null) Unit
        compose.onNodeWithText("Blush now").performScrollTo().performClick()
        val fire = started()
        assertEquals(DropService.ACTION_FIRE_RULE, fire.action)
        assertEquals("m", fire.getStringExtra("rule_id"))

        compose.onAllNodesWithText("Soft").onFirst().performClick()
        compose.onNodeWithText("Deep").performClick()
        assertEquals(1, started().getIntExtra("level_delta", 0))
        compose.waitForIdle()

        compose.onNodeWithText("Lock session").performScrollTo().performClick()
        compose.onNodeWithText("Lock").performClick()
        // The lock is written on the IO pool and published back on the main looper.
        settle { DropService.state.value.session.lock != null }
        compose.onNodeWithText("Locked").performScrollTo().assertIsDisplayed()
        assertNotNull(DropService.state.value.session.lock)
    }

    @Test
    fun theTurnedOffNoticeShowsOnlyWhenTheSystemEndedTheSession() {
        launch()
        // The user's own power off: no notice.
        running()
        DropService.lastEnd.value = com.ixlaren.drop.service.SessionEnd.User
        DropService._state.value = DropService.state.value.copy(running = false)
        compose.waitForIdle()
        compose.onAllNodesWithText("Sub Control turned itself off").assertCountEquals(0)
        // Android ended it (the service was destroyed while it ran).
        running()
        DropService.lastEnd.value = com.ixlaren.drop.service.SessionEnd.System
        DropService._state.value = DropService.state.value.copy(running = false)
        settle { compose.onAllNodesWithText("Sub Control turned itself off").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun whenTheTrialEndsInTheForegroundTheUnlockPanelShows() {
        launch()
        // The online store is one per process: another test may have left it premium.
        runBlocking { AppGraph.onlineStore.setPremium(false) }
        running()
        // The unpaid session's trial is over (as DropService's unlock check ends it).
        DropService.lastEnd.value = com.ixlaren.drop.service.SessionEnd.TestOver
        DropService._state.value = DropService.state.value.copy(running = false)
        com.ixlaren.drop.unlock.MobileUnlock.show(app)
        settle { compose.onAllNodesWithText("Sub Control Mobile is locked").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Sub Control turned itself off").assertCountEquals(0)
        compose.onNodeWithText("Maybe later").performClick()
        settle { compose.onAllNodesWithText("Sub Control Mobile is locked").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aSessionLeftOnWithoutItsServiceComesBackAsTheAppGoesToTheBackground() {
        val scenario = launch()
        while (nextService() != null) Unit
        // The session is stored on, but its service isn't running (the process died under it).
        runBlocking { AppGraph.sessionStore.update { it.copy(enabled = true) } }
        DropService.refresh(app)
        settle { DropService.state.value.session.enabled }
        scenario!!.moveToState(androidx.lifecycle.Lifecycle.State.CREATED)
        assertEquals(DropService::class.java.name, started().component?.className)
    }

    @Test
    fun withNoIntegrationSetUpTheRuleEditorsFirePickerPointsToSettings() {
        launch()
        compose.onNodeWithText("New Trigger").performScrollTo().performClick()
        settle { compose.onAllNodesWithText("New manual trigger").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Effects and Integrations", substring = true).performClick()
        compose.onNodeWithText("Continue").performClick()
        settle { compose.onAllNodesWithText("nothing connected", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun tabsAccountMenuAndInboxOpen() {
        launch()
        for ((tab, title) in listOf("Market" to "Market", "Control" to "Control", "Settings" to "Settings")) {
            compose.onAllNodesWithText(tab).onFirst().performClick()
            compose.onAllNodesWithText(title).assertCountEquals(2)
        }
        // Rules: the app bar, its own sub-tab and the bottom bar; the effect library is its last sub-tab.
        compose.onAllNodesWithText("Rules").onLast().performClick()
        compose.onNodeWithText("Effects").performClick()
        settle { compose.onAllNodesWithText("Import").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Home").onFirst().performClick()

        // Home leads to the profiles page, and the account menu to support.
        compose.onNodeWithText("Profiles").performClick()
        settle { compose.onAllNodesWithText("New").fetchSemanticsNodes().isNotEmpty() }
        Espresso.pressBack()
        compose.onNodeWithText("?").performClick()
        compose.onNodeWithText("Support").performClick()
        compose.onNodeWithText("Support").assertIsDisplayed()
        Espresso.pressBack()
        // Signed out, the account page is the sign-in form.
        compose.onNodeWithText("?").performClick()
        compose.onNodeWithText("Sign in").performClick()
        settle { compose.onAllNodesWithText("email").fetchSemanticsNodes().isNotEmpty() }
        Espresso.pressBack()
        // Home's New Trigger tile opens the rule editor on a new manual rule.
        compose.onNodeWithText("New Trigger").performScrollTo().performClick()
        settle { compose.onAllNodesWithText("New manual trigger").fetchSemanticsNodes().isNotEmpty() }
        Espresso.pressBack()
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

    @Test
    fun aUsersOwnEffectOpensInTheEffectEditorFromItsSheet() {
        launch()
        runBlocking { AppGraph.effectLibrary.save(com.ixlaren.drop.core.model.DropEffectFile("pixelate", "Mine")) }
        compose.onAllNodesWithText("Rules").onLast().performClick()
        compose.onNodeWithText("Effects").performClick()
        settle { compose.onAllNodesWithText("Mine").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Mine").performScrollTo().performClick()
        compose.onNodeWithText("Customise").performClick()
        settle { compose.onAllNodesWithText("PIXELATE").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Save").performClick()
        settle { compose.onAllNodesWithText("PIXELATE").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theStoredFontAndBoldTextApplyOnScreen() {
        launch()
        runBlocking { AppGraph.settingsRepository.update { it.copy(uiFont = "opendyslexic", uiFontWeight = 700) } }
        fun style(): androidx.compose.ui.text.TextStyle {
            val layouts = mutableListOf<androidx.compose.ui.text.TextLayoutResult>()
            compose.onNodeWithText("Blush now").performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.GetTextLayoutResult) { it(layouts) }
            return layouts.single().layoutInput.style
        }
        settle { style().fontWeight == androidx.compose.ui.text.font.FontWeight.Bold }
        assertNotNull(style().fontFamily)
    }
}
