package com.ixlaren.drop.ui.friends

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.ui.OnlineScreenSupport
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FriendsTabTest : OnlineScreenSupport() {
    @Test
    fun ownCodeAddByCodeAndAllowOnTheFriendsTab() {
        signIn("ana@mail.example")
        // A second account, made with plain calls: its friend code is what Ana types.
        runBlocking {
            val bo = JsonObject(mapOf("email" to JsonPrimitive("bo@mail.example")))
            AppGraph.dropApi.post("/auth/otp/request", bo, null)
            AppGraph.dropApi.post("/auth/otp/verify", JsonObject(bo + ("code" to JsonPrimitive(stub.codeSentTo("bo@mail.example")!!))), null)
        }
        val model = FriendsViewModel()
        compose.setContent { FriendsTab(model, actions()) }
        compose.onNodeWithText("Show").performClick()
        waitFor(stub.user("ana@mail.example").friendCode)

        compose.onNode(hasSetTextAction()).performTextInput("nope")
        compose.onNodeWithText("Add").performClick()
        waitFor("friend code format is XXXXX-XXXXX-XXXXX")
        compose.onNode(hasSetTextAction()).performTextReplacement(stub.user("bo@mail.example").friendCode)
        compose.onNodeWithText("Add").performClick()
        waitFor("bo")
        // The shell's snackbar says so.
        until { snackbar.currentSnackbarData?.visuals?.message == "Added" }

        compose.onAllNodes(isToggleable())[0].performClick()
        val grant = stub.user("ana@mail.example").id to stub.user("bo@mail.example").id
        until { synchronized(stub) { stub.friends[grant]?.allowTrigger == true } }
        waitFor("can control me")

        // As a follower, opting out of Creator Sync (the second switch) is stored for CreatorSync.
        compose.onAllNodes(isToggleable())[1].performClick()
        until { !model.account.value.creatorBroadcasts }
    }
}
