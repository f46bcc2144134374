/*
 * Draws the options sheet for one effect tile. It starts with a header holding a preview, the
 * label and an optional description. Below that come rows to test the effect, to customise it when
 * its type has knobs, to switch it on or off, to let others control it, and to remove it. invoke
 * runs inside the sheet's column and reads the constructor's values directly. Changes leave only
 * through the callback fields, and the test and removal actions also close the sheet through
 * onDismiss.
 */
package com.ixlaren.drop.ui.effects

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.data.PresetsAction
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostSwitch
import com.ixlaren.drop.ui.components.MenuDivider
import com.ixlaren.drop.ui.components.MenuItem
import com.ixlaren.drop.ui.components.MenuRow
import com.ixlaren.drop.ui.components.MenuTone
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius
import com.ixlaren.drop.ui.theme.FrostSans

/**
 * A tile's options. Not a list of files but a place to decide what
 * the thing *does*.
 */
class EffectTileSheetContent(
    @JvmField val effect: PickableEffect,
    @JvmField val settings: State<*>,
    @JvmField val actions: DropAppActions,
    @JvmField val serviceState: State<*>,
    @JvmField val context: Context,
    @JvmField val onDismiss: () -> Unit,
    @JvmField val onCustomise: () -> Unit,
    @JvmField val control: TileControl,
    @JvmField val onDelete: () -> Unit,
    @JvmField val onUninstall: () -> Unit,
    @JvmField val onEnabledChange: (Boolean) -> Unit,
) {
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val type = effect.type
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(44.dp).clip(FrostRadius.Rm)) {
                EffectPreview(effect.name)
            }
            Column(Modifier.weight(1f)) {
                Text(effect.label, color = DropColors.Tx, style = FrostSans.styles.heading)
                // Labelled censors are described per effect; black bars share the censor bar's text.
                val blurb = if (type == "labelled_censor") {
                    BLURBS[effect.name]
                } else {
                    BLURBS[if (type == "black_bar") "censor_bar" else type]
                }
                if (blurb != null) {
                    Text(blurb, color = DropColors.Mut, style = FrostSans.styles.note)
                }
            }
        }
        // Keyed on every value the lambda captures, so a change to the effect, settings, actions,
        // service state, context or onDismiss produces a fresh callback instead of one holding old
        // values.
        val onTest = remember(effect, settings, actions, serviceState, context, onDismiss) {
            { testEffect(onDismiss, effect, actions, context, settings, serviceState) }
        }
        // Only the reveal category gets the longer note, because a reveal clears what other
        // effects show and has nothing to clear on its own.
        val testNote = if (effect.category == "reveal") "wipes the whole screen clean for 3 seconds. with nothing else running there is nothing to wipe, so fire it while another effect is up" else "shows it over this screen for 3s"
        MenuRow(MenuItem("Test", onTest, testNote, FrostIcons.play), remember { PresetsAction(27) })
        // A type for which knobsFor returns no entries gets no Customise row.
        if (!knobsFor(type, null).isEmpty()) {
            MenuRow(MenuItem("Customise", onCustomise, null, FrostIcons.sliders), remember { PresetsAction(27) })
        }
        FrostRow(
            title = "Enabled",
            subtitle = "off hides it from the rule editor. rules already using it keep working",
            trailing = { FrostSwitch(effect.enabled, onEnabledChange) },
        )
        // Example: capable true and enabled false gives controllable false. The switch still shows
        // control.on but cannot be moved, and the row is drawn inactive.
        val capable = control.capable
        val controllable = capable && effect.enabled
        // The subtitle is chosen in order: not capable, then capable with message style, then
        // capable without it.
        FrostRow(
            title = "Controllable",
            subtitle = if (!capable) "Only rules can use this" else if (control.messageStyle) "Full control can send messages in this style" else "Full control can fire it",
            // The switch shows whether others may fire it; it only moves while the effect is on.
            trailing = { FrostSwitch(control.on, control.onSet, enabled = controllable) },
            active = controllable,
        )
        MenuDivider()
        // Custom effects offer Delete; all others offer Uninstall. Both rows run their action and
        // then onDismiss.
        if (effect.custom) {
            // Kept across recompositions until onDelete or onDismiss changes, so the row keeps the
            // same click lambda.
            val onDeleteClick = remember(onDelete, onDismiss) { { onDelete(); onDismiss() } }
            MenuRow(
                MenuItem("Delete", onDeleteClick, "removes the .dropeffect file", FrostIcons.trash, MenuTone.Danger),
                remember { PresetsAction(27) },
            )
        } else {
            val onUninstallClick = remember(onUninstall, onDismiss) { { onUninstall(); onDismiss() } }
            MenuRow(
                MenuItem("Uninstall", onUninstallClick, "back onto the Marketplace's Effects shelf", FrostIcons.trash, MenuTone.Danger),
                remember { PresetsAction(27) },
            )
        }
    }
}
