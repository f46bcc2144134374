package com.ixlaren.drop.ui.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.components.Avatar
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.onboarding.AddFriendRow
import com.ixlaren.drop.ui.onboarding.MyCodeRow

/** Up to two initials of [name], upper-cased: "Bo Lind" gives "BL", "ana" gives "A". */
fun initialsOf(name: String): String =
    name.split(' ', '_', '-', '.').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }

/**
 * The Friends tab: your own code, adding a friend by theirs, each friend with the switch that
 * lets them trigger your rules, and the recent fires friends or creators pushed here.
 */
@Composable
fun FriendsTab(model: FriendsViewModel, actions: DropAppActions) {
    val account by model.account.collectAsState()
    val myCode by model.myCode.collectAsState()
    val friends by model.friends.collectAsState()
    val fired by model.fired.collectAsState()
    val busy by model.busy.collectAsState()
    var addError by remember { mutableStateOf<String?>(null) }
    val creations by model.console.creations.collectAsState()
    val console by model.console.page.collectAsState()
    LaunchedEffect(model) { model.messages.collect { actions.message(it) } }
    // A creator's Creator Sync shares, each opening its console below.
    LaunchedEffect(model, account.signedIn) { if (account.signedIn) model.console.loadCreations() }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (!account.signedIn) {
            Note("sign in to add friends and let them control you")
            FrostButton("Sign in", onClick = actions::openAccount, fill = true)
            return@Column
        }
        SectionLabel("friends")
        FrostRows {
            MyCodeRow(myCode.orEmpty())
            AddFriendRow(!busy, addError) { code -> model.addFriend(code) { addError = it; if (it == null) CreatorSyncTabAddedLambda(model)(it) } }
            for (friend in friends) {
                FrostRow(
                    friend.name,
                    subtitle = if (friend.allowTrigger) "can control me" else if (friend.online) "online" else "offline",
                    trailing = {
                        Avatar(initialsOf(friend.name), seed = friend.userId, avatarUrl = friend.avatarUrl)
                        FriendsTabLambda23(friend.allowTrigger, { model.setAllowTrigger(friend.userId, it as Boolean) }, 2)
                    },
                )
            }
        }
        // As a follower: whether creators of installed Creator Sync shares may fire on this phone.
        FrostRows {
            FrostRow(
                "Creator Sync",
                subtitle = "creators of shares you installed can fire their rules here",
                trailing = {
                    FriendsTabLambda23(account.creatorBroadcasts, { on -> model.console.scope.launch { AppGraph.onlineStore.setCreatorBroadcasts(on as Boolean) } }, 2)
                },
            )
        }
        if (creations.items.isNotEmpty()) {
            CreatorSyncTab(model, model::viewCreatorLibrary)
            if (console.listingId != null) CreatorFirePage(model)
        }
        if (fired.isNotEmpty()) {
            SectionLabel("fired here")
            FrostRows { fired.forEach { FrostRow(it.name ?: it.ruleId, subtitle = "${it.who} · ${it.ago}") } }
        }
    }
}
