/*
 * Shows the profile's sequences (its effect sets) as a scrolling list, where each row has a menu
 * to run, edit, switch to, rename or delete it, and the list ends with a row to start a new one.
 * SequencesTab takes the names from profile.effectSets and gives each row callbacks that either
 * set local state or call RulesViewModel and DropAppActions. Rename and delete do not act at once.
 * They store the chosen name in renaming or deleting, and a sheet drawn after the list, shown
 * while that state is non-null, makes the change and clears the state.
 */
package com.ixlaren.drop.ui.rules

import com.ixlaren.drop.market.isMirrorFor
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.DoStep.SetVar
import com.ixlaren.drop.core.model.DropEffectFile
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.TimeoutScopeKind
import com.ixlaren.drop.core.model.formatOf
import com.ixlaren.drop.core.model.formatVar
import com.ixlaren.drop.core.model.formatVarDelta
import com.ixlaren.drop.core.model.setRef
import com.ixlaren.drop.ui.components.CenterSheet
import com.ixlaren.drop.ui.components.AddRow
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostField
import com.ixlaren.drop.ui.components.FrostSheet
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.core.model.Trigger
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.RuleRow
import com.ixlaren.drop.ui.rules.editor.Arch
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The square mark that leads a sequence row. */
@Composable
fun SequenceGlyph() {
    // Clip comes before background, so the fill takes the rounded shape instead of a square
    // corner.
    Box(
        Modifier.size(32.dp).clip(FrostRadius.Rm)
            .background(DropColors.Lift),
        contentAlignment = Alignment.Center,
    ) { Icon(FrostIcons.stack, null, Modifier.size(14.dp), tint = DropColors.AccHi) }
}

/**
 * A sequence in the list: glyph, name with a menu of its actions, and how many effects it
 * holds.
 */
@Composable
fun SequenceRow(
    name: String,
    sets: List<DoStep>,
    effectsLive: Boolean,
    isForkCopy: Boolean,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onFireOnce: () -> Unit,
    onEdit: () -> Unit,
    onSwitchTo: () -> Unit,
) {
    // Each row keeps its own menu flag, and every item closes the menu before calling its
    // callback, so the menu is gone when the action runs.
    var menuOpen by remember { mutableStateOf(false) }
    // Tapping the row itself does the same as the menu's Rename; rows whose name is in
    // profile.forkCopies are drawn selected.
    RuleRow(
        selected = isForkCopy,
        onClick = onRename,
        leading = { SequenceGlyph() },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(name, Modifier.weight(1f), maxLines = 1)
                Box {
                    TextButton(onClick = { menuOpen = true }) { Text("\u22ef") }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(text = { Text("Run once") }, onClick = { menuOpen = false; onFireOnce() })
                        DropdownMenuItem(text = { Text("Edit") }, onClick = { menuOpen = false; onEdit() })
                        DropdownMenuItem(text = { Text("Switch to") }, onClick = { menuOpen = false; onSwitchTo() })
                        DropdownMenuItem(text = { Text("Rename") }, onClick = { menuOpen = false; onRename() })
                        DropdownMenuItem(text = { Text("Delete") }, onClick = { menuOpen = false; onDelete() })
                    }
                }
            }
        },
    ) {
        // The label reads "1 effect", "0 effects" or "3 effects"; it is accented only while a
        // session is on and muted otherwise.
        Text(
            "${sets.size} ${if (sets.size == 1) "effect" else "effects"}",
            color = if (effectsLive) DropColors.AccHi else DropColors.Mut,
            maxLines = 1,
        )
    }
}

/** The sequences, sorted by name, with their rename and delete sheets. */
@Composable
fun SequencesTab(
    model: RulesViewModel,
    actions: DropAppActions,
    profile: Profile,
    modifier: Modifier = Modifier,
    onEditSequence: (String) -> Unit,
) {
    val context = LocalContext.current
    // Collecting the flow recomposes the tab whenever the session turns on or off, which retints
    // every row's count and changes what canFire receives.
    val sessionOn by model.sessionOn.collectAsState()
    // Each holds the name whose sheet is open, or null when none is. Remembered state survives
    // recomposition but resets if the tab leaves composition.
    var renaming by remember { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf<String?>(null) }
    // Map keys are unique, and they are re-sorted on each composition, so a renamed sequence moves
    // to its new alphabetical place.
    val names = profile.effectSets.keys.sorted()
    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp),
    ) {
        // Prefixed keys let Compose keep each row's menu state with its name as rows reorder, and
        // a "seq|" key can never equal the add row's "seq-new".
        items(names, key = { "seq|$it" }) { name ->
            val sets = profile.effectSets[name].orEmpty()
            // openForkCopy returns a nullable action that is invoked only when present, so Switch
            // to may do nothing.
            SequenceRow(
                name = name,
                sets = sets,
                effectsLive = sessionOn,
                isForkCopy = name in profile.forkCopies,
                onRename = { renaming = name },
                onDelete = { deleting = name },
                onFireOnce = {
                    // Fires the sequence's manual mirror, the rule "set:name" that only runs it.
                    val rule = Rule("set:$name", trigger = Trigger.Manual, steps = listOf(DoStep.ApplyEffectSet(name)))
                    RuleFireAction(context, rule, actions)(canFire(sessionOn, rule))
                },
                onEdit = { onEditSequence(name) },
                onSwitchTo = { model.openForkCopy(forkOf(name).orEmpty())?.invoke() },
            )
        }
        // The fixed key keeps the add row as a single stable item after all sequences.
        item("seq-new") {
            // Keyed on actions, the click lambda is rebuilt only when actions changes, so AddRow
            // receives the same instance across recompositions.
            AddRow("New sequence", remember(actions) { { ManualTabAction(1, actions)() } })
        }
    }

    // The draft is remembered inside this block, so it starts from the old name each time the
    // sheet opens.
    renaming?.let { oldName ->
        val draft = remember { mutableStateOf(oldName) }
        // Dismissing only clears renaming, so the model is never called and the name stays.
        FrostSheet(onDismiss = { renaming = null }, title = "Rename sequence") {
            // Typing edits only the draft; the model is untouched until Rename is pressed.
            FrostField(draft.value, { draft.value = it }, "Name")
            // Rename is enabled only while the name has a non-whitespace character.
            FrostButton("Rename", submitTrimmedValue({ model.renameEffectSet(oldName, it, actions) }, { renaming = null }, draft), enabled = draft.value.isNotBlank())
        }
    }
    // Confirm calls the model before closing the sheet; dismiss just closes it and deletes
    // nothing.
    deleting?.let { name ->
        CenterSheet(
            "Delete sequence",
            body = "“$name” goes for good.",
            confirmLabel = "Delete",
            danger = true,
            onConfirm = { model.deleteEffectSet(name, actions); deleting = null },
            onDismiss = { deleting = null },
        )
    }
}
