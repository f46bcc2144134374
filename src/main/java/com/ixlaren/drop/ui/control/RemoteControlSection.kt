package com.ixlaren.drop.ui.control

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier

import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.online.RemoteClient
import com.ixlaren.drop.ui.components.Banner
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.Tone

/**
 * Whether this phone can be reached for remote control: the app's connection to the backend
 * (RemoteClient), online, connecting, or offline and why. Shown while signed in.
 */
@Composable
fun RemoteControlSection(modifier: Modifier = Modifier) {
    val account by AppGraph.onlineStore.state.collectAsState(null)
    val socket by AppGraph.remoteClient.state.collectAsState()
    if (account?.signedIn != true) return
    when (val s = socket) {
        RemoteClient.RemoteState.Online ->
            Banner("Remote control is on: friends and your link can reach this phone.", modifier, Tone.Ok, false, FrostIcons.globe)
        RemoteClient.RemoteState.Connecting ->
            Banner("Remote control is connecting…", modifier, Tone.Mut, false, FrostIcons.globe)
        is RemoteClient.RemoteState.Offline ->
            Banner("Remote control is offline (${s.reason}).", modifier, Tone.Warn, false, FrostIcons.warning)
    }
}
