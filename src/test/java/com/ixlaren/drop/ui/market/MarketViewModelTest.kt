package com.ixlaren.drop.ui.market

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import com.ixlaren.drop.MainActivity
import com.ixlaren.drop.capture.nsfw.OrtNsfwDetector
import com.ixlaren.drop.core.model.DropJson
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.ProfileBundle
import com.ixlaren.drop.core.model.ProfileMeta
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.market.NsfwFitNotices
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.effects.InstalledFx
import com.ixlaren.drop.freshGraph
import com.ixlaren.drop.market.MarketRepository
import com.ixlaren.drop.market.MarketResult
import com.ixlaren.drop.market.PublishRequest
import com.ixlaren.drop.stubs.DropBackendStub
import com.ixlaren.drop.ui.markHintSeen
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The marketplace jobs through MarketViewModel, on the app's graph pointed at the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MarketViewModelTest {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var stub: DropBackendStub
    private val models = ArrayList<MarketViewModel>()

    @Before
    fun start() {
        stub = DropBackendStub()
        System.setProperty("drop.api.base", stub.baseUrl)
        freshGraph()
    }

    @After
    fun stop() {
        models.forEach { it.viewModelScope.cancel() }
        // The session store is one DataStore per process: leave it signed out and without a client id.
        runBlocking { AppGraph.onlineStore.clearSession(); AppGraph.onlineStore.setClientId("") }
        // The graph's online scope outlives the test: stop it, so it doesn't answer the next test's sign-in.
        AppGraph.accountManager.scope.cancel()
        stub.close()
        System.clearProperty("drop.api.base")
    }

    /** Runs the main looper until [done] holds. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Advances the looper's clock too, so the model's debounce delays run out.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /**
     * Refreshes the home about once a second until [done] holds: a sign-in change reloads it in the
     * background too, and a reload begun before the last change can land after a newer one.
     */
    private fun untilHome(vm: MarketViewModel, done: () -> Boolean) {
        var turns = 0
        until { if (turns++ % 100 == 0) vm.loadHome(true); done() }
    }

    private fun signIn(email: String) {
        runBlocking { AppGraph.onlineStore.clearSession(); AppGraph.onlineStore.setClientId("") }
        val account = AppGraph.accountManager
        account.requestOtp(email, null)
        until { account.ui.value.otpSent && !account.ui.value.busy }
        account.verifyOtp(email, stub.codeSentTo(email)!!)
        until { runBlocking { AppGraph.onlineStore.current() }.let { it.signedIn && it.email == email && it.clientId.isNotEmpty() } }
    }

    private fun model() = MarketViewModel().also { models += it }

    /** Runs [block] on the main thread's scope while the looper turns (the app's stores hop through it). */
    private fun <T> get(block: suspend () -> T): T {
        var result: Result<T>? = null
        MainScope().launch { result = runCatching { block() } }
        until { result != null }
        return result!!.getOrThrow()
    }

    /** Fills the share form and publishes it through the model, answering the verification with [verify]. */
    private fun publish(vm: MarketViewModel, entry: PublishEntry, fill: ShareForm.() -> Unit, verify: MarketPublishVerification.() -> Unit): Boolean {
        val profiles = get { AppGraph.profileRepository.profilesMeta.first() }
        val form = ShareForm(entry, null, profiles).apply(fill)
        val verification = MarketPublishVerification()
        var done = false
        vm.publish(entry, entry is PublishEntry.Edit, form, false, verification) { done = true }
        until { verification.showing }
        verification.verify()
        until { !vm.publishBusy.value }
        return done
    }

    /** [title], shared from the active profile by whoever is signed in (with Creator Sync when [sync]); its id. */
    private fun share(vm: MarketViewModel, title: String, sync: Boolean = false): String {
        val text = get { AppGraph.profileRepository.bundle(AppGraph.profileRepository.activeProfileId.first())!! }
            .let { it.copy(meta = it.meta.copy(title = title)) }.toText()
        val request = PublishRequest(null, title, "words", "", "1.0.0", listOf("words"), text, emptyList(), null, false, null, sync, false)
        return get { (vm.repo.publish(request) as MarketResult.Ok).value }
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Runs [block] on MainActivity (past onboarding) once its Market tab is tapped and shows the
     * storefront (its Home); [block] gets the tab's model (the activity's).
     */
    private fun onMarket(block: (MarketViewModel) -> Unit) {
        runBlocking { AppGraph.settingsRepository.update { it.copy(onboardingDone = true).markHintSeen("capture-choice") } }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            until { shows("Market") }
            compose.onAllNodesWithText("Market").onFirst().performClick()
            until { shows("Sequences") }
            var vm: MarketViewModel? = null
            scenario.onActivity { vm = androidx.lifecycle.ViewModelProvider(it)[MarketViewModel::class.java] }
            block(vm!!)
        }
    }

    @Test
    fun theBrowseWallScrollsToItsLastListingAndSaysNothingMatchesOnlyWhenNothingDoes() {
        signIn("maker@mail.example")
        val titles = listOf("Rain", "Drizzle", "Hail", "Sleet")
        titles.forEach { share(model(), it) }
        onMarket {
            compose.onNodeWithText("Profiles").performClick()
            until { shows("4 results") }
            titles.forEach { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(it)) }
            assertFalse(shows("Nothing matches") || shows("No listings yet."))
            compose.onNode(hasSetTextAction()).performTextInput("snow")
            until { shows("Nothing matches this filter.") }
        }
    }

    @Test
    fun aCreatorSyncShareOpensItsConsoleFromMySharesInTheAccountMenuAndFromItsDetail() {
        signIn("fan@mail.example")
        share(model(), "Drizzle")
        signIn("maker@mail.example")
        share(model(), "Blush pack", sync = true)
        val share = hasText("Blush pack") and hasClickAction()
        onMarket {
            compose.onNodeWithText("Profiles").performClick()
            until { shows("2 results") }
            // The account button (the maker's initials) leads to My Shares, whose row opens the console.
            compose.onNodeWithText("MA").performClick()
            compose.onNodeWithText("My Shares").performClick()
            until { compose.onAllNodes(share).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(share).performClick()
            until { shows("LISTENING") }
            // Back on the wall (My Shares' request left the storefront on Home), the share's detail
            // leads there too.
            Espresso.pressBack()
            Espresso.pressBack()
            until { shows("Profiles") }
            compose.onNodeWithText("Profiles").performClick()
            until { shows("2 results") }
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Blush pack"))
            compose.onNode(share).performClick()
            until { shows("Creator Sync") }
            compose.onNodeWithText("Creator Sync").performClick()
            until { shows("LISTENING") }
        }
    }

    @Test
    fun aRefusedReportKeepsItsSheetAndTextAndShowsWhy() {
        signIn("maker@mail.example")
        val id = share(model(), "Rain")
        signIn("fan@mail.example")
        onMarket {
            compose.onNodeWithText("Profiles").performClick()
            until { shows("1 result") }
            compose.onNode(hasText("Rain") and hasClickAction()).performClick()
            until { shows("More") }
            compose.onNodeWithText("More").performClick()
            compose.onNodeWithText("Report\u2026").performClick()
            val long = "spam ".repeat(101)
            compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(long)
            compose.onNode(hasText("Report") and hasClickAction()).performClick()
            until { shows("say what's wrong, up to 500 characters") }
            compose.onNode(hasSetTextAction() and hasText(long)).assertExists()
            assertTrue(stub.market.listings.getValue(id).reports.isEmpty())
            compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("spam")
            compose.onNode(hasText("Report") and hasClickAction()).performClick()
            until { stub.market.listings.getValue(id).reports == listOf("spam") && !shows("Report this share") }
        }
    }

    @Test
    fun publishNeedsTheVerificationThenShowsInMySharesAndSearchEditAndUnpublish() {
        signIn("maker@mail.example")
        val vm = model()
        val fill: ShareForm.() -> Unit = { title = "Spiral Night"; tags = listOf("hypno", "slow"); username = "maker" }
        // A closed verification publishes nothing.
        assertFalse(publish(vm, PublishEntry.New(), fill) { dismiss() })
        assertTrue(stub.market.listings.isEmpty())

        assertTrue(publish(vm, PublishEntry.New(), fill) { onToken("token") })
        until { vm.mine.value.loaded && vm.mine.value.listings.isNotEmpty() }
        val mine = vm.mine.value.listings.single()
        assertEquals("Spiral Night", mine.title)

        vm.setQuery("spiral")
        until { vm.browse.value.loaded && !vm.browse.value.loading }
        assertEquals(listOf(mine.id), vm.browse.value.listings.map { it.id })

        assertTrue(publish(vm, PublishEntry.Edit(mine.id), { title = "Spiral Day"; tags = listOf("hypno") }) { onToken(null) })
        vm.openDetail(mine.id, true)
        until { vm.detail.value.detail?.listing?.title == "Spiral Day" }

        vm.unpublish(vm.mine.value.listings.single())
        until { vm.mine.value.listings.singleOrNull()?.live == false }
        vm.setQuery("spiral day")
        until { !vm.browse.value.loading && vm.browse.value.query == "spiral day" && vm.browse.value.listings.isEmpty() }
    }

    @Test
    fun browseByTagDetailWithReviewsReportAndInstalls() {
        signIn("maker@mail.example")
        val vm = model()
        val text = get { AppGraph.profileRepository.bundle(AppGraph.profileRepository.activeProfileId.first())!! }
            .let { it.copy(meta = it.meta.copy(title = "Word Rain")) }.toText()
        fun request(version: String, id: String? = null) =
            PublishRequest(id, "Word Rain", "words", "", version, listOf("words"), text, emptyList(), null, false, null, null, false)
        val id = get { (vm.repo.publish(request("1.0.0")) as MarketResult.Ok).value }

        signIn("fan@mail.example")
        vm.toggleTag("words")
        until { vm.browse.value.loaded && !vm.browse.value.loading && vm.browse.value.tags == listOf("words") }
        assertEquals(listOf(id), vm.browse.value.listings.map { it.id })

        // Review: the stars are needed, as the server says; then write and delete one.
        vm.openDetail(id, false)
        until { vm.detail.value.detail != null }
        var answer: Boolean? = null
        vm.submitReview(id, 0, "") { answer = it }
        until { answer != null }
        assertEquals(false, answer)
        vm.submitReview(id, 4, "lovely") { answer = it }
        until { vm.detail.value.reviews.map { it.body } == listOf("lovely") }
        vm.deleteReview(id)
        until { vm.detail.value.reviews.isEmpty() }
        vm.report(id, "spam") { answer = it }
        until { stub.market.listings.getValue(id).reports == listOf("spam") }

        // Install as a copy, then update it when the maker publishes a new version.
        val before = get { AppGraph.profileRepository.profilesMeta.first().size }
        vm.installProfile(id, "Word Rain", false)
        until { id in vm.installs.value.installed }
        assertEquals(before + 1, get { AppGraph.profileRepository.profilesMeta.first().size })
        assertEquals("installed", vm.installs.value.badge(vm.browse.value.listings.single()))
        signIn("maker@mail.example")
        assertTrue(get { vm.repo.publish(request("1.1.0", id)) } is MarketResult.Ok)
        signIn("fan@mail.example")
        untilHome(vm) { vm.home.value.updates.any { it.listing.id == id } }
        vm.installProfile(id, "Word Rain", true) { null }
        untilHome(vm) { vm.home.value.updates.none { it.listing.id == id } }
        assertEquals(before + 1, get { AppGraph.profileRepository.profilesMeta.first().size })

        // An effect listing goes into the effect library.
        vm.installEffect("glitch", "Glitch")
        until { "glitch" in get { InstalledFx.ids(AppGraph.settingsRepository.current()) } }
    }

    @Test
    fun aMarketplaceLinkRaisesTheListingAndItsPrompt() {
        val vm = model()
        vm.open(AppLink.Market("maker", "abc", AppLink.Market.Mode.Install))
        assertEquals("abc" to AppLink.Market.Mode.Install, vm.linkNav.value!!.let { it.id to it.mode })
        vm.consumeLinkNav()
        assertEquals(null, vm.linkNav.value)
        // Pages and effect links raise no listing.
        vm.open(AppLink.MarketPage(AppLink.Page.Shares))
        vm.open(AppLink.Effect("glow"))
        assertEquals(null, vm.linkNav.value)
    }

    @Test
    fun aProfileWaitingForClassesTheModelLacksRaisesTheFitBannerAndMatchEverythingRewritesItsRules() {
        signIn("maker@mail.example")
        val vm = model()
        val profile = DropJson.decodeFromString(Profile.serializer(), """{"manual_effects":[{"id":"face","name":"Face",
            "when":{"kind":"nsfw","classes":["FACE_FEMALE","porn"]},"do":[{"do":"apply_effect","effect":"blush","scope":"whole_screen"}]}]}""")
        val text = ProfileBundle(ProfileMeta(id = "face-pack", title = "Face Pack", nsfwModel = "nudenet_320n"), profile).toText()
        val request = PublishRequest(null, "Face Pack", "faces", "", "1.0.0", listOf("faces"), text, emptyList(), null, false, null, null, false)
        val id = get { (vm.repo.publish(request) as MarketResult.Ok).value }
        signIn("fan@mail.example")
        NsfwFitNotices.dismiss()
        vm.installProfile(id, "Face Pack", false)
        // The settings' model (MobileNetV2) reports no FACE_FEMALE.
        until { NsfwFitNotices.current.value != null }
        val notice = NsfwFitNotices.current.value!!
        assertEquals(listOf("FACE_FEMALE"), notice.classes)
        val rule = { get { AppGraph.profileRepository.bundle(notice.profileId)!! }.profile.manualEffects.single().trigger as Trigger.Nsfw }

        runBlocking { AppGraph.settingsRepository.update { it.copy(onboardingDone = true) } }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodesWithText("Rules").fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodesWithText("Rules").onFirst().performClick()
            compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodesWithText("Match everything").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Match everything").performClick()
            until { NsfwFitNotices.current.value == null }
            // The notice clears before the save: waits, with the app still open, for the stored rule to change.
            compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); rule().classes != listOf("FACE_FEMALE", "porn") }
        }
        assertEquals(OrtNsfwDetector.GANTMAN, rule().classes)
    }

    // ----- the storefront, from MainActivity -----

    /** Two profiles and two sequences on the market (maker's, who stays signed in) and pixelate installed by him; their ids by title. */
    private fun storefrontListings(): Map<String, String> {
        signIn("maker@mail.example")
        val vm = model()
        val text = get { AppGraph.profileRepository.bundle(AppGraph.profileRepository.activeProfileId.first())!! }.toText()
        fun publish(title: String, tags: List<String>, sequence: Boolean) = title to get {
            (vm.repo.publish(PublishRequest(null, title, title.lowercase(), "", "1.0.0", tags, text, emptyList(), null, false, null, null, sequence)) as MarketResult.Ok).value
        }
        get { vm.repo.reportEffectInstalls(listOf("pixelate")) }
        return mapOf(
            publish("Alpha Rain", listOf("rain", "words"), false), publish("Beta Spiral", listOf("spiral"), false),
            publish("Gamma Steps", listOf("steps"), true), publish("Delta Loop", listOf("loop"), true),
        )
    }

    private fun settle(done: () -> Boolean) = compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    @Test
    fun theStorefrontHomeShowsItsShelves() {
        storefrontListings()
        onMarket {
            // Popular: the effects the market counts; the listings' shelves under them.
            settle { shows("\uD83D\uDD25 Popular this week") && shows("Pixelate") }
            val feed = compose.onNode(hasScrollToIndexAction())
            feed.performScrollToNode(hasText("\uD83D\uDD25 Trending rulesets"))
            feed.performScrollToNode(hasText("\uD83E\uDDE9 New scripts"))
            feed.performScrollToNode(hasText("\uD83D\uDD58 Recently updated"))
            assertTrue(shows("Delta Loop"))
        }
    }

    @Test
    fun switchingKindListsProfilesThenSequences() {
        storefrontListings()
        runBlocking { AppGraph.settingsRepository.update { it.copy(marketLayout = com.ixlaren.drop.core.model.MarketLayout.List) } }
        onMarket { vm ->
            compose.onNodeWithText("Profiles").performClick()
            settle { shows("Alpha Rain") && shows("Beta Spiral") }
            assertFalse(shows("Gamma Steps") || shows("Delta Loop"))
            compose.onNodeWithText("Sequences").performClick()
            settle { shows("Gamma Steps") && shows("Delta Loop") }
            assertFalse(shows("Alpha Rain") || shows("Beta Spiral"))
            assertEquals(MarketRepository.BrowseKind.Sequence, vm.browse.value.kind)
        }
    }

    @Test
    fun theFilterSheetNarrowsByTagAndSorts() {
        val ids = storefrontListings()
        runBlocking { AppGraph.settingsRepository.update { it.copy(marketLayout = com.ixlaren.drop.core.model.MarketLayout.List) } }
        onMarket { vm ->
            compose.onNodeWithText("Profiles").performClick()
            settle { shows("Alpha Rain") && shows("Beta Spiral") }
            compose.onNodeWithContentDescription("Advanced filters").performClick()
            settle { shows("spiral") }
            compose.onNodeWithText("spiral").performScrollTo().performClick()
            settle { shows("1 result tagged spiral") }
            assertEquals(listOf(ids["Beta Spiral"]), vm.browse.value.listings.map { it.id })
            compose.onNodeWithText("spiral").performScrollTo().performClick()
            settle { vm.browse.value.tags.isEmpty() }
            compose.onNodeWithText("New").performScrollTo().performClick()
            settle { vm.browse.value.let { it.sort == "new" && !it.loading && it.listings.size == 2 } }
            // Newest first: Beta was published after Alpha.
            assertEquals(listOf(ids["Beta Spiral"], ids["Alpha Rain"]), vm.browse.value.listings.map { it.id })
            // Clearing the filters turns creators-only and supporter-only off too.
            vm.setCreatorsOnly(true)
            vm.setSupporterOnly(true)
            vm.clearFilters()
            assertFalse(vm.browse.value.filtered)
        }
    }

    @Test
    fun theEffectsTabInstallsAnEffectIntoTheRulesLibraryAndUninstallsIt() {
        storefrontListings()
        onMarket {
            compose.onNodeWithText("Effects").performClick()
            settle { shows("Pixelate") }
            // Pixelate, the one the market counts, leads the trending order.
            compose.onNode(hasText("Install") and hasAnyAncestor(hasText("Pixelate", substring = true))).performClick()
            settle { "pixelate" in InstalledFx.ids(runBlocking { AppGraph.settingsRepository.current() }) }
            compose.onAllNodesWithText("Rules").onFirst().performClick()
            settle { shows("Effects") }
            compose.onNodeWithText("Effects").performClick()
            settle { shows("Pixelate") }
            compose.onAllNodesWithText("Market").onFirst().performClick()
            settle { shows("Sequences") }
            compose.onNodeWithText("Effects").performClick()
            settle { shows("Uninstall") }
            // The install's snackbar, over the lower rows, goes first.
            compose.mainClock.advanceTimeBy(10_000)
            compose.onNode(hasText("Uninstall") and hasAnyAncestor(hasText("Pixelate", substring = true))).performClick()
            settle { InstalledFx.ids(runBlocking { AppGraph.settingsRepository.current() }).isEmpty() }
        }
    }
}
