package com.ixlaren.drop.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.effects.EffectTileSheet
import com.ixlaren.drop.ui.effects.PickableEffect
import com.ixlaren.drop.ui.effects.TileControl

/**
 * Repeats FrostAppBar with the arguments of one call.
 */
@Composable
fun FrostChromeLambda(title: String, modifier: Modifier, subtitle: String, caption: String?, onNavClick: () -> Unit, state: PowerState, onAction: () -> Unit, changed: Int, onClose: (() -> Unit)?) {
        // For FrostAppBar this value is not used as flags. It is passed to FrostAppBar as an
        // ordinary positional argument.
        FrostAppBar(title, modifier, subtitle, caption, onNavClick, state, onAction, changed, onClose)
}

/**
 * This one is for EffectTileSheet.
 */
@Composable
fun FrostChromeLambda(effect: PickableEffect, actions: DropAppActions, onNavClick: () -> Unit, onChange: (Boolean) -> Unit, control: TileControl, onAction: () -> Unit, onClose: () -> Unit, onTap: () -> Unit) {
        EffectTileSheet(effect, actions, onNavClick, onChange, control, onAction, onClose, onTap)
}
