package com.ixlaren.drop.ui.effects

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.service.ServiceState
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.MainViewModel
import com.ixlaren.drop.ui.NavScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EffectLibraryTabTest {
    private val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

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

    private val snackbar = SnackbarHostState()
    private val screen = mutableStateOf(NavScreen.Home)

    // The shell's actions; messages land in the snackbar at once.
    private fun actions() = DropAppActions(
        mutableStateOf(null), screen, mutableStateOf(null), mutableIntStateOf(0), mutableStateOf(null),
        mutableStateOf(null), mutableStateOf(SettingsRepository.Settings()), {}, MainViewModel(app),
        mutableStateOf(null), mutableStateOf(false), mutableStateOf(false), mutableStateOf(false), app,
        CoroutineScope(Dispatchers.Unconfined), snackbar, mutableStateOf(null),
    )

    @Test
    fun testSendsTestEffectWithTheNameOnlyWhenPoweredAndAllowed() {
        val actions = actions()
        var dismissed = 0
        val risky = PickableEffect("glitch", "Glitch", "overlay", true, false, true, true, false, false, false, "glitch")
        val off = mutableStateOf(ServiceState())
        val on = mutableStateOf(ServiceState().copy(running = true))
        val highRiskOff = mutableStateOf(SettingsRepository.Settings(disableHighRiskEffects = true))
        val plain = mutableStateOf(SettingsRepository.Settings())

        testEffect({ dismissed++ }, risky, actions, app, highRiskOff, on)
        assertEquals("high risk effects are disabled in Settings \u2192 Accessibility", snackbar.currentSnackbarData?.visuals?.message)
        snackbar.currentSnackbarData?.dismiss()
        testEffect({ dismissed++ }, risky, actions, app, plain, off)
        assertEquals("effects are off, turn the power on", snackbar.currentSnackbarData?.visuals?.message)
        assertNull(shadowOf(app).nextStartedService)

        testEffect({ dismissed++ }, risky, actions, app, plain, on)
        val intent = shadowOf(app).nextStartedService
        assertEquals(DropService.ACTION_TEST_EFFECT, intent.action)
        assertEquals(DropService::class.java.name, intent.component!!.className)
        assertEquals("glitch", intent.getStringExtra("effect"))
        assertEquals(3, dismissed)
    }

    @Test
    fun libraryTabListsInstalledEffectsAndTheTileSheetTests() {
        runBlocking { AppGraph.settingsRepository.update { it.copy(installedFx = "pixelate,hypno_spiral") } }
        val actions = actions()
        compose.setContent { EffectLibraryTab(actions) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Pixelate").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Spiral").assertExists()
        compose.onNodeWithText("Blur").assertDoesNotExist()
        // The purpose chips filter the tiles: the spiral is no cover.
        compose.onNodeWithText("Cover", substring = true).performClick()
        compose.onNodeWithText("Spiral").assertDoesNotExist()
        compose.onNodeWithText("All", substring = true).performClick()
        compose.onNodeWithText("Marketplace").performScrollTo().performClick()
        assertEquals(NavScreen.Market, screen.value)
        // A tile opens its sheet; Test with the power off says so.
        compose.onNodeWithText("Pixelate").performScrollTo().performClick()
        compose.onNodeWithText("Test").performClick()
        assertEquals("effects are off, turn the power on", snackbar.currentSnackbarData?.visuals?.message)
    }

    @Test
    fun uninstallTakesTheEffectOffTheInstalledListAsTheSheetCloses() {
        runBlocking { AppGraph.settingsRepository.update { it.copy(installedFx = "pixelate,hypno_spiral") } }
        compose.setContent { EffectLibraryTab(actions()) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Pixelate").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Pixelate").performScrollTo().performClick()
        compose.onNodeWithText("Uninstall").performClick()
        compose.waitUntil(10_000) { runBlocking { AppGraph.settingsRepository.current() }.installedFx == "hypno_spiral" }
    }
}
