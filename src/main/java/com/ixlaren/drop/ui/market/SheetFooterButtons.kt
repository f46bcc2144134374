/*
 * Builds primary footer buttons for sheets. Each click calls onDismiss first and then the
 * follow-up action. Because remember is keyed on both callbacks, the same click lambda is reused
 * until either callback changes.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton

fun SheetFooterButtons(onDismiss: () -> Unit, onSignIn: () -> Unit): @Composable RowScope.() -> Unit = {
    val onClick = remember(onDismiss, onSignIn) { { onDismiss(); onSignIn() } }
    FrostButton("Sign in", onClick, Modifier, ButtonVariant.Primary)
}

fun InstallFooterButtons(onDismiss: () -> Unit, onInstall: () -> Unit): @Composable RowScope.() -> Unit = {
    val onClick = remember(onDismiss, onInstall) { { onDismiss(); onInstall() } }
    FrostButton("Download and install", onClick, Modifier, ButtonVariant.Primary)
}
