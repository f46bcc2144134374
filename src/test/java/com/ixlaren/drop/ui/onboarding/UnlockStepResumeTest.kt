package com.ixlaren.drop.ui.onboarding

import android.app.Application
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.data.SettingsRepositoryImpl
import com.ixlaren.drop.online.AccountManager
import com.ixlaren.drop.online.DropApi
import com.ixlaren.drop.online.OnlineStore
import com.ixlaren.drop.stubs.DropBackendStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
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

/**
 * The setup's unlock step coming back to the front, against the backend stand-in. Its effects
 * resume on the test's scheduler, which the main thread runs: with the compose rule's default
 * (unconfined) one, the recheck's answer, back from the network, moved the pager on that thread.
 */
@RunWith(RobolectricTestRunner::class)
class UnlockStepResumeTest {
    private val tmp = TemporaryFolder()

    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    // The compose rule starts a ComponentActivity, which the app's manifest doesn't declare.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(tmp).around(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addOrUpdateActivity(
                ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName; exported = true },
            )
        }
    }).around(compose)

    private lateinit var backend: DropBackendStub
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Before
    fun freshInstall() {
        backend = DropBackendStub()
        System.setProperty("drop.api.base", backend.baseUrl)
        AppGraph.settingsRepository = SettingsRepositoryImpl(
            PreferenceDataStoreFactory.create(scope = scope) { File(tmp.root, "settings.preferences_pb") },
        )
        AppGraph.dropApi = DropApi()
        AppGraph.onlineStore = OnlineStore(ApplicationProvider.getApplicationContext())
        runBlocking { AppGraph.onlineStore.clearSession() }
        AppGraph.accountManager = AccountManager(scope, AppGraph.dropApi, AppGraph.onlineStore)
    }

    @After
    fun stop() {
        // Leave the one session store of the process signed out, turning the main looper while
        // the account work stops.
        val done = CoroutineScope(Dispatchers.IO).launch {
            scope.coroutineContext[Job]!!.cancelAndJoin()
            AppGraph.onlineStore.clearSession()
            AppGraph.onlineStore.setClientId("")
        }
        val end = System.currentTimeMillis() + 30_000
        while (!done.isCompleted && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        backend.close()
        System.clearProperty("drop.api.base")
    }

    private fun waitFor(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(text) and hasClickAction()).performClick()
    }

    @Test
    fun comingBackToTheUnlockStepAfterBuyingMovesOn() {
        val resume = mutableIntStateOf(0)
        compose.setContent { OnboardingFlow(resume.intValue) { } }
        click("Someone controls me")
        click("Next")
        waitFor("Android quirks")
        click("Next")
        waitFor("Log in to let others control your phone.")
        compose.onNode(hasSetTextAction()).performTextInput("ana@mail.example")
        click("Send code")
        waitFor("Sent to ana@mail.example")
        compose.onNode(hasSetTextAction()).performTextInput(backend.codeSentTo("ana@mail.example")!!)
        click("Sign in")
        waitFor("Subscribe or buy on itch to use Sub Control Mobile")
        // Bought on itch meanwhile; the app comes back to the front.
        backend.user("ana@mail.example").premium = true
        compose.runOnUiThread { resume.intValue++ }
        waitFor("Add a friend")
    }
}
