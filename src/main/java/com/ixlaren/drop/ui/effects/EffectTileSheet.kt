@file:JvmName("EffectIconKt")
@file:JvmMultifileClass

package com.ixlaren.drop.ui.effects

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.effects.InstalledFx
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.components.FrostSheet
import kotlinx.coroutines.launch

/**
 * A library tile's sheet: preview, Test, Customise, the on/off and controllable rows, and
 * Delete (a user's own file) or Uninstall (a built-in goes back onto the Marketplace shelf, its
 * knobs reset).
 */
@Composable
fun EffectTileSheet(
    effect: PickableEffect,
    actions: DropAppActions,
    onCustomise: () -> Unit,
    onEnabledChange: (Boolean) -> Unit,
    control: TileControl,
    onReset: () -> Unit,
    onDeleteEffect: () -> Unit,
    onDismiss: () -> Unit,
) {
    val settings = AppGraph.settingsRepository.settings.collectAsState(SettingsRepository.Settings())
    val serviceState = DropService.state.collectAsState()
    val context = LocalContext.current
    val onUninstall = {
        onReset()
        // In the app's scope: the same tap closes the sheet, and the write must still finish.
        actions.scope.launch {
            AppGraph.settingsRepository.update { s ->
                s.copy(installedFx = (InstalledFx.ids(s) - effect.name).joinToString(","))
            }
        }
        Unit
    }
    FrostSheet(onDismiss) {
        EffectTileSheetContent(
            effect, settings, actions, serviceState, context, onDismiss, onCustomise, control,
            onDeleteEffect, onUninstall, onEnabledChange,
        )(this)
    }
}
