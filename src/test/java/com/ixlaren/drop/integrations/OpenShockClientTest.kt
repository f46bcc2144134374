package com.ixlaren.drop.integrations

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.ixlaren.drop.core.engine.EngineAction
import com.ixlaren.drop.core.model.ShockKind
import com.ixlaren.drop.data.SettingsRepositoryImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.ixlaren.drop.stubs.OpenShockStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OpenShockClientTest {
    @get:Rule val tmp = TemporaryFolder()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val server = OpenShockStandIn("tok-1", listOf("sh-1" to "Collar", "sh-2" to ""))

    @After fun tearDown() {
        server.close()
        scope.cancel()
    }

    private fun settings(token: String): SettingsRepositoryImpl = runBlocking {
        val repo = SettingsRepositoryImpl(PreferenceDataStoreFactory.create(scope = scope) { File(tmp.root, "$token.preferences_pb") })
        repo.update {
            it.copy(openShockEnabled = true, openShockToken = token, openShockApiServer = server.url + "/", openShockCooldownMs = 10_000L)
        }
        repo
    }

    @Test
    fun actionFetchesShockersAndSendsControlThenTheGapRefusesASecond() = runBlocking {
        val client = OpenShockClient(settings("tok-1"))
        client.onAction(EngineAction.OpenShock(ShockKind.Shock, 40, 1_500L))

        assertEquals(listOf("GET /1/shockers/own", "POST /2/shockers/control"), server.hits.map { "${it.method} ${it.path}" })
        assertEquals(listOf("Collar", "Shocker"), client.shockers.value.map { it.name })
        val shocks = JSONObject(server.hits[1].body).getJSONArray("shocks")
        assertEquals(2, shocks.length())
        val first = shocks.getJSONObject(0)
        assertEquals("sh-1", first.getString("id"))
        assertEquals("Shock", first.getString("type"))
        assertEquals(40, first.getInt("intensity"))
        assertEquals(1_500, first.getInt("duration"))

        // Inside the 10 s gap a second shock is refused and nothing is sent; a Stop still goes through.
        val second = client.attempt(ShockKind.Shock, 50, 1_000L)
        assertTrue(second is ShockOutcome.Gap && second.retryInMs in 1..10_000L)
        assertEquals(2, server.hits.size)
        assertEquals(ShockOutcome.Fired, client.attempt(ShockKind.Stop, 0, 300L))
        assertEquals("Stop", JSONObject(server.hits.last().body).getJSONArray("shocks").getJSONObject(0).getString("type"))
    }

    @Test
    fun noTokenOrARejectedTokenIsUnavailable() = runBlocking {
        assertEquals(ShockOutcome.Unavailable, OpenShockClient(settings("")).attempt(ShockKind.Vibrate, 20, 1_000L))
        assertTrue(server.hits.isEmpty())

        // A token the server rejects finds no shockers, so nothing fires.
        assertEquals(ShockOutcome.Unavailable, OpenShockClient(settings("wrong")).attempt(ShockKind.Vibrate, 20, 1_000L))
        assertEquals(listOf("GET /1/shockers/own"), server.hits.map { "${it.method} ${it.path}" })
    }
}
