package com.ixlaren.drop.online

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.freshGraph
import com.ixlaren.drop.push.PushService
import kotlinx.coroutines.cancel
import org.robolectric.Robolectric
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountAndFriendsTest : OnlineTestSupport() {

    @Test
    fun signInWithEmailedCodeThenSignOut() {
        account.requestOtp("bad address", null)
        assertEquals("that doesn't look like an email", await(account.ui) { it.error != null }.error)

        account.requestOtp("sam@mail.example", null)
        await(account.ui) { it.otpSent && !it.busy }
        val code = stub.codeSentTo("sam@mail.example")!!
        account.verifyOtp("sam@mail.example", "%06d".format((code.toInt() + 1) % 1_000_000))
        assertEquals("wrong or expired code", await(account.ui) { it.error != null }.error)
        assertFalse(runBlocking { store.current() }.signedIn)

        account.verifyOtp("sam@mail.example", code)
        val state = await(onlineState) { it.signedIn && it.clientId.isNotEmpty() }
        assertEquals("sam@mail.example", state.email)
        assertEquals(stub.user("sam@mail.example").clientId, state.clientId)
        // /me filled the entitlements: unpaid.
        assertFalse(await(account.entitlements.state) { it != null }!!.premium)
        assertFalse(state.premium)

        account.signOut()
        val out = await(onlineState) { !it.signedIn }
        assertEquals("", out.email)
        assertEquals(state.clientId, out.clientId)
    }

    @Test
    fun friendCodeAddAndAllow() {
        signIn("ana@mail.example")
        otherAccount("bo@mail.example")
        val friends = FriendsRepository(scope, api, store)
        friends.refresh()
        assertEquals(stub.user("ana@mail.example").friendCode, await(friends.myCode) { it.isNotEmpty() })

        runBlocking {
            assertEquals("friend code format is XXXXX-XXXXX-XXXXX", friends.addFriend("nope"))
            assertEquals("that's your own code", friends.addFriend(stub.user("ana@mail.example").friendCode))
            assertEquals("no account has that code", friends.addFriend("AAAAA-AAAAA-AAAAA"))
            assertNull(friends.addFriend(stub.user("bo@mail.example").friendCode))
        }
        val bo = await(friends.friends) { it.isNotEmpty() }.single()
        assertEquals("bo", bo.name)
        assertFalse(bo.allowTrigger)

        friends.setAllowTrigger(bo.userId, true)
        val grant = stub.user("ana@mail.example").id to bo.userId
        runBlocking { withTimeout(30_000) { while (stub.friends[grant]?.allowTrigger != true) delay(20) } }
        friends.refresh()
        assertTrue(await(friends.friends) { it.single().allowTrigger }.single().allowTrigger)
    }

    @Test
    fun aNewPushTokenIsRegisteredWithThisClientAndSignOutClearsIt() {
        freshGraph()
        signIn("sam@mail.example")
        val sam = stub.user("sam@mail.example")
        // The host's part: firebase-messaging hands the app's messaging service a new token.
        Robolectric.buildService(PushService::class.java).create().get().onNewToken("fcm-token-1")
        runBlocking { withTimeout(30_000) { while (sam.pushToken != "fcm-token-1") delay(20) } }

        AppGraph.accountManager.signOut()
        await(onlineState) { !it.signedIn }
        assertNull(sam.pushToken)
        AppGraph.accountManager.scope.cancel()
    }
}
