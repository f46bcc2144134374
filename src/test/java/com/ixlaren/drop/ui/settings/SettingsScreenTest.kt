package com.ixlaren.drop.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.stubs.ChasterStandIn
import com.ixlaren.drop.stubs.DropBackendStub
import com.ixlaren.drop.ui.OnlineScreenSupport
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** The settings screen from its root menu to the integrations pages (Chaster connect, API keys), against the backend and Chaster stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest : OnlineScreenSupport() {

    @Test
    fun rootMenuOpensIntegrationsAndTheChasterPage() {
        val chaster = ChasterStandIn("ch-tok", "kitten")
        try {
            signIn("keys@mail.example")
            stub.user("keys@mail.example").keys +=
                mutableMapOf<String, Any>("id" to "k1", "label" to "my script", "created_at" to 1_700_000_000L, "revoked" to false)
            runBlocking { AppGraph.settingsRepository.update { it.copy(chasterApiServer = chaster.url) } }
            val command = mutableStateOf(0 to emptyList<String>())
            val actions = actions()
            compose.setContent {
                val model = remember { SettingsViewModel() }
                val cmd by command
                SettingsScreen(model, 0, cmd.second, cmd.first, actions, null)
            }
            compose.onNodeWithText("Integrations").performScrollTo().performClick()
            waitFor("Chaster")
            compose.onNodeWithText("Chaster").performScrollTo().performClick()
            waitFor("Connect")
            assertEquals("Chaster", actions.subChrome.value?.title)

            // A typed developer token links the account through the app's Chaster client.
            compose.onNode(hasSetTextAction()).performTextInput("ch-tok")
            compose.onNodeWithText("Connect").performClick()
            until { AppGraph.chaster.state.value.let { it.linked && it.username == "kitten" } }
            assertEquals("ch-tok", runBlocking { AppGraph.settingsRepository.current() }.chasterToken)

            // The API keys page lists the account's keys from the backend.
            command.value = 1 to listOf("replace", "integrations", "apikeys")
            until { compose.onAllNodesWithText("my script").fetchSemanticsNodes().isNotEmpty() }
        } finally {
            chaster.close()
        }
    }

    @Test
    fun apiKeysPageCountsCreatesAndRevokesKeys() {
        signIn("keys@mail.example")
        val actions = actions()
        compose.setContent {
            val model = remember { SettingsViewModel() }
            SettingsScreen(model, 0, listOf("replace", "integrations", "apikeys"), 1, actions, null)
        }
        waitFor("0 of 3")
        compose.onNode(hasSetTextAction()).performTextInput("laptop")
        compose.onNodeWithText("Create").performScrollTo().performClick()
        // Unpaid, the backend's refusal shows in words.
        waitFor("API keys need a membership")
        synchronized(stub) { stub.user("keys@mail.example").premium = true }
        compose.onNode(hasSetTextAction()).performTextInput("laptop")
        compose.onNodeWithText("Create").performScrollTo().performClick()
        waitFor("1 of 3")
        compose.onNodeWithText("Revoke").performScrollTo().performClick()
        waitFor("0 of 3")
        compose.onNodeWithText("Revoke").assertDoesNotExist()
    }

    @Test
    fun apiKeysRowShowsWhenTheSteamAndTradrKeysAreStored() {
        compose.setContent { SettingsScreen(remember { SettingsViewModel() }, 0, listOf("replace", "integrations"), 1, actions(), null) }
        waitFor("API keys")
        compose.onNodeWithText("✓ ✓").assertDoesNotExist()
        runBlocking { AppGraph.settingsRepository.update { it.copy(steamKey = "steam-1", tradrKey = "tradr-1") } }
        waitFor("✓ ✓")
        runBlocking { AppGraph.settingsRepository.update { it.copy(steamKey = "", tradrKey = "") } }
    }

    @Test
    fun aKeyWithAnExceptedSenderIsCreatedAndListed() {
        signIn("keys@mail.example")
        val bo = DropBackendStub.User("u-bo", "bo@mail.example", "BOBOB-BOBOB-BOBOB")
        synchronized(stub) { stub.users[bo.email] = bo; stub.user("keys@mail.example").premium = true }
        val command = mutableStateOf(1 to listOf("replace", "integrations", "apikeys"))
        compose.setContent {
            val cmd by command
            SettingsScreen(remember { SettingsViewModel() }, 0, cmd.second, cmd.first, actions(), null)
        }
        waitFor("0 of 3")
        compose.onNode(hasSetTextAction()).performTextInput("stream bot")
        compose.onNodeWithText("Create").performScrollTo().performClick()
        waitFor("1 of 3")
        // The account excepts bo from the key; the page lists it the next time it opens.
        synchronized(stub) { stub.user("keys@mail.example").keys.single()["except_senders"] = listOf(bo.id) }
        command.value = 2 to listOf("replace", "integrations")
        waitFor("API keys")
        command.value = 3 to listOf("replace", "integrations", "apikeys")
        waitFor("never required yet\nexcept bo")
    }

    @Test
    fun intifacePageListsTheSimDeviceAsAnIntifaceToy() {
        // The address "sim:<port>" selects ToyHub's Sim connector, which stands in for Intiface's device.
        runBlocking { AppGraph.settingsRepository.update { it.copy(intifaceEnabled = true, intifaceUrl = "sim:12345") } }
        compose.setContent {
            val model = remember { SettingsViewModel() }
            SettingsScreen(model, 0, listOf("replace", "integrations", "intiface"), 1, actions(), null)
        }
        until { AppGraph.toys.nudge(); compose.onAllNodesWithText("Simulated toy").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theIntifacePagesOwnPaceIsStoredInTheProfileAndTheSettings() {
        compose.setContent {
            val model = remember { SettingsViewModel() }
            SettingsScreen(model, 0, listOf("replace", "integrations", "intiface"), 1, actions(), null)
        }
        waitFor("Own pace")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst()
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(500f) }
        until { runBlocking { AppGraph.settingsRepository.current().ownPaceWaitMs == 500L && AppGraph.profileRepository.current().ownPaceWaitMs == 500L } }
        waitFor("500 ms")
        // The stores outlive the test: later toys tests pace at the default.
        runBlocking {
            AppGraph.profileRepository.save(AppGraph.profileRepository.current().copy(ownPaceWaitMs = 100L))
            AppGraph.settingsRepository.update { it.copy(ownPaceWaitMs = 100L) }
        }
    }

    @Test
    fun theChasterPagesLockAndForfeitSectionsAreStored() {
        compose.setContent {
            val model = remember { SettingsViewModel() }
            SettingsScreen(model, 0, listOf("replace", "integrations", "chaster"), 1, actions(), null)
        }
        waitFor("auto-lock")
        // auto-lock's switch, the duration's 15m chip and the forfeit cap's 4h chip.
        compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        compose.onAllNodesWithText("15m").onFirst().performScrollTo().performClick()
        compose.onNodeWithText("4h").performScrollTo().performClick()
        until { runBlocking { AppGraph.settingsRepository.current() }.let { it.autoLock && it.lockDurationMs == 900_000L && it.forfeitCapMs == 14_400_000L } }
        // The settings store outlives the test: a later session must not start locked.
        runBlocking { AppGraph.settingsRepository.update { it.copy(autoLock = false, lockDurationMs = 0L, forfeitCapMs = 0L) } }
    }

    @Test
    fun detectionAudioMicTestShowsTheLevelAndSpeechSwitchesOffAndOn() {
        // The microphone hears a steady tone at 1092/32768 RMS: 1/30 x 6 = 20 %.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                audioData.fill(1092, offsetInShorts, offsetInShorts + sizeInShorts)
                return sizeInShorts
            }
        })
        runBlocking { AppGraph.settingsRepository.update { it.copy(speechEnabled = true) } }
        try {
            compose.setContent { SettingsScreen(remember { SettingsViewModel() }, 0, listOf("replace", "detection"), 1, actions(), null) }
            waitFor("Audio · speech")
            compose.onNodeWithText("Audio · speech").performClick()
            waitFor("Mic test")
            compose.onNodeWithText("Test").performScrollTo().performClick()
            waitFor("listening · 20%")

            // Speech's switch turns the detector off in the settings, and its off bar's Turn on back on.
            compose.onAllNodes(isToggleable()).onFirst().performClick()
            until { !runBlocking { AppGraph.settingsRepository.current() }.speechEnabled }
            // The page shows speech's off bar, so its Turn on comes first (System audio's is below it).
            waitFor("Speech is off")
            compose.onAllNodesWithText("Turn on").onFirst().performScrollTo().performClick()
            until { runBlocking { AppGraph.settingsRepository.current() }.speechEnabled }
        } finally {
            ShadowAudioRecord.clearSource()
            runBlocking { AppGraph.settingsRepository.update { it.copy(speechEnabled = false) } }
        }
    }

    @Test
    fun detectionFacialStoresTheBlinkCamera() {
        compose.setContent { SettingsScreen(remember { SettingsViewModel() }, 0, listOf("replace", "detection", "detfacial"), 1, actions(), null) }
        waitFor("Blink")
        compose.onNodeWithText("back").performScrollTo().performClick()
        until { runBlocking { AppGraph.settingsRepository.current() }.blinkCamera == "back" }
        runBlocking { AppGraph.settingsRepository.update { it.copy(blinkCamera = "front") } }
    }
}
