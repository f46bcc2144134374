package com.ixlaren.drop.ui.control

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import kotlinx.coroutines.launch

/**
 * Pauses control on this device: opens the pause sheet (ControlSheetsHost, in the shell) for its
 * spans; while [paused], lifts the pause instead. Every way in (friends, the link, the Discord bot)
 * waits while paused.
 */
@Composable
fun PauseButton(paused: Boolean) {
    val scope = rememberCoroutineScope()
    if (paused) {
        FrostButton("Unpause", { scope.launch { AppGraph.accountManager.controlRepository.unpause() } }, size = ButtonSize.Small)
    } else {
        FrostButton("Pause", { ControlSheets.show(ControlSheets.Sheet.Pause) }, variant = ButtonVariant.Secondary, size = ButtonSize.Small)
    }
}
