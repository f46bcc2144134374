package com.ixlaren.drop.ui.control

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.ui.OnlineScreenSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControlMeTabTest : OnlineScreenSupport() {
    @Test
    fun levelsLinkPauseAndViewersOnTheControlPage() {
        signIn("cy@mail.example")
        stub.attachViewer("cy@mail.example", "link:g1", "Guest", "link")
        stub.attachViewer("cy@mail.example", "pc:v2", "Clicker", "puppyclicker")
        val model = ControlViewModel()
        val actions = actions()
        compose.setContent {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                ControlMeTab(model, actions, {}, {}, {})
                ControlSheetsHost(actions)
            }
        }
        waitFor("2 connected")
        val settings = AppGraph.accountManager.controlRepository.settings
        // Friends get manual triggers, the link full control (the second row of levels).
        compose.onAllNodesWithText("Manual triggers")[0].performScrollTo().performClick()
        until { settings.value?.friendsLevel == "triggers" }
        compose.onAllNodesWithText("Full control")[1].performScrollTo().performClick()
        until { settings.value?.linkLevel == "full" && settings.value?.linkUrl != null }
        val link = settings.value!!.linkUrl!!
        compose.onNodeWithText("New link").performScrollTo().performClick()
        until { settings.value!!.linkUrl != link }
        waitFor(settings.value!!.linkUrl!!)

        // The pause sheet: an hour, then lifted.
        compose.onNodeWithText("Pause").performScrollTo().performClick()
        compose.onNodeWithText("1 hour").performClick()
        waitFor("Paused until", substring = true)
        compose.onNodeWithText("Unpause").performScrollTo().performClick()
        waitFor("2 connected")

        // End the clicker, then block the link guest: each row goes as the server's viewers frame lands.
        compose.onAllNodesWithText("End")[1].performScrollTo().performClick()
        waitFor("Guest connected")
        compose.onNodeWithText("Block").performScrollTo().performClick()
        waitFor("Nobody connected")
        compose.onNodeWithText("Block").assertDoesNotExist()
        // Pause, lift, kick and block are logged (the lift and the kick may land in either order), next to
        // the attaches and detaches the viewers frames bring.
        val kinds = { AppGraph.accountManager.controlRepository.log.entries.value.map { it.kind }.filter { it != "attach" && it != "detach" } }
        until { kinds().size == 4 }
        assertEquals(listOf("block", "kick", "pause", "pause"), kinds().sorted())
        assertNotEquals(link, settings.value!!.linkUrl)
    }
}
