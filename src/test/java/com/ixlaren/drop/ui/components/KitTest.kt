package com.ixlaren.drop.ui.components

import android.content.ComponentName
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.isToggleable
import androidx.test.core.app.ApplicationProvider
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.ui.theme.AtkinsonHyperlegible
import com.ixlaren.drop.ui.theme.DropTheme
import com.ixlaren.drop.ui.theme.FrostSans
import com.ixlaren.drop.ui.theme.OpenDyslexic
import com.ixlaren.drop.ui.theme.SansStyles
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
class KitTest {
    // The compose rule hosts its content in a ComponentActivity; the app's manifest doesn't
    // declare one, so the test registers it with the package manager before the rule starts it.
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app.packageManager).addOrUpdateActivity(
                ActivityInfo().apply {
                    name = ComponentActivity::class.java.name
                    packageName = app.packageName
                    exported = true
                },
            )
            ComponentName(app, ComponentActivity::class.java)
        }
    }).around(compose)

    @Test
    fun buttonRunsItsActionAndNotWhenDisabled() {
        var clicks = 0
        var enabled by mutableStateOf(true)
        compose.setContent { DropTheme { FrostButton("Save", { clicks++ }, enabled = enabled) } }
        compose.onNodeWithText("Save").performClick()
        assertEquals(1, clicks)
        enabled = false
        compose.onNodeWithText("Save").performClick()
        assertEquals(1, clicks)
    }

    @Test
    fun switchRowTogglesFromAnywhereInTheRow() {
        var on by mutableStateOf(false)
        compose.setContent { DropTheme { FrostSwitchRow("Level up", on) { on = it } } }
        val row = compose.onNode(isToggleable())
        row.assertIsOff()
        compose.onNodeWithText("Level up").performClick()
        row.assertIsOn()
        row.performClick()
        row.assertIsOff()
    }

    @Test
    fun inputTakesTypedTextAndShowsPlaceholderWhileEmpty() {
        var text by mutableStateOf("")
        compose.setContent { DropTheme { FrostInput(text, { text = it }, placeholder = "paste token") } }
        compose.onNodeWithText("paste token").assertExists()
        compose.onNodeWithText("paste token").performTextInput("abc")
        assertEquals("abc", text)
        compose.onNodeWithText("paste token").assertDoesNotExist()
    }

    @Test
    fun sheetOpensAndClosesThroughItsState() {
        var open by mutableStateOf(false)
        compose.setContent {
            DropTheme {
                FrostButton("Open", { open = true })
                if (open) FrostSheet(onDismiss = { open = false }, title = "New profile") {
                    FrostButton("Close", { open = false })
                }
            }
        }
        compose.onNodeWithText("New profile").assertDoesNotExist()
        compose.onNodeWithText("Open").performClick()
        compose.onNodeWithText("New profile").assertExists()
        compose.onNodeWithText("Close").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("New profile").assertDoesNotExist()
    }

    @Test
    fun segSelectsTheTappedOptionButNotADisabledOne() {
        var picked by mutableIntStateOf(0)
        compose.setContent {
            DropTheme { Seg(listOf("low", "mid", "high"), picked, { picked = it }, optionEnabled = { it != 2 }) }
        }
        compose.onNodeWithText("mid").performClick()
        assertEquals(1, picked)
        compose.onNodeWithText("mid").assertIsSelected()
        compose.onNodeWithText("high").performClick()
        assertEquals(1, picked)
    }

    @Test
    fun themeAppliesTheReadableFontFromSettings() {
        var font by mutableStateOf("opendyslexic")
        compose.setContent {
            DropTheme(SettingsRepository.Settings(uiFont = font, uiFontWeight = 500)) { Text("x") }
        }
        compose.waitForIdle()
        assertEquals(OpenDyslexic, FrostSans.styles.body.fontFamily)
        // Unset weights rise to the minimum; the 650 title weight stays.
        assertEquals(500, FrostSans.styles.body.fontWeight?.weight)
        assertEquals(650, FrostSans.styles.title.fontWeight?.weight)
        font = "atkinson"
        compose.waitForIdle()
        assertEquals(AtkinsonHyperlegible, FrostSans.styles.body.fontFamily)
        font = "default"
        compose.waitForIdle()
        assertNull(FrostSans.styles.body.fontFamily)
        assertEquals(SansStyles.Base.note, FrostSans.styles.note.copy(fontWeight = null))
    }
}
