package com.ixlaren.drop.ui.account

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.ui.OnlineScreenSupport
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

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
        // The profile tab has loaded: its form pushes Sign out down, and a click at its old place is lost.
        waitFor("Change avatar")
        // /me filled the entitlements: unpaid.
        compose.waitUntil(30_000) { AppGraph.accountManager.entitlements.state.value != null }
        assertFalse(AppGraph.accountManager.entitlements.state.value!!.premium)

        compose.onNodeWithText("Sign out").performScrollTo().performClick()
        assertEquals(true, closed)
        // Signed out, the page shows the sign-in frame again.
        waitFor("Send code")
    }

    /** Signs [email] in and opens the account page on [tab]; the page's close lands in [closed]. */
    private fun openSignedIn(email: String, tab: String?, closed: BooleanArray = BooleanArray(1)) {
        signIn(email)
        compose.setContent { AccountScreen(actions(), { closed[0] = true }, tab) }
    }

    @Test
    fun profileTabSavesTheNameAndAPickedAvatarToTheBackend() {
        openSignedIn("pia@mail.example", null)
        // No public profile yet: the username is open to pick.
        waitFor("Change avatar")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("pia_x")
        compose.onNodeWithText("Change avatar").performScrollTo().performClick()
        // The photo picker answers with an image the content resolver holds.
        val activity = (compose as AndroidComposeTestRule<*, *>).activity as ComponentActivity
        val picked = Uri.parse("content://media.example/picked/1")
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(png))
        until { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(picked))
        val model = androidx.lifecycle.ViewModelProvider(activity)[AccountViewModel::class.java]
        until { model.profile.value.avatarPayload != null }

        compose.onNodeWithText("Save profile").performScrollTo().performClick()
        val user = stub.user("pia@mail.example")
        until { synchronized(stub) { user.id in stub.market.avatars } }
        assertEquals("pia_x", user.name)
        assertEquals("image/jpeg", stub.market.avatars.getValue(user.id).second)
        // Read back, the name is the account's for good.
        until { model.profile.value.usernameLocked }
    }

    @Test
    fun planTabShowsTheUnpaidPlanAndTheRecheckReadsThePurchase() {
        openSignedIn("bo@mail.example", "subscription")
        waitFor("Free")
        compose.onNodeWithText("Supporter").assertDoesNotExist()
        // Bought meanwhile: "I already bought it" reads the entitlements again.
        synchronized(stub) { stub.user("bo@mail.example").premium = true }
        compose.onNodeWithText("I already bought it").performScrollTo().performClick()
        waitFor("Supporter")
    }

    @Test
    fun creatorsTabSendsAnApplicationButNotABlankOne() {
        openSignedIn("cy@mail.example", "creators")
        waitFor("Apply for creator")
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithText("Apply for creator").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("I draw comics, links on my site")
        compose.onNodeWithText("Apply for creator").performScrollTo().performClick()
        waitFor("Application received")
        assertEquals("I draw comics, links on my site", stub.user("cy@mail.example").creatorApplication)
    }

    @Test
    fun dangerTabDeletesTheAccountOnTheSecondPressAndSignsOut() {
        val closed = BooleanArray(1)
        openSignedIn("di@mail.example", "danger", closed)
        waitFor("Delete account")
        compose.onNodeWithText("Delete account").performScrollTo().performClick()
        compose.onNodeWithText("Press again to delete").performScrollTo().performClick()
        until { closed[0] }
        assertFalse(runBlocking { AppGraph.onlineStore.current() }.signedIn)
        assertNull(synchronized(stub) { stub.users["di@mail.example"] })
        assertTrue(stub.tokens.isEmpty())
    }
}
