package com.ixlaren.drop.ui.rules

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ApplicationProvider
import com.ixlaren.drop.core.model.Escalation
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.ui.theme.DropTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The level sheet: new levels with escalation and decay, renames, deletes. */
// A tall screen, so the bottom sheet opens with all its rows on it.
@Config(qualifiers = "w411dp-h2000dp")
@RunWith(RobolectricTestRunner::class)
class LevelSheetTest {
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
        }
    }).around(compose)

    private data class Saved(val name: String, val escalation: Escalation?, val decay: Long?)

    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    @Test
    fun aNewLevelSavesItsNameEscalationAndDecay() {
        val saved = mutableListOf<Saved>()
        compose.setContent {
            DropTheme { LevelSheet(null, freeLevel = false, onSave = { n, e, d -> saved += Saved(n, e, d) }, onDelete = {}, onDismiss = {}) }
        }
        field(0).performTextInput("Wind-down")
        compose.onNodeWithText("Level up when they don't listen").performClick()
        // Triggers and seconds start at 3 and 20; digits only are kept.
        field(1).performTextClearance(); field(1).performTextInput("5x")
        field(2).performTextClearance(); field(2).performTextInput("30")
        compose.onNodeWithText("Level down after staying clean").performClick()
        field(3).performTextClearance(); field(3).performTextInput("2")
        compose.onNodeWithText("Save").performClick()
        // The idle time is at least 5 s.
        assertEquals(listOf(Saved("Wind-down", Escalation(5, 30_000), 5_000)), saved)
        // No delete for a new level.
        compose.onNodeWithText("Delete").assertDoesNotExist()
    }

    @Test
    fun anExistingLevelRenamesAndDeletesAfterConfirming() {
        val level = Level("l1", "Soft", escalation = Escalation(3, 20_000), decayAfterMs = 15_000)
        val saved = mutableListOf<Saved>()
        var deleted = 0
        var dismissed = 0
        compose.setContent {
            DropTheme { LevelSheet(level, freeLevel = false, onSave = { n, e, d -> saved += Saved(n, e, d) }, onDelete = { deleted++ }, onDismiss = { dismissed++ }) }
        }
        field(0).performTextClearance()
        field(0).performTextInput("Deep")
        compose.onNodeWithText("Save").performClick()
        assertEquals(listOf(Saved("Deep", Escalation(3, 20_000), 15_000)), saved)

        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("“Soft” goes for good.").assertExists()
        compose.onAllNodesWithText("Delete").onLast().performClick()
        compose.waitForIdle()
        assertEquals(1, deleted)
        assertEquals(1, dismissed)
    }

    @Test
    fun anEmptyNameIsNotRefusedByTheSheetAndABuiltInLevelCantBeDeleted() {
        val saved = mutableListOf<Saved>()
        compose.setContent {
            DropTheme { LevelSheet(Level("l0", "Base"), freeLevel = true, onSave = { n, e, d -> saved += Saved(n, e, d) }, onDelete = {}, onDismiss = {}) }
        }
        field(0).performTextClearance()
        compose.onNodeWithText("Save").performClick()
        // The sheet hands the empty name on as typed; escalation and decay stay off.
        assertEquals(listOf(Saved("", null, null)), saved)
        compose.onNodeWithText("Delete").assertDoesNotExist()
        assertTrue(saved.isNotEmpty())
    }
}
