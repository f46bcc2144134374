package com.ixlaren.drop.ui.settings

import android.app.Application
import android.content.pm.ActivityInfo
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.Modifier
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.model.LockPolicy
import com.ixlaren.drop.data.ResetInstallation
import com.ixlaren.drop.data.SettingsRepositoryImpl
import com.ixlaren.drop.freshGraph
import com.ixlaren.drop.stubs.ModelFileStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** The settings pages against the app's own settings store and session. */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    private val tmp = TemporaryFolder()
    private val compose = createComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(tmp).around(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addOrUpdateActivity(
                ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName; exported = true },
            )
        }
    }).around(compose)

    @Before
    fun graph() {
        freshGraph()
        AppGraph.settingsRepository = SettingsRepositoryImpl(
            PreferenceDataStoreFactory.create(scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)) {
                File(tmp.root, "settings.preferences_pb")
            },
        )
    }

    private fun settings() = runBlocking { AppGraph.settingsRepository.current() }

    /** Pumps the main looper (the view model's writes resume there) until [done]. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun switchesAndPicksOnThePagesAreStored() {
        compose.setContent {
            val model = remember { SettingsViewModel() }
            val settings by model.settings.collectAsState()
            Column(Modifier.verticalScroll(rememberScrollState())) {
                DetectionMenuPage(model, settings) {}
                CapturePage(model, settings, 0)
                SessionPage(model, settings) {}
                AccessibilityPage(model, settings)
                DebugPage(model, settings)
            }
        }
        // The detector rows: Visual first, then Text.
        compose.onAllNodes(isToggleable())[1].performClick()
        until { !settings().textEnabled }
        compose.onAllNodesWithText("15")[0].performScrollTo().performClick()
        until { settings().captureFpsLimit == 15 }
        compose.onNodeWithText("back").performScrollTo().performClick()
        until { settings().blinkCamera == "back" }
        compose.onNodeWithText("30m").performScrollTo().performClick()
        until { settings().autoOffDefaultMs == 30 * 60_000L }
        compose.onNodeWithText("OpenDyslexic").performScrollTo().performClick()
        until { settings().uiFont == "opendyslexic" }
        // Toggles in order: four detectors, bold text, reduce motion, then the debug overlay.
        compose.onNodeWithText("Debug overlay").performScrollTo()
        compose.onAllNodes(isToggleable())[6].performScrollTo().performClick()
        until { settings().debugOverlay }
        assertTrue(settings().nsfwEnabled)
    }

    @Test
    fun visualPageDownloadsTheModelFromItsHostAndTurnsDetectionBackOn() {
        val models = ModelFileStub().apply { files["/example-author/MobileNetV2-nsfw/resolve/main/model.onnx"] = ByteArray(64) }
        System.setProperty("drop.download.base", models.base)
        try {
            runBlocking { AppGraph.settingsRepository.update { it.copy(nsfwEnabled = false) } }
            compose.setContent {
                val model = remember { SettingsViewModel() }
                val settings by model.settings.collectAsState()
                Column(Modifier.verticalScroll(rememberScrollState())) { VisualDetectionPage(model, settings, 0) }
            }
            compose.onNodeWithText("Download").performClick()
            until { models.requests.isNotEmpty() }
            assertEquals(listOf("/example-author/MobileNetV2-nsfw/resolve/main/model.onnx"), models.requests.toList())
            // The stand-in's bytes fail the model's hash, and the banner offers a retry.
            until { compose.onAllNodesWithText("Retry").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Turn on").performClick()
            until { settings().nsfwEnabled }
        } finally {
            System.clearProperty("drop.download.base")
            models.close()
        }
    }

    @Test
    fun openShockTokenAndServerAreSaved() {
        compose.setContent {
            val model = remember { SettingsViewModel() }
            val settings by model.settings.collectAsState()
            Column { OpenShockPage(model, settings) }
        }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("tok-1")
        until { settings().openShockToken == "tok-1" }
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("http://127.0.0.1:9")
        until { settings().openShockApiServer == "http://127.0.0.1:9" }
        compose.onNode(isToggleable()).performClick()
        until { settings().openShockEnabled }
    }

    @Test
    fun resetIsRefusedWhileOnOrLockedAndOtherwiseWipesTheState() {
        val state = File(app.filesDir, "state").apply { mkdirs() }
        val marker = File(state, "marker").apply { writeText("x") }
        runBlocking { AppGraph.settingsRepository.update { it.copy(onboardingDone = true) } }
        val reset = ResetInstallation(state, AppGraph.settingsRepository, AppGraph.sessionStore)
        runBlocking { AppGraph.sessionStore.update { it.copy(enabled = true) } }
        assertTrue(runBlocking { reset.run() }.isFailure)
        runBlocking { AppGraph.sessionStore.update { it.copy(enabled = false, lock = LockPolicy.UntilTime(System.currentTimeMillis() + 60_000)) } }
        assertTrue(runBlocking { reset.run() }.isFailure)
        assertTrue(marker.exists())
        runBlocking { AppGraph.sessionStore.update { it.copy(lock = null) } }
        runBlocking { AppGraph.profileRepository.createBlank("Night") }

        compose.setContent {
            val model = remember { SettingsViewModel() }
            val settings by model.settings.collectAsState()
            Column { AdvancedMenuPage(model, settings, false) {} }
        }
        compose.onNodeWithText("Re-roll to a new state").performClick()
        compose.onNode(hasText("Reset")).performClick()
        until { !marker.exists() && !settings().onboardingDone }
        assertFalse(state.exists())
        // The profiles listed are what is on disk now: the starter profile alone.
        until { runBlocking { AppGraph.profileRepository.profilesMeta.first() }.map { it.title } == listOf("My profile") }
        assertEquals(0, compose.onAllNodesWithText("Reset your Sub Control installation").fetchSemanticsNodes().size)
    }

    @Test
    fun clearAfterSafeFramesShowsTheStoredValue() {
        compose.setContent {
            val model = remember { SettingsViewModel() }
            val settings by model.settings.collectAsState()
            Column(Modifier.verticalScroll(rememberScrollState())) { VisualDetectionPage(model, settings, 0) }
        }
        compose.onNode(hasSetTextAction() and hasText("1")).performTextReplacement("7")
        until { settings().nsfwClearAfterMisses == 7 }
        until { compose.onAllNodesWithText("a confident catch clears after 7 safe model frames").fetchSemanticsNodes().isNotEmpty() }
    }
}
