package com.ixlaren.drop.ui

import android.content.pm.ActivityInfo
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.freshGraph
import com.ixlaren.drop.stubs.DropBackendStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/** A screen test on the app's graph, its DropApi pointed at the backend stand-in (signed out at start and end). */
abstract class OnlineScreenSupport {
    val compose = createComposeRule()
    val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    lateinit var stub: DropBackendStub
    val snackbar = SnackbarHostState()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addOrUpdateActivity(
                ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName; exported = true },
            )
            stub = DropBackendStub()
            System.setProperty("drop.api.base", stub.baseUrl)
            freshGraph()
            runBlocking { AppGraph.onlineStore.clearSession(); AppGraph.onlineStore.setClientId("") }
        }

        override fun after() {
            // The store's edits may hop through the main looper: turn it while they run.
            val done = CoroutineScope(Dispatchers.IO).launch { AppGraph.onlineStore.clearSession(); AppGraph.onlineStore.setClientId("") }
            val end = System.currentTimeMillis() + 30_000
            while (!done.isCompleted && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            AppGraph.accountManager.scope.cancel()
            stub.close()
            System.clearProperty("drop.api.base")
        }
    }).around(compose)

    /** The shell's actions; messages land in [snackbar]. */
    fun actions() = DropAppActions(
        mutableStateOf(null), mutableStateOf(NavScreen.Home), mutableStateOf(null), mutableIntStateOf(0), mutableStateOf(null),
        mutableStateOf(null), mutableStateOf(SettingsRepository.Settings()), {}, MainViewModel(app),
        mutableStateOf(null), mutableStateOf(false), mutableStateOf(false), mutableStateOf(false), app,
        CoroutineScope(Dispatchers.Main), snackbar, mutableStateOf(null),
    )

    fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for [done], turning the main looper (the view models' coroutines resume there). */
    fun until(done: () -> Boolean) = compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /** Signs [email] in through the app's account manager with the code the stand-in mailed. */
    fun signIn(email: String) {
        val account = AppGraph.accountManager
        account.requestOtp(email, null)
        compose.waitUntil(30_000) { account.ui.value.otpSent && !account.ui.value.busy }
        account.verifyOtp(email, stub.codeSentTo(email)!!)
        compose.waitUntil(30_000) { runBlocking { AppGraph.onlineStore.current() }.let { it.signedIn && it.email == email } }
    }
}
