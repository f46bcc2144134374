package com.ixlaren.drop.integrations

import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.engine.EngineEvent
import com.ixlaren.drop.core.engine.EngineRuntime
import com.ixlaren.drop.core.service.EngineGateway
import com.ixlaren.drop.freshGraph
import com.ixlaren.drop.integrations.PuppyClickerClient.StreamState
import com.ixlaren.drop.stubs.PuppyClickerStandIn
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's PuppyClicker client (started by bootstrapAppGraph) on the stream stand-in. */
@RunWith(RobolectricTestRunner::class)
class PuppyClickerTest {
    private val stream = PuppyClickerStandIn("pc-key")

    @After fun stop() {
        EngineGateway.runtime = null
        stream.close()
    }

    private suspend fun until(what: () -> Boolean) = withTimeout(30_000) { while (!what()) delay(20) }

    @Test
    fun clicksOnTheStreamBecomePuppyClickEvents() = runBlocking {
        freshGraph()
        val runtime = EngineRuntime()
        EngineGateway.runtime = runtime
        // A key the stream rejects parks the client until the key changes.
        AppGraph.settingsRepository.update { it.copy(puppyclickerKey = "bad", puppyclickerStreamUrl = stream.url) }
        until { PuppyClicker.client.state.value == StreamState.REJECTED }
        AppGraph.settingsRepository.update { it.copy(puppyclickerKey = "pc-key") }
        until { PuppyClicker.client.state.value == StreamState.CONNECTED && stream.open == 1 }

        stream.click("c1")
        assertEquals(EngineEvent.PuppyClick, withTimeout(30_000) { runtime.events.receive() })
        // A click PuppyClicker held back for do-not-disturb, or one the socket already fired, is dropped.
        PuppyClicker.client.acceptClickId = { it != "c3" }
        stream.click("c2", dndSuppressed = true)
        stream.click("c3")
        stream.click("c4")
        assertEquals(EngineEvent.PuppyClick, withTimeout(30_000) { runtime.events.receive() })
        delay(200)
        assertNull(runtime.events.tryReceive().getOrNull())
    }
}
