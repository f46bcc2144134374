package com.ixlaren.drop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixlaren.drop.online.OnlineStore
import com.ixlaren.drop.ui.control.ControlLogTab
import com.ixlaren.drop.ui.control.ControlMeTab
import com.ixlaren.drop.ui.control.DiscordPage
import com.ixlaren.drop.ui.control.toys.ToyMaxPage
import com.ixlaren.drop.ui.control.toys.ToysSection
import com.ixlaren.drop.ui.friends.FriendsTab
import com.ixlaren.drop.ui.home.HomeScreen
import com.ixlaren.drop.ui.market.MarketHome
import com.ixlaren.drop.ui.rules.RulesHome
import com.ixlaren.drop.ui.settings.SettingsScreen
import com.ixlaren.drop.unlock.MobileUnlock
import com.ixlaren.drop.unlock.UnlockPromptHost

/** The selected tab's screen under the app bar. Tabs whose screens are not in yet show nothing. */
@Composable
internal fun MainScreens(
    padding: PaddingValues,
    screen: NavScreen,
    actions: DropAppActions,
    index: Int,
    overlayOpen: Boolean,
    navTab: Int,
    onNavTab: (Int) -> Unit,
    deepSection: Pair<Int, List<String>>,
    pendingBrowser: String?,
    onBrowserShown: () -> Unit,
    fourth: NavSlot?,
    online: OnlineStore.OnlineState?,
    onMessage: (String) -> Unit,
) {
    Box(Modifier.fillMaxSize().padding(padding)) {
        when (screen) {
            NavScreen.Home -> HomeScreen(actions)
            // Rules, with the manual rules, sequences and the effect library as its sub-tabs.
            NavScreen.Rules -> RulesHome(actions)
            // A market link or page request arrives through marketNav; its counter makes a repeat
            // count as new.
            NavScreen.Market -> MarketHome(viewModel(), actions, actions.marketNav.value, actions.marketNavSeq.intValue)
            // The Control tab: your own control page, then your friends; its rows open the Discord,
            // toys and log pages (Max for others under toys), each with a back bar.
            NavScreen.Friends -> Column(Modifier.verticalScroll(rememberScrollState())) {
                val page = remember { mutableStateOf<String?>(null) }
                val title = mapOf("discord" to "Discord", "toys" to "Toys", "max" to "Max for others", "log" to "Log")
                LaunchedEffect(page.value) {
                    actions.subChrome.value = page.value?.let { p ->
                        SubChrome(title.getValue(p), if (p == "max") "Toys" else "Control") { page.value = if (p == "max") "toys" else null }
                    }
                }
                DisposableEffect(Unit) { onDispose { actions.subChrome.value = null } }
                when (page.value) {
                    "discord" -> DiscordPage(viewModel(), actions)
                    "toys" -> ToysSection(online?.premium == true, { page.value = "max" }, viewModel())
                    "max" -> ToyMaxPage(viewModel())
                    "log" -> ControlLogTab(viewModel())
                    else -> {
                        ControlMeTab(viewModel(), actions, { page.value = "discord" }, { page.value = "toys" }, { page.value = "log" })
                        FriendsTab(viewModel(), actions)
                    }
                }
            }
            // The settings page stack follows deepSection's command (second) and nonce (first).
            NavScreen.Settings -> SettingsScreen(viewModel(), index, deepSection.second, deepSection.first, actions, null)
            else -> Unit
        }
        // Drawn after the tab screen so it sits on top. The unlock prompt's and window's account
        // requests open the account page on their tab, each once.
        UnlockPromptHost(
            online,
            { MobileUnlock._accountRequest.value = null; actions.open(Overlay.Account(it.tab)) },
            fun() { actions.overlay.value = null },
            onMessage,
            Modifier.align(Alignment.BottomCenter).padding(12.dp),
        )
    }
}
