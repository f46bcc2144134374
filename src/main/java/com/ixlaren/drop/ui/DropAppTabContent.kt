/*
 * Fills the scaffold body with the screen for the selected tab and keeps the unlock prompt pinned
 * at the bottom above it. navState picks the screen, and the Market and Settings screens get their
 * extra position and list values from shared state holders. On Settings, a pending pickerState
 * adds a return action to that tab. The unlock prompt can open the Account overlay, close any
 * overlay, or show a snackbar through the given scope.
 */
package com.ixlaren.drop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.online.OnlineStore.OnlineState
import com.ixlaren.drop.ui.home.HomeScreen
import com.ixlaren.drop.ui.market.MarketHome
import com.ixlaren.drop.ui.market.MarketNav
import com.ixlaren.drop.ui.market.MarketViewModel
import com.ixlaren.drop.ui.rules.RulesHome
import com.ixlaren.drop.ui.settings.SettingsScreen
import com.ixlaren.drop.ui.settings.SettingsViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Scaffold content: the screen of the selected tab, with the unlock prompt pinned to the bottom.
internal class DropAppTabContent(
  private val actions: DropAppActions,
  private val marketModel: MarketViewModel,
  private val settingsModel: SettingsViewModel,
  private val startIndex: Int,
  private val overlayState: MutableState<Overlay?>,
  private val scope: CoroutineScope,
  private val navState: MutableState<NavScreen>,
  private val marketNavState: MutableState<MarketNav>,
  private val marketIndex: MutableIntState,
  private val settingsState: MutableState<Pair<Int, List<Any>>>,
  private val pickerState: MutableState<NavScreen?>,
  private val onlineState: State<OnlineState>,
  private val snackbarHostState: SnackbarHostState,
) {
  @Composable
  operator fun invoke(padding: PaddingValues) {
    // The scaffold's padding keeps the content clear of its bars, and the top-start alignment sets
    // where the tab screen sits.
    Box(Modifier.fillMaxSize().padding(padding),
        contentAlignment = Alignment.TopStart) {
      when (navState.value) {
        NavScreen.HOME -> HomeScreen(actions)
        NavScreen.RULES -> RulesHome(actions)
        // The market sub-page and index are read here, so a change to either recomposes the market
        // screen.
        NavScreen.MARKET -> MarketHome(
            marketModel,
            actions,
            marketNavState.value,
            marketIndex.intValue,
        )
        NavScreen.FOURTH -> FourthSlot(actions)
        // The settings pair is passed with its second value first and its first value after it, to
        // match SettingsScreen's parameter order.
        NavScreen.SETTINGS -> {
          val settings = settingsState.value
          val picker = pickerState.value
          SettingsScreen(
              settingsModel, startIndex, settings.second, settings.first, actions,
              if (picker == null) null
              else fun() {
                navState.value = picker
                pickerState.value = null
              },
          )
        }
      }
      // Drawn after the tab screen in the same Box, so it sits on top of it, anchored
      // bottom-centre.
      UnlockPromptHost(
          onlineState.value,
          { overlayState.value = Overlay.Account(it) },
          fun() { overlayState.value = null },
          { message: String -> scope.launch { snackbarHostState.showSnackbar(message) } },
          Modifier.align(Alignment.BottomCenter).padding(12.dp),
      )
    }
  }
}
