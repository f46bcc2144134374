package com.ixlaren.drop.ui.account

import androidx.compose.runtime.Composable
import com.ixlaren.drop.ui.DropAppActions

/**
 * The account screen with the shell's actions, its close callback and the tab to open on.
 */
@Composable
internal fun AccountScreenLambda1(actions: DropAppActions, callback: () -> Unit, text: String?) {
    // Every variant renders the same account screen.
    AccountScreen(actions, callback, text)
}
