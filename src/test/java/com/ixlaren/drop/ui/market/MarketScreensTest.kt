package com.ixlaren.drop.ui.market

import android.content.pm.ActivityInfo
import android.os.Looper
import java.time.Duration
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.freshGraph
import com.ixlaren.drop.market.MarketResult
import com.ixlaren.drop.market.PublishRequest
import com.ixlaren.drop.stubs.DropBackendStub
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.MainViewModel
import com.ixlaren.drop.ui.NavScreen
import com.ixlaren.drop.ui.Overlay
import com.ixlaren.drop.ui.theme.DropTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The marketplace screens (MarketHome and its pages) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MarketScreensTest {
    private val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addOrUpdateActivity(
                ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName; exported = true },
            )
        }
    }).around(compose)

    lateinit var stub: DropBackendStub
    private lateinit var vm: MarketViewModel

    @Before
    fun start() {
        stub = DropBackendStub()
        System.setProperty("drop.api.base", stub.baseUrl)
        freshGraph()
    }

    @After
    fun stop() {
        vm.viewModelScope.cancel()
        runBlocking { AppGraph.onlineStore.clearSession(); AppGraph.onlineStore.setClientId("") }
        AppGraph.accountManager.scope.cancel()
        stub.close()
        System.clearProperty("drop.api.base")
    }

    /** Turns the main looper (its clock too, for the model's debounce) until [done] holds. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    private fun signIn(email: String) {
        runBlocking { AppGraph.onlineStore.clearSession(); AppGraph.onlineStore.setClientId("") }
        val account = AppGraph.accountManager
        account.requestOtp(email, null)
        until { account.ui.value.otpSent && !account.ui.value.busy }
        account.verifyOtp(email, stub.codeSentTo(email)!!)
        until { runBlocking { AppGraph.onlineStore.current() }.let { it.signedIn && it.email == email && it.clientId.isNotEmpty() } }
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private val nav = mutableStateOf<MarketNav?>(null)
    private val overlay = mutableStateOf<Overlay?>(null)
    private val navSeq = mutableIntStateOf(0)

    /** MarketHome as the app shows it on the Market tab. */
    private fun showMarket() {
        vm = MarketViewModel()
        val actions = DropAppActions(
            overlay, mutableStateOf(NavScreen.Market), nav, navSeq, mutableStateOf(null),
            mutableStateOf(null), mutableStateOf(SettingsRepository.Settings()), {}, MainViewModel(app),
            mutableStateOf(null), mutableStateOf(false), mutableStateOf(false), mutableStateOf(false), app,
            CoroutineScope(Dispatchers.Unconfined), SnackbarHostState(), mutableStateOf(null),
        )
        compose.setContent { DropTheme { MarketHome(vm, actions, nav.value, navSeq.intValue) } }
    }

    /** "Word Rain" (or [title]), published by maker from the active profile; its id. */
    private fun publishWordRain(title: String = "Word Rain"): String {
        signIn("maker@mail.example")
        val repo = MarketViewModel().also { it.viewModelScope.cancel() }.repo
        val text = runBlocking {
            AppGraph.profileRepository.bundle(AppGraph.profileRepository.activeProfileId.first())!!
        }.let { it.copy(meta = it.meta.copy(title = title)) }.toText()
        val request = PublishRequest(null, title, "words", "", "1.0.0", listOf("words"), text, emptyList(), null, false, null, null, false)
        return (runBlocking { repo.publish(request) } as MarketResult.Ok).value
    }

    @Test
    fun searchOpensTheListingWithItsReviewsAndInstallsACopyOrMergesIt() {
        val id = publishWordRain()
        signIn("fan@mail.example")
        runBlocking { MarketViewModel().also { it.viewModelScope.cancel() }.repo.putReview(5, id, "lovely rain") }
        showMarket()
        compose.onNodeWithText("Search profiles", substring = true).performTextInput("word")
        until { shows("Word Rain") }
        compose.onAllNodesWithText("Word Rain")[0].performClick()
        // The detail page: the listing's review, then the install sheet.
        until { shows("Your rating") }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("lovely rain"))
        val before = runBlocking { AppGraph.profileRepository.profilesMeta.first().size }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Install", substring = true))
        compose.onNodeWithText("Install", substring = true).performClick()
        compose.onNode(hasText("Install") and hasClickAction()).performClick()
        until { runBlocking { AppGraph.profileRepository.profilesMeta.first().size } == before + 1 }
        until { shows("Installed") }
        assertEquals(listOf(id), vm.installs.value.installed.keys.toList())
    }

    @Test
    fun signedOutMySharesSendsToTheAccountPage() {
        showMarket()
        nav.value = MarketNav("mine", "")
        navSeq.intValue++
        until { shows("Sign in to publish shares.") }
        compose.onNodeWithText("Sign in").performClick()
        assertEquals(Overlay.Account(null), overlay.value)
    }

    @Test
    fun anotherShareOfTheMakerOpensFromTheDetailPage() {
        val rain = publishWordRain()
        val drizzle = publishWordRain("Drizzle")
        signIn("fan@mail.example")
        showMarket()
        vm.open(AppLink.Market("maker", rain, AppLink.Market.Mode.View))
        until { compose.waitForIdle(); vm.detail.value.detail?.listing?.id == rain }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Drizzle"))
        compose.onNodeWithText("Drizzle").performClick()
        until { compose.waitForIdle(); vm.detail.value.detail?.listing?.id == drizzle }
    }

    @Test
    fun anInstallLinkRaisesTheSheetToMergeIntoTheProfileAndAReviewNeedsItsStars() {
        val id = publishWordRain()
        signIn("fan@mail.example")
        showMarket()
        val notices = ArrayList<String>()
        vm.viewModelScope.launch { vm.notices.collect { notices += it.first } }
        // subcontrol://marketplace/maker/<id>/install opens the listing with its install sheet.
        vm.open(AppLink.Market("maker", id, AppLink.Market.Mode.Install))
        until { shows("Merge into current") }
        compose.onNodeWithText("Merge into current").performClick()
        assertEquals(null, vm.linkPrompt.value)
        until { notices.any { it.startsWith("merged \u201cWord Rain\u201d") } }

        // Posting without stars is refused by the server, the sheet keeping what was written; with
        // them the review shows on the page.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Write"))
        compose.onNodeWithText("Write").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("calm drizzle")
        compose.onNodeWithText("Post").performClick()
        until { "pick 1 to 5 stars" in notices }
        assertTrue(stub.market.listings.getValue(id).reviews.isEmpty())
        compose.onNodeWithContentDescription("4 stars").performClick()
        compose.onNodeWithText("Post").performClick()
        until { vm.detail.value.reviews.any { it.body == "calm drizzle" } }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("calm drizzle"))
    }

    @Test
    fun sharingAProfileWaitsForTheVerificationAndACancelledOnePublishesNothing() {
        signIn("maker@mail.example")
        showMarket()
        val profile = runBlocking { AppGraph.profileRepository.activeProfileId.first() }
        // The profiles page's Share asks the market for the publish form of that profile.
        nav.value = MarketNav("publish", "profile:$profile")
        navSeq.intValue++
        until { shows("pick a username") }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("maker")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Spiral Night")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Publish"))
        until { compose.onAllNodes(hasText("Publish") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Publish") and hasClickAction()).performClick()
        // The check is in force: nothing goes out until it passes, and closing it publishes nothing.
        until { shows("Cancel") && compose.onAllNodes(hasText("Cancel") and hasClickAction()).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(hasText("Cancel") and hasClickAction()).onLast().performClick()
        until { !vm.publishBusy.value }
        assertTrue(stub.market.listings.isEmpty())
    }
}

