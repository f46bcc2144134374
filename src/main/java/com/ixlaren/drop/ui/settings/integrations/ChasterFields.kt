package com.ixlaren.drop.ui.settings.integrations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.width
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.ui.components.Chip
import com.ixlaren.drop.ui.components.DropSelect
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostInput
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostSheet
import com.ixlaren.drop.ui.components.FrostSwitch
import com.ixlaren.drop.ui.components.FrostToggle
import com.ixlaren.drop.ui.components.NumberField
import com.ixlaren.drop.ui.settings.SettingsViewModel

// The Chaster rows of a rule's Chaster step (ui/rules DoStepEditorLambda49): each control writes
// one setting; [locked] (a Chaster lock is held) keeps them as they are.

/** Whether a held Chaster lock keeps the session on. */
@Composable
fun ChasterLockRow(lock: Boolean, onSyncLock: (Boolean) -> Unit, locked: Boolean) {
    FrostRow(
        "Enforce the lock",
        subtitle = "the session stays on while Chaster holds you",
        trailing = { FrostToggle(lock, onSyncLock, enabled = !locked) },
        locked = locked,
    )
}

/** The lock followed: blank is any active lock; edited in a sheet. */
@Composable
fun ChasterLockIdSheet(settings: SettingsRepository.Settings, vm: IntegrationsViewModel, locked: Boolean) {
    var open by remember { mutableStateOf(false) }
    Chip(settings.chasterLockId.ifBlank { "any" }, enabled = !locked, onClick = { if (!locked) open = true })
    if (open) {
        var id by remember { mutableStateOf(settings.chasterLockId) }
        FrostSheet(onDismiss = { open = false }, title = "Lock id") {
            FrostInput(id, { id = it }, placeholder = "any active lock")
            FrostButton("Save", onClick = { vm.setChasterLockId(id); open = false })
        }
    }
}

/** A preset duration, or "custom" (a value off the list, edited in its own row). */
@Composable
private fun DurationSelect(valueMs: Long, choices: List<Long>, customMs: Long, locked: Boolean, onPick: (Long) -> Unit) {
    val labels = choices.map(::labelMs) + "custom"
    DropSelect(
        null, if (valueMs in choices) labelMs(valueMs) else "custom", labels,
        onSelect = { label ->
            // "custom" keeps a value already off the list, else starts from [customMs].
            onPick(choices.firstOrNull { labelMs(it) == label } ?: if (valueMs in choices) customMs else valueMs)
        },
        modifier = Modifier.width(110.dp),
        enabled = !locked,
    )
}

@Composable
fun ChasterGapSheet(settings: SettingsRepository.Settings, vm: SettingsViewModel, locked: Boolean) =
    DurationSelect(settings.chasterMinGapMs, GAP_CHOICES, 120_000L, locked, vm::setChasterMinGapMs)

@Composable
fun ChasterCapSheet(settings: SettingsRepository.Settings, vm: SettingsViewModel, locked: Boolean) =
    DurationSelect(settings.chasterMaxPerHourMs, CAP_CHOICES, 7_200_000L, locked, vm::setChasterMaxPerHourMs)

/**
 * A whole number above zero in [unitMs] steps; anything else stays in the field, marked, and is not
 * stored (the client would read a zero gap or cap as its default).
 */
@Composable
private fun PositiveField(valueMs: Long, unitMs: Long, suffix: String, locked: Boolean, onSave: (Long) -> Unit) {
    var text by remember(valueMs) { mutableStateOf((valueMs / unitMs).toString()) }
    NumberField(
        text,
        { typed ->
            if (!locked) {
                text = typed
                typed.trim().toLongOrNull()?.takeIf { it > 0 }?.let { onSave(it * unitMs) }
            }
        },
        suffix = suffix,
        error = text.trim().toLongOrNull()?.takeIf { it > 0 } == null,
    )
}

@Composable
fun ChasterCustomGapField(settings: SettingsRepository.Settings, vm: SettingsViewModel, locked: Boolean) =
    PositiveField(settings.chasterMinGapMs, 1_000L, "s", locked, vm::setChasterMinGapMs)

@Composable
fun ChasterCustomCapField(settings: SettingsRepository.Settings, vm: SettingsViewModel, locked: Boolean) =
    PositiveField(settings.chasterMaxPerHourMs, 60_000L, "min", locked, vm::setChasterMaxPerHourMs)

@Composable
fun ChasterForfeitSwitch(settings: SettingsRepository.Settings, vm: SettingsViewModel, locked: Boolean) =
    FrostSwitch(settings.chasterForfeitAllowed, vm::setChasterForfeitAllowed, enabled = !locked)

/** The hours a forfeit adds to the lock; above zero. */
@Composable
fun ChasterForfeitPriceField(settings: SettingsRepository.Settings, vm: SettingsViewModel, locked: Boolean) {
    var text by remember(settings.chasterForfeitHours) { mutableStateOf(settings.chasterForfeitHours.toString().removeSuffix(".0")) }
    val hours = text.trim().toFloatOrNull()?.takeIf { it > 0f }
    NumberField(
        text,
        { typed -> if (!locked) { text = typed; typed.trim().toFloatOrNull()?.takeIf { it > 0f }?.let(vm::setChasterForfeitHours) } },
        suffix = "h",
        error = hours == null,
        keyboardType = KeyboardType.Decimal,
    )
}

@Composable
fun ChasterForfeitShockSwitch(settings: SettingsRepository.Settings, vm: SettingsViewModel, locked: Boolean) =
    FrostSwitch(settings.chasterForfeitShock, vm::setChasterForfeitShock, enabled = !locked)

/** The forfeit shock's intensity, 1 to 100 %. */
@Composable
fun ChasterForfeitShockField(settings: SettingsRepository.Settings, vm: SettingsViewModel, locked: Boolean) {
    var text by remember(settings.chasterForfeitShockIntensity) { mutableStateOf(settings.chasterForfeitShockIntensity.toString()) }
    val intensity = text.trim().toIntOrNull()?.takeIf { it in 1..100 }
    NumberField(
        text,
        { typed -> if (!locked) { text = typed; typed.trim().toIntOrNull()?.takeIf { it in 1..100 }?.let(vm::setChasterForfeitShockIntensity) } },
        suffix = "%",
        error = intensity == null,
    )
}
