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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import com.ixlaren.drop.core.model.DropJson
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.online.DropApi
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.toys.MoverSource
import com.ixlaren.drop.toys.ToyKind
import com.ixlaren.drop.ui.MainScreens
import com.ixlaren.drop.ui.NavScreen
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import uniffi.drop_ffi.FfiToyKind
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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

    /** The Control tab as the shell shows it: the control page, whose rows open the Discord, toys and log pages. */
    private fun controlTab() {
        val actions = actions()
        compose.setContent {
            MainScreens(PaddingValues(), NavScreen.Friends, actions, 0, false, 0, {}, 0 to emptyList(), null, {}, null, null, {})
            // The shell's sheets (the pause) over it.
            ControlSheetsHost(actions)
        }
    }

    @Test
    fun theControlPageSaysRemoteControlReachesThePhoneOnceItsSocketIsUp() {
        signIn("rc@mail.example")
        controlTab()
        // The app's own socket to the backend stand-in (the graph's RemoteClient) opens after the sign-in.
        waitFor("Remote control is on: friends and your link can reach this phone.")
        until { stub.sockets.conns.containsKey(stub.user("rc@mail.example").id) }
    }

    @Test
    fun toysPageFindsDrivesAndSharesTheSimToy() {
        signIn("toys@mail.example")
        runBlocking { AppGraph.settingsRepository.update { it.copy(intifaceEnabled = true, intifaceUrl = "sim:12345") } }
        controlTab()
        val settings = AppGraph.accountManager.controlRepository.settings
        // Friends get manual triggers first: toys are theirs only with a level that grants control.
        waitFor("Manual triggers")
        compose.onAllNodesWithText("Manual triggers")[0].performScrollTo().performClick()
        until { settings.value?.friendsLevel == "triggers" }
        compose.onNodeWithText("Toys").performScrollTo().performClick()
        compose.onNodeWithText("Scan for devices").performClick()
        waitFor("Simulated toy")

        // The Vibrate slider (the first kind) drives the toy itself; the Sim device records the level.
        waitFor("Vibrate")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(60f) }
        until { AppGraph.toys.state.value.kinds.any { it.kind == ToyKind.Vibrate && it.level == 60 && it.last?.source == MoverSource.You } }

        // Friends' use of the toys, granted and revoked.
        compose.onNodeWithText("Friends").performScrollTo().performClick()
        until { settings.value?.friendsToys == true }
        compose.onNodeWithText("Friends").performScrollTo().performClick()
        until { settings.value?.friendsToys == false }
    }

    @Test
    fun ownSlidersKeepTheStoredPace() {
        signIn("pace@mail.example")
        runBlocking { AppGraph.settingsRepository.update { it.copy(intifaceEnabled = true, intifaceUrl = "sim:12345", ownPaceWaitMs = 1000L) } }
        controlTab()
        waitFor("Toys")
        compose.onNodeWithText("Toys").performScrollTo().performClick()
        compose.onNodeWithText("Scan for devices").performClick()
        waitFor("Vibrate")
        val slider = { compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0].performScrollTo() }
        val level = { AppGraph.toys.ensureEngine()!!.hub.status().kinds.first { it.kind == FfiToyKind.VIBRATE }.level.toInt() }
        slider().performSemanticsAction(SemanticsActions.SetProgress) { it(60f) }
        until { level() == 60 }
        // A move within the stored second waits for it; then the newest level goes out.
        slider().performSemanticsAction(SemanticsActions.SetProgress) { it(80f) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(60, level())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        until { level() == 80 }
        // A move to 0, or Stop, drops a move still waiting, so its wait's end doesn't restart the toy.
        slider().performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        slider().performSemanticsAction(SemanticsActions.SetProgress) { it(0f) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertEquals(0, level())
        slider().performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        slider().performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        compose.onNodeWithText("Stop").performScrollTo().performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertEquals(0, level())
        runBlocking { AppGraph.settingsRepository.update { it.copy(ownPaceWaitMs = 100L) } }
    }

    @Test
    fun discordPageListsTheServersAndTheBot() {
        signIn("dc@mail.example")
        stub.user("dc@mail.example").guilds += listOf(
            buildJsonObject { put("guild_id", "g1"); put("name", "Kitten Den"); put("member_count", 12) },
            buildJsonObject { put("guild_id", "g2"); put("name", "Night Owls") },
        )
        stub.user("dc@mail.example").discordBot = "g1"
        controlTab()
        waitFor("Discord")
        compose.onNodeWithText("Discord").performScrollTo().performClick()
        waitFor("Sub Control is in Kitten Den")
        waitFor("Night Owls")
        // The other server opens to take the bot in.
        compose.onNodeWithText("Night Owls").performClick()
        compose.onNodeWithText("Add the bot").performClick()
        waitFor("Sub Control is in Night Owls")
    }

    @Test
    fun theDiscordPagesPauseButtonPausesControlAndLiftsIt() {
        signIn("dp@mail.example")
        stub.user("dp@mail.example").discordBot = "g1"
        stub.user("dp@mail.example").guilds += buildJsonObject { put("guild_id", "g1"); put("name", "Kitten Den") }
        controlTab()
        waitFor("Discord")
        compose.onNodeWithText("Discord").performScrollTo().performClick()
        waitFor("Sub Control is in Kitten Den")
        compose.onNodeWithText("Pause").performClick()
        compose.onNodeWithText("1 hour").performClick()
        until { stub.user("dp@mail.example").pausedUntil > 0 }
        waitFor("Unpause")
        compose.onNodeWithText("Unpause").performClick()
        until { stub.user("dp@mail.example").pausedUntil == 0L }
        waitFor("Pause")
    }

    @Test
    fun aFriendsRemoteFireShowsInTheLog() {
        runBlocking {
            AppGraph.profileRepository.save(DropJson.decodeFromString(Profile.serializer(), """{"levels":[{"id":"l0","name":"Soft","rules":[]}],
                "manual_effects":[{"id":"m","name":"Blush","when":{"kind":"manual"},"do":[{"do":"apply_effect","effect":"blush","scope":"whole_screen"}]}]}"""))
        }
        val service = Robolectric.buildService(DropService::class.java).create()
        service.startCommand(0, 1)
        until { DropService.state.value.running }
        signIn("sub@mail.example")
        val sub = stub.user("sub@mail.example")
        val api = DropApi()
        val bo = runBlocking {
            api.post("/auth/otp/request", buildJsonObject { put("email", "bo@mail.example") }, null)
            api.post("/auth/otp/verify", buildJsonObject { put("email", "bo@mail.example"); put("code", stub.codeSentTo("bo@mail.example")!!) }, null)
                .body!!["token"]!!.jsonPrimitive.content
        }
        assertEquals(null, runBlocking { AppGraph.friendsRepository.addFriend(stub.user("bo@mail.example").friendCode) })
        AppGraph.friendsRepository.setAllowTrigger(stub.user("bo@mail.example").id, true)
        until { stub.friends[sub.id to stub.user("bo@mail.example").id]?.allowTrigger == true }
        until { stub.sockets.conns[sub.id]?.frames?.any { "control_capabilities" in it } == true }

        val call = buildJsonObject { put("method", "TriggerRule"); put("body", buildJsonObject { put("rule_id", "m") }) }
        assertEquals(200, runBlocking { api.post("/friends/${sub.id}/call", call, bo) }.status)
        controlTab()
        waitFor("Log")
        compose.onNodeWithText("Log").performScrollTo().performClick()
        waitFor("bo · fire")
        waitFor("Blush · via friend")
        service.destroy()
    }
}
