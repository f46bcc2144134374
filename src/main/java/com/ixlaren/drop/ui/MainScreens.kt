package com.ixlaren.drop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixlaren.drop.online.OnlineStore
import com.ixlaren.drop.ui.friends.FriendsTab
import com.ixlaren.drop.ui.home.HomeScreen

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
            NavScreen.Friends -> FriendsTab(viewModel(), actions)
            // Rules (ui/rules, issue 11), Market (ui/market, issue 10), Control (ui/friends and
            // ui/control, issue 9) and Settings (ui/settings, issue 14) come with their screens.
            else -> Unit
        }
    }
}
