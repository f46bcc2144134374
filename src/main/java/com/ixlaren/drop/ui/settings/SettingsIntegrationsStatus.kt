package com.ixlaren.drop.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.online.OnlineStore.OnlineState
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton

/** Whether a Tradr key is stored, for the API keys row's status beside the Steam key. */
@Composable
fun tradrKeyStored(): Boolean {
    val settings by viewModel<SettingsViewModel>().settings.collectAsState()
    return settings.tradrKey.isNotEmpty()
}

/** The Sub Control account row's button: signs out while signed in (the account screen signs in). */
@Composable
fun OnlineAccountAction(account: OnlineState) {
    if (account.signedIn) {
        FrostButton("Sign out", { AppGraph.accountManager.signOut() }, variant = ButtonVariant.Ghost, size = ButtonSize.Small)
    }
}
