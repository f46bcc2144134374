/*
 * Lays out three permission rows for the setup page. The overlay and notification rows pass ids 0
 * and 1 to SetupPagesLambda6, which renders both as the same grant control bound to their own flag
 * and callback.
 */
package com.ixlaren.drop.ui.onboarding

import androidx.compose.runtime.Composable
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostRow

@Composable
fun SetupPagesLambda4(
    overlayAllowed: Boolean,
    onOverlay: () -> Unit,
    notifOk: Boolean,
    onNotif: () -> Unit,
) {
            FrostRow(
                "Draw over apps", subtitle = "Effects draw on top of everything", icon = FrostIcons.window,
                trailing = { SetupPagesLambda6(overlayAllowed, onOverlay, 0) }, first = true,
            )
            FrostRow(
                "Notifications", subtitle = "Session controls and creator messages", icon = FrostIcons.bell,
                trailing = { SetupPagesLambda6(notifOk, onNotif, 1) },
            )
            // Shows a fixed "later" value and no trailing control.
            FrostRow(
                "Screen capture", subtitle = "Android asks each time you switch on", icon = FrostIcons.capture,
                value = "later",
            )
}
