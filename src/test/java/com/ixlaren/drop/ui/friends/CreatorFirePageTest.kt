package com.ixlaren.drop.ui.friends

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.model.DropJson
import com.ixlaren.drop.core.model.MarketSource
import com.ixlaren.drop.stubs.MarketRoutes
import com.ixlaren.drop.ui.OnlineScreenSupport
import com.ixlaren.drop.ui.market.MarketCreatorSyncPage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A creator opens the console of a Creator Sync share from the Friends tab and fires its trigger. */
@RunWith(RobolectricTestRunner::class)
class CreatorFirePageTest : OnlineScreenSupport() {
    private fun blushPack() {
        signIn("maker@mail.example")
        synchronized(stub) {
            stub.market.listings["L1"] = MarketRoutes.Listing("L1", stub.user("maker@mail.example"), "profile", 0).apply {
                title = "Blush pack"
                creatorSync = true
                bundle = DropJson.decodeFromString(JsonObject.serializer(), """{"profile":{"manual_effects":[{"id":"m","name":"Blush"}]}}""")
            }
        }
    }

    @Test
    fun creatorFiresAShareTriggerFromTheConsole() {
        blushPack()
        val model = FriendsViewModel()
        // As the Control tab shows it: in a scrolling column.
        compose.setContent { Column(Modifier.verticalScroll(rememberScrollState())) { FriendsTab(model, actions()) } }
        waitFor("Blush pack")
        compose.onNodeWithText("Blush pack").performScrollTo().performClick()
        waitFor("Blush")
        compose.onNodeWithText("fire").performScrollTo().performClick()
        until { snackbar.currentSnackbarData?.visuals?.message == "Sent to 0 users" }
        snackbar.currentSnackbarData?.dismiss()
        compose.onNodeWithText("Clear all").performScrollTo().performClick()
        until { snackbar.currentSnackbarData?.visuals?.message == "Cleared on 0 users" }
    }

    @Test
    fun theMarketsCreatorSyncPageOpensTheSharesConsoleAndPassesItsMessagesOn() {
        blushPack()
        val messages = ArrayList<String>()
        compose.setContent { Column(Modifier.verticalScroll(rememberScrollState())) { MarketCreatorSyncPage("L1", "Blush pack") { messages += it } } }
        waitFor("Blush")
        compose.onNodeWithText("fire").performScrollTo().performClick()
        until { "Sent to 0 users" in messages }
    }

    @Test
    fun theConsolePicksWhoAFireReachesAndSendsAMessage() {
        blushPack()
        // The maker follows its own share on this device: the active profile came from it.
        runBlocking {
            val repo = AppGraph.profileRepository
            val bundle = repo.bundle(repo.activeProfileId.first())!!
            repo.saveActiveBundle(bundle.copy(meta = bundle.meta.copy(market = MarketSource("L1", "1")))).getOrThrow()
        }
        val maker = stub.user("maker@mail.example").id
        until { stub.sockets.conns[maker]?.listings == setOf("L1") }
        val model = FriendsViewModel()
        compose.setContent { Column(Modifier.verticalScroll(rememberScrollState())) { FriendsTab(model, actions()) } }
        waitFor("Blush pack")
        compose.onNodeWithText("Blush pack").performScrollTo().performClick()
        waitFor("online")
        compose.onNodeWithText("No one").performScrollTo().performClick()
        until { synchronized(stub) { stub.creatorPicks["L1"] } == emptySet<String>() }
        // The member's switch (the console's, after the tab's own) picks them again.
        until { runCatching { compose.onAllNodes(isToggleable()).onLast().assertIsOff() }.isSuccess }
        compose.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        until { synchronized(stub) { stub.creatorPicks["L1"] } == setOf(maker) }
        compose.onAllNodes(hasSetTextAction()).onLast().performScrollTo().performTextInput("brb, stay pink")
        compose.onNodeWithText("Send").performScrollTo().performClick()
        until { snackbar.currentSnackbarData?.visuals?.message == "Sent to 1 user" }
        // The frame reaches this device, which follows the share.
        until { AppGraph.creatorSync.message.value == ("maker" to "brb, stay pink") }
    }
}
