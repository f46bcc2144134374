/*
 * Builds the body of a rule row's menu as a Compose column lambda, switching on the shared
 * showLevelMenu state between the main action list and a level picker. Flipping that state from
 * the Move to level entry makes the next pass draw the picker instead of the actions. Each click
 * lambda that captures a value is remembered in the composer and rebuilt only when its captured
 * callback or value changes. Most rows get onMoveToLevel as their second argument, and the enabled
 * switch calls it after onEnabledChange.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.MenuItem
import com.ixlaren.drop.ui.components.MenuTone
import com.ixlaren.drop.ui.components.MenuDivider
import com.ixlaren.drop.ui.components.MenuRow
import com.ixlaren.drop.ui.components.MenuTitle
import com.ixlaren.drop.ui.components.MenuToggleRow

// The menu body: Edit / Fire now (conditional) / Enabled switch / Turn into a sequence,
// Move to level (conditional) and Delete; or the level picker while it is open.
class RuleRowMenuContent(private val levels: List<Level>,

    private val onEdit: () -> Unit,

    private val onMoveToLevel: () -> Unit,

    private val fireGate: FireGate?,

    private val onFire: (FireGate) -> Unit,

    private val rule: Rule,

    private val onEnabledChange: (Boolean) -> Unit,

    private val onMakeSequence: () -> Unit,

    private val currentLevelId: String?,

    private val onDelete: () -> Unit,

    private val showLevelMenu: MutableState<Boolean>,

    private val onMoveLevel: (Level) -> Unit
) : Function3<ColumnScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        // When the composer reports nothing to redo, the whole body is skipped through
        // skipToGroupEnd and the output from the last pass is kept.
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            // The picker and the action list sit in separate replace groups, so switching
            // showLevelMenu swaps one for the other instead of mixing their remembered lambdas.
            if (this.showLevelMenu.value) {
                composer.startReplaceGroup(-1547975674)
                MenuTitle("Move to level", null, composer, 6)
                // Every level except the one the rule is already in
                for (level: Level in this.levels.filter { it.id != this.currentLevelId }) {
                    // Each level row remembers its own click lambda, recreated only when
                    // onMoveLevel or that Level instance changes and otherwise reused from the
                    // last pass. If no level passes the filter, only the title is shown.
                    val inputsChanged = composer.changed(this.onMoveLevel) or composer.changedInstance(level)
                    var onClick: Any? = composer.rememberedValue()
                    if (inputsChanged || onClick === Composer.Empty) {
                        val onMoveLevel = this.onMoveLevel
                        onClick = { onMoveLevel(level) }
                        composer.updateRememberedValue(onClick)
                    }
                    MenuRow(MenuItem(level.name, onClick as () -> Unit, null, FrostIcons.move, null, null, 52), this.onMoveToLevel, null, null, composer, 48, 12)
                }
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-1547609006)
                MenuRow(MenuItem("Edit", this.onEdit, null, FrostIcons.sliders, null, null, 52), this.onMoveToLevel, null, null, composer, 48, 12)
                val gate = this.fireGate
                // Fire now appears only when a gate is given. Its lambda captures that gate, so a
                // different gate instance rebuilds it.
                if (gate != null) {
                    composer.startReplaceGroup(-1547522981)
                    val inputsChanged = composer.changed(this.onFire) or composer.changedInstance(gate)
                    var onFireClick: Any? = composer.rememberedValue()
                    if (inputsChanged || onFireClick === Composer.Empty) {
                        val onFire = this.onFire
                        onFireClick = { onFire(gate) }
                        composer.updateRememberedValue(onFireClick)
                    }
                    MenuRow(MenuItem("Fire now", onFireClick as () -> Unit, null, FrostIcons.fire, null, null, 52), this.onMoveToLevel, null, null, composer, 48, 12)
                } else {
                    // This branch opens a group too, so the shared endReplaceGroup below closes a
                    // group in both cases.
                    composer.startReplaceGroup(-1550029548)
                }
                composer.endReplaceGroup()
                // Both onEnabledChange and onMoveToLevel are checked here, so a new one of either
                // rebuilds this lambda.
                val toggleInputsChanged = composer.changed(this.onEnabledChange) or composer.changed(this.onMoveToLevel)
                var onToggle: Any? = composer.rememberedValue()
                if (toggleInputsChanged || onToggle === Composer.Empty) {
                    val onEnabledChange = this.onEnabledChange
                    val onDismiss = this.onMoveToLevel
                    // Switching the toggle first reports the new value, then calls onMoveToLevel,
                    // the same callback the other rows receive as their second argument.
                    onToggle = { enabled: Boolean ->
                        onEnabledChange(enabled)
                        onDismiss()
                    }
                    composer.updateRememberedValue(onToggle)
                }
                MenuToggleRow(this.rule.enabled, null, onToggle as (Boolean) -> Unit, composer, 6)
                MenuRow(MenuItem("Turn into a sequence", this.onMakeSequence, "opens it as editable steps", FrostIcons.stack, null, null, 48), this.onMoveToLevel, null, null, composer, 48, 12)
                // Example: with currentLevelId "a" and levels a and b, this entry shows and the
                // picker then lists only b. With a single level, or no current level, the entry is
                // left out.
                if (this.currentLevelId != null && this.levels.size > 1) {
                    composer.startReplaceGroup(-1546794109)
                    var openLevelMenu: Any? = composer.rememberedValue()
                    // Created only on the first pass and reused after that, with no inputs
                    // checked. Clicking it sets showLevelMenu to true, which selects the picker
                    // branch on the next pass.
                    if (openLevelMenu === Composer.Empty) {
                        val showLevelMenu = this.showLevelMenu
                        openLevelMenu = { showLevelMenu.value = true }
                        composer.updateRememberedValue(openLevelMenu)
                    }
                    val t2 = MenuItem("Move to level\u2026", openLevelMenu as () -> Unit, null, FrostIcons.move, null, null, 52)
                    // The menu stays open so the level picker can show
                    var tmp: Any? = composer.rememberedValue()
                    // This row alone gets a remembered empty lambda as its second argument instead
                    // of onMoveToLevel.
                    if (tmp === Composer.Empty) {
                        tmp = {}
                        composer.updateRememberedValue(tmp)
                    }
                    MenuRow(t2, tmp as () -> Unit, null, null, composer, 48, 12)
                    composer.endReplaceGroup()
                } else {
                    composer.startReplaceGroup(-1550029548)
                    composer.endReplaceGroup()
                }
                // The divider sets Delete rule apart from the other actions, and it is the only
                // row given the Danger tone, paired with the trash icon.
                MenuDivider(null, composer, 0)
                val pair = FrostIcons.trash to MenuTone.Danger
                MenuRow(MenuItem("Delete rule", this.onDelete, null, pair.first, pair.second, null, 36), this.onMoveToLevel, null, null, composer, 48, 12)
                composer.endReplaceGroup()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
