package com.ixlaren.drop.ui.onboarding

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.capture.nsfw.ModelState
import com.ixlaren.drop.capture.nsfw.NsfwModel
import com.ixlaren.drop.capture.nsfw.NsfwModelStore
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.service.ServiceState
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.core.model.Rule as DropRule
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.data.Presets
import com.ixlaren.drop.data.ProfileRepositoryImpl
import com.ixlaren.drop.data.SettingsRepositoryImpl
import com.ixlaren.drop.online.AccountManager
import com.ixlaren.drop.online.DropApi
import com.ixlaren.drop.online.FriendsRepository
import com.ixlaren.drop.online.OnlineStore
import com.ixlaren.drop.stubs.DropBackendStub
import com.ixlaren.drop.stubs.ModelFileStub
import com.ixlaren.drop.ui.DropRoot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The setup flow on a fresh install folder, against the backend stand-in and the model files
 * stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class OnboardingFlowTest {
    private val tmp = TemporaryFolder()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    // The compose rule starts a ComponentActivity, which the app's manifest doesn't declare.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(tmp).around(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addOrUpdateActivity(
                ActivityInfo().apply {
                    name = ComponentActivity::class.java.name
                    packageName = app.packageName
                    exported = true
                },
            )
        }
    }).around(compose)

    private lateinit var backend: DropBackendStub
    private lateinit var models: ModelFileStub
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val exits = mutableListOf<SetupExit>()

    @Before
    fun freshInstall() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        backend = DropBackendStub()
        models = ModelFileStub().apply { files["/example-author/MobileNetV2-nsfw/resolve/main/model.onnx"] = ByteArray(4096) { it.toByte() } }
        System.setProperty("drop.api.base", backend.baseUrl)
        System.setProperty("drop.download.base", models.base)
        AppGraph.settingsRepository = SettingsRepositoryImpl(
            PreferenceDataStoreFactory.create(scope = scope) { File(tmp.root, "settings.preferences_pb") },
        )
        AppGraph.profileRepository = ProfileRepositoryImpl(File(tmp.root, "state"), Dispatchers.IO)
        AppGraph.dropApi = DropApi()
        AppGraph.onlineStore = OnlineStore(app)
        runBlocking { AppGraph.onlineStore.clearSession() }
        AppGraph.accountManager = AccountManager(scope, AppGraph.dropApi, AppGraph.onlineStore)
        AppGraph.friendsRepository = FriendsRepository(scope, AppGraph.dropApi, AppGraph.onlineStore)
        AppGraph.nsfwModelStore = NsfwModelStore(File(tmp.root, "models"), NsfwModel.default)
    }

    @After
    fun stop() {
        // The session store is one DataStore per process: once this test's account work has
        // stopped, leave it signed out and without a client id for the next test class.
        // Their work may hop through the main looper (a page's view model): turn it while they run.
        val done = CoroutineScope(Dispatchers.IO).launch {
            scope.coroutineContext[Job]!!.cancelAndJoin()
            AppGraph.onlineStore.clearSession()
            AppGraph.onlineStore.setClientId("")
        }
        val end = System.currentTimeMillis() + 30_000
        while (!done.isCompleted && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The graph now holds this test's stand-ins: the next application builds its own.
        AppGraph.engineBridgeFactory = null
        backend.close()
        models.close()
        System.clearProperty("drop.api.base")
        System.clearProperty("drop.download.base")
    }

    private fun start(startStep: Int = 1) {
        compose.setContent { OnboardingFlow(0, startStep) { exits += it } }
    }

    /** A button that shows once the state behind it has come back (the bar after sign-in): waited for first. */
    private fun click(text: String) {
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(text) and hasClickAction()).performClick()
    }

    /** A pick on the scrolling page: brought into view first. */
    private fun pick(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    private fun waitFor(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun settings() = runBlocking { AppGraph.settingsRepository.current() }

    /** The solo path up to its picks. */
    private fun toSoloPicks() {
        click("Just me")
        click("Next")
        waitFor("Android quirks")
        click("Next")
        // Signed out, the solo path may go on without an account.
        waitFor("Sign in with the email you used on itch.io.")
        click("Try for now")
        waitFor("What should Sub Control do?")
    }

    /** The control path up to the unlock step, signed in as [email]. */
    private fun signIn(email: String) {
        click("Someone controls me")
        click("Next")
        waitFor("Android quirks")
        click("Next")
        waitFor("Log in to let others control your phone.")
        compose.onNode(hasSetTextAction()).performTextInput(email)
        click("Send code")
        waitFor("Sent to $email")
        compose.onNode(hasSetTextAction()).performTextInput(backend.codeSentTo(email)!!)
        click("Sign in")
        waitFor("Subscribe or buy on itch to use Sub Control Mobile")
    }

    @Test
    fun soloPathPutsThePickedPresetsInTheProfileAndStartsTheModelDownload() {
        start()
        toSoloPicks()
        // "Censor porn" and "Hypno Sleep" come picked; add the spirals and the affirmations.
        pick("Random Spiral")
        pick("Always-on Spiral")
        pick("Unlock Affirmations")
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("drowsy")
        // The model is missing, so Continue offers its download.
        click("Download ${NsfwModel.default.sizeMb} MB and continue")
        waitFor("Turn on and show me a spiral")

        // The download went to the model host (the stand-in); its file fails the model's hash.
        compose.waitUntil(5_000) { AppGraph.nsfwModelStore.state.value is ModelState.Failed }
        assertEquals(listOf("/example-author/MobileNetV2-nsfw/resolve/main/model.onnx"), models.requests)
        waitFor("download failed")

        click("Turn on and show me a spiral")
        compose.waitUntil(5_000) { exits.isNotEmpty() }
        assertEquals(SetupExit(true, "drop-now"), exits.single())
        val profile = runBlocking { AppGraph.profileRepository.current() }
        val rules = profile.levels.first().rules.associateBy { it.id }
        // The stock rules stay; the picked presets join them under their own ids.
        assertEquals(
            setOf("hypno-spiral", "sleep-flash", "nsfw-pixelate", "ocr-redact", "hypno-timer", "hypno-ambient", "unlock-affirm"),
            rules.keys,
        )
        assertEquals("drowsy", (rules.getValue("ocr-redact").trigger as Trigger.Text).phrases.single().pattern)
        assertEquals(Presets.defaultPhrases["unlock-affirm"], Presets.phrasesIn(profile, "unlock-affirm"))
        // Setup is marked done right after the exit is handed on.
        compose.waitUntil(5_000) { settings().onboardingDone }
        assertEquals(-1, settings().setupResumeAt)
    }

    @Test
    fun controlPathSignsInStaysUnpaidAddsAFriendAndTurnsOn() {
        // The profile's manual effects are what the ready page lists as triggers.
        runBlocking { AppGraph.profileRepository.save(Profile(manualEffects = listOf(DropRule("m", "Blush now", trigger = Trigger.Manual, steps = emptyList())))) }
        start()
        signIn("ana@mail.example")

        // Signed in: the unlock step. The stand-in answers unpaid, so nothing is found.
        click("I already bought it")
        waitFor("No purchase found for ana@mail.example.")
        click("Try for now")

        waitFor("Add a friend")
        val bo = otherAccount("bo@mail.example")
        compose.onNode(hasSetTextAction() and hasText("XXXXX-XXXXX-XXXXX")).performTextInput(backend.user("bo@mail.example").friendCode)
        click("Add")
        // The new friend is let to trigger.
        val grant = backend.user("ana@mail.example").id to backend.user("bo@mail.example").id
        compose.waitUntil(5_000) { backend.friends[grant]?.allowTrigger == true }
        assertTrue(bo.isNotEmpty())
        click("Next")
        waitFor("You're ready to be controlled.")
        waitFor("Blush now")
        click("Turn Sub Control on")
        compose.waitUntil(5_000) { exits.isNotEmpty() }
        assertEquals(SetupExit(true, null), exits.single())
        compose.waitUntil(5_000) { settings().onboardingDone }
    }

    @Test
    fun theFriendPagesIntegrationFilterIsStored() {
        start()
        signIn("ana@mail.example")
        click("Try for now")
        waitFor("Integration filter")
        // The filter's field shows "any" while empty.
        compose.onNode(hasSetTextAction() and (hasText("any") or hasAnyDescendant(hasText("any")))).performTextInput("discord")
        // The view model's write resumes on the main looper: turn it while waiting.
        compose.waitUntil(30_000) { shadowOf(android.os.Looper.getMainLooper()).idle(); settings().integrationFilter == "discord" }
    }

    @Test
    fun turnSubControlOnFromTheFirstSetupPowersOn() {
        compose.setContent { DropRoot(0, null, 0) }
        signIn("ana@mail.example")
        click("Try for now")
        waitFor("Add a friend")
        click("Next")
        waitFor("You're ready to be controlled.")
        click("Turn Sub Control on")
        // Powering on asks how to capture the screen first.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Screen capture")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theSpiralFiresAtOnceWhenTheSessionAlreadyRuns() {
        compose.setContent { DropRoot(0, null, 0) }
        toSoloPicks()
        click("Download ${NsfwModel.default.sizeMb} MB and continue")
        waitFor("Turn on and show me a spiral")
        DropService._state.value = DropService.state.value.copy(running = true)
        try {
            click("Turn on and show me a spiral")
            // The engine is on: the auto power-on fires the setup's rule through the service.
            val app = ApplicationProvider.getApplicationContext<Application>()
            var fired: Intent? = null
            compose.waitUntil(15_000) {
                generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.action == "com.ixlaren.drop.action.FIRE_RULE" }?.let { fired = it }
                fired != null
            }
            assertEquals("drop-now", fired!!.getStringExtra("rule_id"))
        } finally {
            DropService._state.value = ServiceState()
        }
    }

    @Test
    fun theSoloPathsSpiralReachesHomeWithItsCaptureSheet() {
        compose.setContent { DropRoot(0, null, 0) }
        toSoloPicks()
        click("Download ${NsfwModel.default.sizeMb} MB and continue")
        waitFor("Turn on and show me a spiral")
        click("Turn on and show me a spiral")
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Screen capture")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun backOnTheFirstStepLeavesSetupUnfinishedAndResumeReopensIt() {
        start()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(5_000) { exits.isNotEmpty() }
        assertEquals(SetupExit(false, null), exits.single())
        // The main app shows, with the step kept for Resume.
        assertEquals(true, settings().onboardingDone)
        assertEquals(1, settings().setupResumeAt)
    }

    @Test
    fun aFreshInstallShowsTheFlowUntilSetupIsLeftOrDone() {
        compose.setContent { DropRoot(0, null, 0) }
        waitFor("What do you want?")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("What do you want?")).fetchSemanticsNodes().isEmpty() }
        assertEquals(1, settings().setupResumeAt)
        // Home offers the rest of the setup; Resume reopens it.
        waitFor("Setup unfinished")
        click("Resume")
        waitFor("What do you want?")
    }

    @Test
    fun leavingASetupReopenedAfterItWasDoneKeepsItDone() {
        runBlocking { AppGraph.settingsRepository.update(FinishSetupFunction) }
        start()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(5_000) { exits.isNotEmpty() }
        // Settled settings are not turned back into an unfinished setup.
        assertEquals(-1, settings().setupResumeAt)
    }

    @Test
    fun resumeAtARetiredStepLandsOnItsPathsPage() {
        // Steps 4 and 5 are gone; they resume on the solo path's last page.
        start(4)
        waitFor("Turn on and show me a spiral")
        click("Turn on and show me a spiral")
        compose.waitUntil(5_000) { exits.isNotEmpty() }
        assertEquals(true, exits.single().powerOn)
    }

    /** A second account signed in with plain DropApi calls; returns its token. */
    private fun otherAccount(email: String): String = runBlocking {
        val api = AppGraph.dropApi
        api.post("/auth/otp/request", JsonObject(mapOf("email" to JsonPrimitive(email))), null)
        val body = JsonObject(mapOf("email" to JsonPrimitive(email), "code" to JsonPrimitive(backend.codeSentTo(email)!!)))
        api.post("/auth/otp/verify", body, null).body!!["token"]!!.jsonPrimitive.content
    }
}
