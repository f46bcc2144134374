package com.ixlaren.drop.ui.friends

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.market.CreatorSyncListings
import com.ixlaren.drop.ui.components.Banner
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.Tone
import kotlinx.coroutines.launch

/** While Creator Sync is on and the active profile came from a Creator Sync share: its creator can fire here. */
@Composable
fun CreatorSyncBanner(modifier: Modifier = Modifier) {
    val account by AppGraph.onlineStore.state.collectAsState(null)
    val activeId by AppGraph.profileRepository.activeProfileId.collectAsState(null)
    val metas by AppGraph.profileRepository.profilesMeta.collectAsState(emptyList())
    val known by CreatorSyncListings.known.collectAsState()
    val scope = rememberCoroutineScope()
    val listing = metas.firstOrNull { it.id == activeId }?.market?.listingId
    if (account?.signedIn != true || account?.creatorBroadcasts != true || listing == null || known[listing] != true) return
    Banner("Creator Sync is on: the creator of this profile can fire its rules here.", modifier, Tone.Acc, false, FrostIcons.link) {
        TextButton(onClick = { scope.launch { AppGraph.onlineStore.setCreatorBroadcasts(false) } }) { Text("Turn off") }
    }
}

/** The last message a creator of a followed share sent, until dismissed. */
@Composable
fun CreatorMessageBanner(modifier: Modifier = Modifier) {
    val message by AppGraph.creatorSync.message.collectAsState()
    val (creator, text) = message ?: return
    Banner("$creator: $text", modifier, Tone.Acc, true, FrostIcons.bell) {
        TextButton(onClick = { AppGraph.creatorSync.message.value = null }) { Text("Dismiss") }
    }
}
