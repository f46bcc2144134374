package com.ixlaren.drop.online

import android.os.Looper
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.model.DropJson
import com.ixlaren.drop.core.model.MarketSource
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.service.FireLog
import com.ixlaren.drop.freshGraph
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.stubs.MarketRoutes
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.ixlaren.drop.MainActivity
import com.ixlaren.drop.ui.markHintSeen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A follower's app runs a creator's fire from a listing it installed, until it opts out of Creator Sync. */
@RunWith(RobolectricTestRunner::class)
class CreatorSyncTest : OnlineTestSupport() {
    @get:Rule val compose = createEmptyComposeRule()

    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun command(token: String, cmd: String) = runBlocking {
        val body = JsonObject(mapOf("action" to JsonPrimitive(cmd), "rule_id" to JsonPrimitive("m")))
        api.post("/market/listings/L1/broadcast", body, token)
    }

    @Test
    fun creatorFireRunsTheRuleUntilOptOut() {
        freshGraph()
        runBlocking {
            val repo = AppGraph.profileRepository
            val bundle = repo.bundle(repo.activeProfileId.first())!!
            val profile = DropJson.decodeFromString(Profile.serializer(), """{"levels":[{"id":"l0","name":"Soft","rules":[]}],
                "manual_effects":[{"id":"m","name":"Blush","when":{"kind":"manual"},"do":[{"do":"apply_effect","effect":"blush","scope":"whole_screen"}]}]}""")
            repo.saveActiveBundle(bundle.copy(meta = bundle.meta.copy(market = MarketSource("L1", "1")), profile = profile)).getOrThrow()
        }
        val service = Robolectric.buildService(DropService::class.java).create()
        service.startCommand(0, 1)
        until { DropService.state.value.running }

        signIn("fan@mail.example")
        val maker = otherAccount("maker@mail.example")
        synchronized(stub) {
            stub.market.listings["L1"] = MarketRoutes.Listing("L1", stub.user("maker@mail.example"), "profile", 0).apply { creatorSync = true }
        }
        // The app's own socket and Creator Sync (the graph's) follow L1 once the fan is signed in
        // (a second client of the same account would take its place at the backend).
        val fan = stub.user("fan@mail.example").id
        until { stub.sockets.conns[fan]?.listings == setOf("L1") }

        assertEquals(1, command(maker, "fire").body!!["sent"]!!.jsonPrimitive.int)
        until { DropService.liveRules.value == setOf("m") }
        assertEquals(FireLog.Source.Creator("maker"), FireLog.entries.value.first().source)
        command(maker, "stop")
        until { DropService.liveRules.value.isEmpty() }

        runBlocking { store.setCreatorBroadcasts(false) }
        until { stub.sockets.conns[fan]?.listings == emptySet<String>() }
        assertEquals(0, command(maker, "fire").body!!["sent"]!!.jsonPrimitive.int)
        service.destroy()
        AppGraph.accountManager.scope.cancel()
    }

    @Test
    fun aCreatorsMessageShowsItsBannerOnTheRulesScreen() {
        freshGraph()
        runBlocking {
            val repo = AppGraph.profileRepository
            val bundle = repo.bundle(repo.activeProfileId.first())!!
            repo.saveActiveBundle(bundle.copy(meta = bundle.meta.copy(market = MarketSource("L1", "1")))).getOrThrow()
            AppGraph.settingsRepository.update { it.copy(onboardingDone = true) }
        }
        val maker = otherAccount("maker@mail.example")
        synchronized(stub) {
            stub.market.listings["L1"] = MarketRoutes.Listing("L1", stub.user("maker@mail.example"), "profile", 0).apply { creatorSync = true }
        }
        // The app's own socket and Creator Sync (the graph's) follow L1 once the fan is signed in.
        signIn("fan@mail.example")
        val fan = stub.user("fan@mail.example").id
        until { stub.sockets.conns[fan]?.listings == setOf("L1") }
        val body = JsonObject(mapOf("text" to JsonPrimitive("New rules tonight")))
        assertEquals(1, runBlocking { api.post("/creator/listings/L1/message", body, maker) }.body!!["reached"]!!.jsonPrimitive.int)

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodesWithText("Rules").fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodesWithText("Rules").onFirst().performClick()
            compose.waitUntil(30_000) {
                shadowOf(Looper.getMainLooper()).idle()
                compose.onAllNodesWithText("New rules tonight", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onAllNodesWithText("Dismiss").onFirst().performClick()
            compose.waitUntil(30_000) { compose.onAllNodesWithText("New rules tonight", substring = true).fetchSemanticsNodes().isEmpty() }
        }
        // The graph's online loops outlive the test: stop them.
        AppGraph.accountManager.scope.cancel()
    }

    @Test
    fun aCreatorsFireThroughTheAppsSocketIsRecordedInTheControlNotes() {
        freshGraph()
        runBlocking {
            val repo = AppGraph.profileRepository
            val bundle = repo.bundle(repo.activeProfileId.first())!!
            val profile = DropJson.decodeFromString(Profile.serializer(), """{"levels":[{"id":"l0","name":"Soft","rules":[]}],
                "manual_effects":[{"id":"m","name":"Blush","when":{"kind":"manual"},"do":[{"do":"apply_effect","effect":"blush","scope":"whole_screen"}]}]}""")
            repo.saveActiveBundle(bundle.copy(meta = bundle.meta.copy(market = MarketSource("L1", "1")), profile = profile)).getOrThrow()
        }
        val service = Robolectric.buildService(DropService::class.java).create()
        service.startCommand(0, 1)
        until { DropService.state.value.running }
        val maker = otherAccount("maker@mail.example")
        synchronized(stub) {
            stub.market.listings["L1"] = MarketRoutes.Listing("L1", stub.user("maker@mail.example"), "profile", 0).apply { creatorSync = true }
        }
        signIn("fan@mail.example")
        val fan = stub.user("fan@mail.example").id
        until { stub.sockets.conns[fan]?.listings == setOf("L1") }

        assertEquals(1, command(maker, "fire").body!!["sent"]!!.jsonPrimitive.int)
        val log = AppGraph.accountManager.controlRepository.log.entries
        until { log.value.any { it.kind == "fire" && it.via == "creator" } }
        val entry = log.value.first { it.via == "creator" }
        assertEquals("maker" to "Blush", entry.name to entry.detail)
        service.destroy()
        AppGraph.accountManager.scope.cancel()
    }

    @Test
    fun theCreatorSyncTabSortsTheSharesAndTheirConsoleListsTheRoster() {
        freshGraph()
        runBlocking {
            val repo = AppGraph.profileRepository
            val bundle = repo.bundle(repo.activeProfileId.first())!!
            repo.saveActiveBundle(bundle.copy(meta = bundle.meta.copy(market = MarketSource("L1", "1")))).getOrThrow()
            AppGraph.settingsRepository.update { it.copy(onboardingDone = true).markHintSeen("capture-choice") }
        }
        // The maker's two shares: Glow pack has two triggers, Blush pack is the one this device follows.
        signIn("maker@mail.example")
        val maker = stub.user("maker@mail.example")
        synchronized(stub) {
            stub.market.listings["L1"] = MarketRoutes.Listing("L1", maker, "profile", 0).apply { title = "Blush pack"; creatorSync = true }
            stub.market.listings["L2"] = MarketRoutes.Listing("L2", maker, "profile", 0).apply {
                title = "Glow pack"
                creatorSync = true
                bundle = DropJson.decodeFromString(JsonObject.serializer(), """{"profile":{"manual_effects":[{"id":"a"},{"id":"b"}]}}""")
            }
        }
        until { stub.sockets.conns[maker.id]?.listings == setOf("L1") }
        fun top(title: String) = compose.onNode(hasText(title) and hasClickAction()).fetchSemanticsNode().positionInRoot.y
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodesWithText("Control").fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodesWithText("Control").onFirst().performClick()
            compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodesWithText("1 listening · 0 triggers").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Triggers").performScrollTo().performClick()
            compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); top("Glow pack") < top("Blush pack") }
            compose.onNodeWithText("Listeners").performScrollTo().performClick()
            compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); top("Blush pack") < top("Glow pack") }
            // Blush pack's console: its roster lists the maker's own device, picked by No one and Everyone.
            compose.onNode(hasText("Blush pack") and hasClickAction()).performScrollTo().performClick()
            compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodesWithText("online").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("maker").assertExists()
            compose.onNodeWithText("No one").performScrollTo().performClick()
            until { synchronized(stub) { stub.creatorPicks["L1"] } == emptySet<String>() }
            compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); runCatching { compose.onNodeWithText("Everyone").assertIsEnabled() }.isSuccess }
            compose.onNodeWithText("Everyone").performScrollTo().performClick()
            until { synchronized(stub) { "L1" !in stub.creatorPicks } }
        }
        AppGraph.accountManager.scope.cancel()
    }
}
