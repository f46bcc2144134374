package com.ixlaren.drop.online

import android.os.Looper
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.model.DropJson
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.service.FireLog
import com.ixlaren.drop.freshGraph
import com.ixlaren.drop.service.DropService
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A friend's trigger relayed by the backend over the client socket fires the rule in the running session. */
@RunWith(RobolectricTestRunner::class)
class RemoteRelayTest : OnlineTestSupport() {
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun call(token: String, userId: String, ruleId: String) = runBlocking {
        val body = JsonObject(mapOf("rule_id" to JsonPrimitive(ruleId)))
        api.post("/friends/$userId/call", JsonObject(mapOf("method" to JsonPrimitive("TriggerRule"), "body" to body)), token)
    }

    @Test
    fun friendTriggerOverTheSocketFiresTheRule() {
        freshGraph()
        runBlocking {
            AppGraph.profileRepository.save(DropJson.decodeFromString(Profile.serializer(), """{"levels":[{"id":"l0","name":"Soft","rules":[]}],
                "manual_effects":[{"id":"m","name":"Blush","when":{"kind":"manual"},"do":[{"do":"apply_effect","effect":"blush","scope":"whole_screen"}]}]}"""))
        }
        val service = Robolectric.buildService(DropService::class.java).create()
        service.startCommand(0, 1)
        until { DropService.state.value.running }

        signIn("sub@mail.example")
        val sub = stub.user("sub@mail.example")
        val bo = otherAccount("bo@mail.example")
        val cy = otherAccount("cy@mail.example")
        val friends = FriendsRepository(scope, api, store)
        runBlocking {
            assertEquals(null, friends.addFriend(stub.user("bo@mail.example").friendCode))
            assertEquals(null, friends.addFriend(stub.user("cy@mail.example").friendCode))
        }
        friends.setAllowTrigger(stub.user("bo@mail.example").id, true)
        until { stub.friends[sub.id to stub.user("bo@mail.example").id]?.allowTrigger == true }

        // The app's chain as bootstrapAppGraph wires it (responder and control target behind the remote
        // client), connected once the shared session store is signed in.
        val client = AppGraph.remoteClient
        until { client.isOnline && stub.sockets.conns.containsKey(sub.id) }
        // With the control target wired the app advertises the control methods (version 2).
        until { stub.sockets.conns[sub.id]!!.frames.any { "control_capabilities" in it && "\"version\":2" in it } }

        val fired = call(bo, sub.id, "m")
        assertEquals(200, fired.status)
        until { DropService.liveRules.value == setOf("m") }
        assertEquals(FireLog.Source.Friend("bo"), FireLog.entries.value.first().source)

        // Not allowed by the sub: the backend refuses; an unknown rule is refused by the app.
        assertEquals(403, call(cy, sub.id, "m").status)
        assertEquals(404, call(bo, sub.id, "nope").status)
        service.destroy()
    }

    @Test
    fun aFriendsFireStopsWhenItsControlSessionEnds() {
        freshGraph()
        runBlocking {
            AppGraph.profileRepository.save(DropJson.decodeFromString(Profile.serializer(), """{"levels":[{"id":"l0","name":"Soft","rules":[]}],
                "manual_effects":[{"id":"m","name":"Blush","when":{"kind":"manual"},"do":[{"do":"apply_effect","effect":"blush","scope":"whole_screen"}]}]}"""))
        }
        val service = Robolectric.buildService(DropService::class.java).create()
        service.startCommand(0, 1)
        until { DropService.state.value.running }
        signIn("sub@mail.example")
        val sub = stub.user("sub@mail.example")
        val bo = otherAccount("bo@mail.example")
        val boId = stub.user("bo@mail.example").id
        val friends = FriendsRepository(scope, api, store)
        runBlocking { assertEquals(null, friends.addFriend(stub.user("bo@mail.example").friendCode)) }
        friends.setAllowTrigger(boId, true)
        until { stub.friends[sub.id to boId]?.allowTrigger == true }
        until { AppGraph.remoteClient.isOnline && stub.sockets.conns.containsKey(sub.id) }

        // Bo's fire is owned by his control session (fs-<id> at the stand-in)...
        assertEquals(200, call(bo, sub.id, "m").status)
        until { DropService.liveRules.value == setOf("m") }
        // ...and when the backend ends that session, the effects it started go with it.
        val source = JsonObject(mapOf("kind" to JsonPrimitive("control"), "via" to JsonPrimitive("friend"),
            "viewer_id" to JsonPrimitive("friend:$boId"), "control_session_id" to JsonPrimitive("fs-$boId")))
        var ended: Pair<Int, JsonObject>? = null
        // The relay waits for the app's answer, and the session loop runs on the main looper.
        Thread { ended = stub.sockets.call(sub.id, "StopControlSession", JsonObject(mapOf("control_session_id" to JsonPrimitive("fs-$boId"), "source" to source))) }.start()
        until { ended != null }
        assertEquals(200, ended!!.first)
        assertEquals("1", ended!!.second["stopped"].toString())
        until { DropService.liveRules.value.isEmpty() }
        service.destroy()
    }

    @Test
    fun aPuppyClickerClickOverTheSocketFiresTheLinkedRuleAndTheLinkReportsAvailability() {
        freshGraph()
        runBlocking {
            AppGraph.profileRepository.save(DropJson.decodeFromString(Profile.serializer(), """{"levels":[{"id":"l0","name":"Soft","rules":[
                {"id":"p","name":"Pup","when":{"kind":"puppyclicker"},"do":[{"do":"apply_effect","effect":"blush","scope":"whole_screen"}],
                 "lifetime":{"until":"for","duration_ms":60000}}]}]}"""))
        }
        val service = Robolectric.buildService(DropService::class.java).create()
        service.startCommand(0, 1)
        until { DropService.state.value.running }

        signIn("sub@mail.example")
        val sub = stub.user("sub@mail.example")
        // The link's beat on the app's socket: powered, and a rule waits for clicks.
        until {
            val frames = stub.sockets.conns[sub.id]?.frames?.let { synchronized(it) { it.toList() } }.orEmpty()
            frames.any { "\"type\":\"availability\"" in it && "\"powered\":true" in it && "\"wants_clicks\":true" in it }
        }
        stub.sockets.conns[sub.id]!!.send("""{"type":"puppyclicker_click","id":"k1","from":"pup","at":1}""")
        until { DropService.liveRules.value == setOf("p") }
        service.destroy()
    }
}
