package com.ixlaren.drop.ui.account

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.ui.OnlineScreenSupport
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountScreenTest : OnlineScreenSupport() {
    @Test
    fun signInWithTheEmailedCodeOnTheAccountPage() {
        var closed = false
        compose.setContent { AccountScreen(actions(), { closed = true }, null) }
        compose.onNode(hasSetTextAction()).performTextInput("sam@mail.example")
        compose.onNodeWithText("Send code").performClick()
        waitFor("Verify")
        val code = stub.codeSentTo("sam@mail.example")!!
        // A wrong code is refused with the account manager's words, and nobody is signed in.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("%06d".format((code.toInt() + 1) % 1_000_000))
        compose.onNodeWithText("Verify").performClick()
        waitFor("wrong or expired code")
        assertFalse(runBlocking { AppGraph.onlineStore.current() }.signedIn)

        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement(code)
        compose.onNodeWithText("Verify").performClick()
        waitFor("Sign out")
        compose.onNodeWithText("sam@mail.example").assertExists()
        // /me filled the entitlements: unpaid.
        compose.waitUntil(30_000) { AppGraph.accountManager.entitlements.state.value != null }
        assertFalse(AppGraph.accountManager.entitlements.state.value!!.premium)

        compose.onNodeWithText("Sign out").performClick()
        assertEquals(true, closed)
        // Signed out, the page shows the sign-in frame again.
        waitFor("Send code")
    }
}
