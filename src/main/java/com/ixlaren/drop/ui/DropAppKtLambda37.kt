/*
 * Draws the top chrome: a column with either a sub bar or the main app bar, and the session strip
 * always below it. The constructor takes states the caller holds, and invoke reads their values
 * during composition, so a change to any of them recomposes this block. Every state is star-typed
 * and cast on read, so each must hold the type invoke casts it to.
 */
package com.ixlaren.drop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.service.ServiceState
import com.ixlaren.drop.online.OnlineStore
import com.ixlaren.drop.ui.components.FrostAppBar
import com.ixlaren.drop.ui.components.FrostSubBar
import com.ixlaren.drop.ui.components.PowerState
import com.ixlaren.drop.ui.shell.SessionStrip

class DropAppKtLambda37(
    public val powerState: PowerState,
    public val onPowerClick: () -> Unit,
    public val actions: DropAppActions,
    public val subChromeState: MutableState<*>,
    public val screenState: MutableState<*>,
    onlineState: State<*>,
    public val avatarClickState: MutableState<*>,
    appBarLevelState: State<*>,
    public val serviceState: State<*>,
    sessionsState: State<*>,
) {
    public val onlineState: State<*> = onlineState
    public val appBarLevelState: State<*> = appBarLevelState
    public val sessionsState: State<*> = sessionsState

    @Composable
    public operator fun invoke() {
        Column(Modifier, Arrangement.Top, Alignment.Start) {
            val subChrome = subChromeState.value as SubChrome?
            if (subChrome != null) {
                // A non-null sub chrome replaces the app bar entirely and supplies the title, back
                // action and crumb.
                FrostSubBar(subChrome.title, subChrome.onBack, Modifier, subChrome.crumb, this@DropAppKtLambda37.powerState, this@DropAppKtLambda37.onPowerClick)
            } else {
                // A screen with no fixedLabel is titled "Control".
                val screen = (screenState.value as NavScreen).fixedLabel ?: "Control"
                val value = onlineState.value
                val online = value as OnlineStore.OnlineState?
                val profile = avatarInitials(online?.username, online?.email)
                val avatar = online?.avatarUrl
                // remember has no keys, so the first DropAppLambda5 built here, holding this
                // avatarClickState, is kept across recompositions.
                val onAvatarClick: () -> Unit = remember { DropAppLambda5(10, avatarClickState as MutableState<Any?>) }
                val appBarLevel = appBarLevelState.value as Int
                // The bell action exists only while signed in.
                val onBellClick: (() -> Unit)? = if ((onlineState.value as OnlineStore.OnlineState?)?.signedIn == true) {
                    val notifications = AppGraph.notifications
                    // Keyed on the notifications object, so the same open reference survives
                    // recompositions until that object changes.
                    remember(notifications) { notifications::open }
                } else {
                    null
                }
                FrostAppBar(screen, Modifier, profile, avatar, onAvatarClick, this@DropAppKtLambda37.powerState, this@DropAppKtLambda37.onPowerClick, appBarLevel, onBellClick)
            }
            // It comes after the if/else, so it appears under either bar.
            SessionStrip(serviceState.value as ServiceState, sessionsState.value as List<*>, this@DropAppKtLambda37.actions)
        }
    }
}
