package com.ixlaren.drop.online

import androidx.test.core.app.ApplicationProvider
import com.ixlaren.drop.stubs.DropBackendStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Before
import org.robolectric.annotation.Config

/** The backend stand-in, the app's DropApi pointed at it by its setting, and one signed-in account. */
// A plain Application: the app's own graph (DropApplication) would share the online store with these.
@Config(application = android.app.Application::class)
abstract class OnlineTestSupport {
    lateinit var stub: DropBackendStub
    lateinit var api: DropApi
    lateinit var store: OnlineStore
    lateinit var account: AccountManager
    lateinit var onlineState: StateFlow<OnlineStore.OnlineState>
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Before
    fun startBackend() {
        stub = DropBackendStub()
        System.setProperty("drop.api.base", stub.baseUrl)
        api = DropApi()
        store = OnlineStore(ApplicationProvider.getApplicationContext())
        // One collector for the whole test: a DataStore collector that starts while an edit is in
        // flight reads the file unlocked, and on the JVM the edit's replace unlinks it first.
        // The DataStore is one per process: start each test signed out and without a client id.
        onlineState = runBlocking { store.clearSession(); store.setClientId(""); store.state.stateIn(scope) }
        account = AccountManager(scope, api, store)
    }

    @After
    fun stopBackend() {
        scope.cancel()
        // The online DataStore outlives the test's application: sign out and drop the client id
        // (registered with this stand-in only) for the next test.
        runBlocking { store.clearSession(); store.setClientId("") }
        stub.close()
        System.clearProperty("drop.api.base")
    }

    fun <T> await(flow: Flow<T>, what: (T) -> Boolean): T = runBlocking { withTimeout(30_000) { flow.first(what) } }

    /** Signs [email] in through the account manager with the code the stand-in mailed. */
    fun signIn(email: String) {
        account.requestOtp(email, null)
        await(account.ui) { it.otpSent && !it.busy }
        account.verifyOtp(email, stub.codeSentTo(email)!!)
        await(onlineState) { it.signedIn && it.email == email && it.clientId.isNotEmpty() }
    }

    /** A second account, signed in with plain DropApi calls; returns its token. */
    fun otherAccount(email: String): String = runBlocking {
        api.post("/auth/otp/request", JsonObject(mapOf("email" to JsonPrimitive(email))), null)
        val body = JsonObject(mapOf("email" to JsonPrimitive(email), "code" to JsonPrimitive(stub.codeSentTo(email)!!)))
        api.post("/auth/otp/verify", body, null).body!!["token"]!!.jsonPrimitive.content
    }
}
