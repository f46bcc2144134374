/*
 * Draws the header row and the edit sheet for one level of the rules ladder. LevelHeader is
 * stateless: expansion and toggle visibility come from the caller, and each button only reports
 * its tap through a callback. LevelSheet keeps its form in local remembered state as raw strings
 * and flags. It turns them into an Escalation and millisecond durations only when Save is pressed.
 * Deleting goes through a second confirmation dialog, and that dialog closes both itself and the
 * sheet.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlaren.drop.core.model.Escalation
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.ui.components.Badge
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.CenterSheet
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostField
import com.ixlaren.drop.ui.components.FrostIconButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostSheet
import com.ixlaren.drop.ui.components.FrostSwitchRow
import com.ixlaren.drop.ui.components.Tone
import com.ixlaren.drop.ui.components.formatDurationCompact
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostSans
import com.ixlaren.drop.ui.theme.FrostSize
import com.ixlaren.drop.ui.theme.FrostType

@Composable
internal fun LevelHeader(
    level: Level,
    state: LevelState,
    expanded: Boolean,
    showToggle: Boolean,
    onSettings: () -> Unit,
    onToggle: () -> Unit,
) {
    // The name, the state badge and the settings button.
    Column(Modifier.fillMaxWidth().padding(top = 14.dp)) {
        Row(Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(level.name, color = DropColors.Tx, style = FrostSans.styles.heading)
            // The badge's own semantics are replaced, so screen readers hear state.tip instead of
            // the visible label; only LevelState.Current gets the accent tone, every other state
            // is muted.
            Badge(state.label, Modifier.clearAndSetSemantics { contentDescription = state.tip }, if (state == LevelState.Current) Tone.Acc else Tone.Mut)
            Spacer(Modifier.weight(1f))
            FrostIconButton(FrostIcons.settings, "Level settings", onSettings)
            // The collapse chevron, or a touch-sized spacer in its place.
            if (showToggle) {
                // The chevron points down at 0° while expanded and turns -90° while collapsed, and
                // its description flips to match, giving "Collapse " or "Expand " followed by the
                // level name.
                FrostIconButton(
                    icon = FrostIcons.chevron,
                    contentDescription = (if (expanded) "Collapse " else "Expand ") + level.name,
                    onClick = onToggle,
                    modifier = Modifier.graphicsLayer { rotationZ = if (expanded) 0f else -90f },
                )
            } else {
                // Keeps the settings button in the same spot whether or not this level can be
                // collapsed.
                Spacer(Modifier.size(FrostSize.touch))
            }
        }
        // The escalation and decay summary, shown only while the level is expanded.
        if (expanded) {
            val escalation = level.escalation
            // A null escalation or a null decayAfterMs turns that half into "level up off" or
            // "level down off", so the line always has two parts joined by " · ".
            val escalate = escalation?.let { "level up after ${it.triggers}× in ${formatDurationCompact(it.withinMs)}" } ?: "level up off"
            val decay = level.decayAfterMs?.let { "level down after ${formatDurationCompact(it)} idle" } ?: "level down off"
            Text(
                "$escalate · $decay",
                color = DropColors.Mut,
                style = FrostType.mono,
                modifier = Modifier.padding(bottom = 4.dp),
            )
        }
    }
}

/** Create or edit a level's name and thresholds, or delete it. */
@Composable
fun LevelSheet(
    level: Level?,
    freeLevel: Boolean,
    onSave: (String, Escalation?, Long?) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no keys, so these values are read from level once; if a different level arrives
    // while the sheet stays composed, the fields keep the first level's values.
    var name by remember { mutableStateOf(level?.name ?: "") }
    var escalates by remember { mutableStateOf(level?.escalation != null) }
    // The numeric fields hold text in whole seconds and default to 3 triggers, a 20 s window and
    // 15 s idle; the integer division drops fractions, so a stored 1500 ms shows as "1".
    var triggers by remember { mutableStateOf((level?.escalation?.triggers ?: 3).toString()) }
    var within by remember { mutableStateOf(((level?.escalation?.withinMs ?: 20_000) / 1000).toString()) }
    var decays by remember { mutableStateOf(level?.decayAfterMs != null) }
    var idle by remember { mutableStateOf(((level?.decayAfterMs ?: 15_000) / 1000).toString()) }
    var confirmDelete by remember { mutableStateOf(false) }

    FrostSheet(onDismiss = onDismiss, title = "Level") {
        FrostField(name, { name = it }, "Name", placeholder = "Wind-down")
        if (!freeLevel) {
            Text("built in · name only, the ladder's shape stays yours", fontFamily = FrostType.mono.fontFamily, fontSize = 12.sp, color = DropColors.Mut)
        }
        Text("escalation", fontFamily = FrostType.mono.fontFamily, fontSize = 12.sp, color = DropColors.Mut)
        FrostSwitchRow("Level up when they don't listen", escalates, { escalates = it })
        if (escalates) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Input is stripped to digits, so a field can end up empty; Save handles that by
                // falling back to the defaults.
                FrostField(triggers, { triggers = it.filter(Char::isDigit) }, "Triggers", keyboardType = KeyboardType.Number, modifier = Modifier.width(84.dp))
                Text("× within", fontFamily = FrostType.mono.fontFamily, fontSize = 13.sp, color = DropColors.Tx)
                FrostField(within, { within = it.filter(Char::isDigit) }, "Seconds", keyboardType = KeyboardType.Number, modifier = Modifier.width(84.dp))
            }
        }
        Text("de-escalation", fontFamily = FrostType.mono.fontFamily, fontSize = 12.sp, color = DropColors.Mut)
        FrostSwitchRow("Level down after staying clean", decays, { decays = it })
        if (decays) {
            FrostField(idle, { idle = it.filter(Char::isDigit) }, "Seconds idle", keyboardType = KeyboardType.Number, modifier = Modifier.width(110.dp))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only an existing level that isn't built in (freeLevel true) offers Delete; a new
            // level (null) never does.
            if (level != null && !freeLevel) {
                FrostButton("Delete", onClick = { confirmDelete = true }, variant = ButtonVariant.Quiet)
            }
            Spacer(Modifier.weight(1f))
            // Blank or overlong text that toLongOrNull/toIntOrNull can't parse falls back to 3, 20
            // or 15; triggers and window are raised to at least 1 and idle to at least 5 s before
            // the seconds are multiplied by 1000. For example, a window of "0" becomes 1000 ms and
            // an idle of "2" becomes 5000 ms. A switch that is off passes null whatever its field
            // holds. Save only calls onSave and does not call onDismiss here.
            FrostButton("Save", onClick = {
                onSave(
                    name,
                    if (escalates) Escalation((triggers.toIntOrNull() ?: 3).coerceAtLeast(1), (within.toLongOrNull() ?: 20).coerceAtLeast(1) * 1000) else null,
                    if (decays) (idle.toLongOrNull() ?: 15).coerceAtLeast(5) * 1000 else null,
                )
            })
        }
    }

    // The dialog is drawn outside FrostSheet and pluralises its text by rule count: 0 reads "goes
    // for good", 1 reads "and its rule", 3 reads "and its 3 rules". Confirming calls onDelete and
    // then onDismiss, while cancelling only clears confirmDelete, which leaves the edit sheet
    // open.
    if (confirmDelete) {
        val rules = level?.rules.orEmpty()
        CenterSheet(
            title = "Delete level",
            body = "“${level?.name ?: ""}” ${
                when (rules.size) {
                    0 -> "goes for good."
                    1 -> "and its rule go for good."
                    else -> "and its ${rules.size} rules go for good."
                }
            }",
            confirmLabel = "Delete",
            onConfirm = { onDelete(); onDismiss() },
            onDismiss = { confirmDelete = false },
            danger = true,
        )
    }
}
