/*
 * Renders one of six Compose slots for the rules editor, chosen by kind, with the captured values
 * cast back from arg1 to arg3 and flag. The secondary constructors fix kind 4, 2 and 1 and reorder
 * their parameters into the arg slots. Slots 0, 3 and the fallback slot are built only through the
 * primary constructor. In most slots flag is passed down as the locked or disabled state. Each
 * cast fails with a ClassCastException if the args do not match what the slot expects.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.effects.AnswerView
import com.ixlaren.drop.effects.MISTAKE
import com.ixlaren.drop.integrations.ChasterClient
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.DropSelect
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.formatCountdown
import com.ixlaren.drop.ui.rules.editor.SignedNumberField
import com.ixlaren.drop.ui.settings.SettingsViewModel
import com.ixlaren.drop.ui.settings.integrations.CAP_CHOICES
import com.ixlaren.drop.ui.settings.integrations.ChasterCapSheet
import com.ixlaren.drop.ui.settings.integrations.ChasterCustomCapField
import com.ixlaren.drop.ui.settings.integrations.ChasterCustomGapField
import com.ixlaren.drop.ui.settings.integrations.ChasterForfeitPriceField
import com.ixlaren.drop.ui.settings.integrations.ChasterForfeitShockField
import com.ixlaren.drop.ui.settings.integrations.ChasterForfeitShockSwitch
import com.ixlaren.drop.ui.settings.integrations.ChasterForfeitSwitch
import com.ixlaren.drop.ui.settings.integrations.ChasterGapSheet
import com.ixlaren.drop.ui.settings.integrations.ChasterLockIdSheet
import com.ixlaren.drop.ui.settings.integrations.ChasterLockRow
import com.ixlaren.drop.ui.settings.integrations.GAP_CHOICES
import com.ixlaren.drop.ui.settings.integrations.IntegrationsViewModel

/**
 * Composable content slots that share one holder; [kind] picks the slot and
 * [arg1], [arg2], [arg3] and [flag] are the values it captured.
 */
class DoStepEditorLambda49(
    val kind: Int,
    val arg1: Any?,
    val arg2: Any?,
    val arg3: Any?,
    val flag: Boolean,
) {
    /**
     * Builds kind 4; flag moves from third to last parameter, so arg3 holds the SettingsViewModel
     * and arg2 the IntegrationsViewModel.
     */
    constructor(settings: SettingsRepository.Settings, model: IntegrationsViewModel, flag: Boolean, settingsModel: SettingsViewModel) :
        this(4, settings, model, settingsModel, flag)

    /**
     * Builds kind 2, keeping text, confirm and dismiss in arg1 to arg3 in the order given.
     */
    constructor(text: String, onConfirm: () -> Unit, onDismiss: () -> Unit, flag: Boolean) :
        this(2, text, onConfirm, onDismiss, flag)

    /**
     * Builds kind 1; the view and style shift up to arg2 and arg3, so placeholder stays arg1 and
     * flag moves to the end.
     */
    constructor(placeholder: String?, flag: Boolean, view: AnswerView, style: TextStyle) :
        this(1, placeholder, view, style, flag)

    /**
     * Only slots 0 and 1 read receiver: 0 as the FlowRowScope its fields go in, 1 as the field content it draws.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(receiver: Any) {
        // Kind chooses the slot. Any value other than 0 to 4 falls through to the forfeit and
        // status slot, which expects Settings, SettingsViewModel and a State in arg1 to
        // arg3.
        when (kind) {
            // Lock sync settings: a sync toggle, then lock id, gap and hourly cap rows, all locked
            // when flag is true. The lock id sheet takes the IntegrationsViewModel, while the gap
            // and cap sheets take the SettingsViewModel.
            4 -> {
                val settings = arg1 as SettingsRepository.Settings
                val vm = arg2 as IntegrationsViewModel
                val setupVm = arg3 as SettingsViewModel
                val lock = settings.chasterSyncLock
                // Keyed on vm, so the same toggle lambda is reused across recompositions until a
                // different view model instance arrives.
                val onSyncLock = remember(vm) { { enabled: Boolean -> vm.setChasterSyncLock(enabled) } }
                val locked = flag
                ChasterLockRow(lock, onSyncLock, locked)
                FrostRow(
                    "Lock id",
                    subtitle = "optional · any active lock",
                    trailing = { ChasterLockIdSheet(settings, vm, locked) },
                    locked = locked,
                )
                FrostRow(
                    "Min gap between adds",
                    trailing = { ChasterGapSheet(settings, setupVm, locked) },
                    locked = locked,
                )
                // A gap outside the preset choices gets its own editable row.
                if (!GAP_CHOICES.contains(settings.chasterMinGapMs)) {
                    FrostRow(
                        "Custom gap",
                        trailing = { ChasterCustomGapField(settings, setupVm, locked) },
                        modifier = Modifier.padding(start = 14.dp),
                        locked = locked,
                    )
                }
                FrostRow(
                    "Most per hour",
                    trailing = { ChasterCapSheet(settings, setupVm, locked) },
                    locked = locked,
                )
                // Works like the gap check: a cap value found in CAP_CHOICES hides the indented
                // custom row, and any other value shows it.
                if (!CAP_CHOICES.contains(settings.chasterMaxPerHourMs)) {
                    FrostRow(
                        "Custom cap",
                        trailing = { ChasterCustomCapField(settings, setupVm, locked) },
                        modifier = Modifier.padding(start = 14.dp),
                        locked = locked,
                    )
                }
            }
            // Save and merge buttons at full width. With flag true the save label is "Update",
            // otherwise "As a new profile".
            3 -> {
                val onSave = arg1 as () -> Unit
                val onDismiss = arg2 as () -> Unit
                val onMerge = arg3 as () -> Unit
                Spacer(Modifier.height(8.dp))
                // The action runs before onDismiss. Keying on both callbacks rebuilds the click
                // handler whenever either one changes.
                val onSaveClick = remember(onSave, onDismiss) { { onSave(); onDismiss() } }
                FrostButton(
                    if (flag) "Update" else "As a new profile",
                    onSaveClick,
                    variant = ButtonVariant.Primary,
                    fill = true,
                )
                Spacer(Modifier.height(8.dp))
                // Same order as save: merge first, then dismiss.
                val onMergeClick = remember(onMerge, onDismiss) { { onMerge(); onDismiss() } }
                FrostButton(
                    "Merge into current profile",
                    onMergeClick,
                    variant = ButtonVariant.Secondary,
                    fill = true,
                )
            }
            // A single confirm button that also dismisses after confirming; flag true selects the
            // Danger variant instead of Primary.
            2 -> {
                val text = arg1 as String
                val onConfirm = arg2 as () -> Unit
                val onDismiss = arg3 as () -> Unit
                val onClick = remember(onConfirm, onDismiss) { { onConfirm(); onDismiss() } }
                FrostButton(
                    text,
                    onClick,
                    variant = if (flag) ButtonVariant.Danger else ButtonVariant.Primary,
                )
            }
            // Wraps the field content passed in as receiver; the receiver must be a composable
            // function or the cast throws.
            1 -> {
                val placeholder = arg1 as String?
                val answer = arg2 as AnswerView
                val style = arg3 as TextStyle
                val field = receiver as @Composable () -> Unit
                Box(
                    Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The placeholder shows only while nothing has been typed.
                    if (placeholder != null && !flag && answer.typed.length == 0) {
                        // Keeps the given style but overrides its colour with MISTAKE, and clips
                        // long placeholders to one line.
                        BasicText(placeholder, style = style.copy(color = MISTAKE), maxLines = 1)
                    }
                    // Drawn after the placeholder, so inside the Box the field sits on top of it.
                    field()
                }
            }
            // The fields are drawn as a FlowRowScope extension, so receiver must be the enclosing
            // flow row scope.
            0 -> {
                val onStep = arg1 as (DoStep) -> Unit
                val step = arg2 as DoStep.IncreaseLevel
                val levels = arg3 as List<Level>
                (receiver as FlowRowScope).LevelChangeFields(step, levels, flag, onStep)
            }
            else -> {
                // Forfeit settings followed by a status row. The price and shock switch rows
                // appear only when forfeit is allowed. The shock amount row needs both forfeit and
                // shock to be enabled.
                val settings = arg1 as SettingsRepository.Settings
                val vm = arg2 as SettingsViewModel
                val state = arg3 as State<ChasterClient.State>
                val locked = flag
                FrostRow(
                    "Allow forfeit",
                    subtitle = "lets the power button end a lock early, at a cost",
                    trailing = { ChasterForfeitSwitch(settings, vm, locked) },
                    active = true,
                    locked = locked,
                )
                if (settings.chasterForfeitAllowed) {
                    FrostRow(
                        "Forfeit price",
                        trailing = { ChasterForfeitPriceField(settings, vm, locked) },
                        modifier = Modifier.padding(start = 14.dp),
                        locked = locked,
                    )
                    FrostRow(
                        "Shock on forfeit",
                        subtitle = "fires every shocker on your OpenShock account",
                        trailing = { ChasterForfeitShockSwitch(settings, vm, locked) },
                        modifier = Modifier.padding(start = 14.dp),
                        locked = locked,
                    )
                    if (settings.chasterForfeitShock) {
                        FrostRow(
                            "Shock",
                            trailing = { ChasterForfeitShockField(settings, vm, locked) },
                            modifier = Modifier.padding(start = 14.dp),
                            locked = locked,
                        )
                    }
                }
                // Status line: sync and lock state, time left, then this hour's adds.
                val status = state.value
                val syncLock = settings.chasterSyncLock
                // Read during composition, so the countdown below changes only when this slot
                // recomposes, for example when the state value changes.
                val now = System.currentTimeMillis()
                val linked = status.linked
                val parts = ArrayList<String>()
                // The checks run in order: sync off wins regardless of link, then link, then
                // holding. For example, sync on, linked, holding and frozen with an end time gives
                // "locked · frozen · <countdown> left".
                if (!syncLock) {
                    parts.add(if (linked) "connected · enforcement off (rules can still add time)" else "enforcement off")
                } else if (!linked) {
                    parts.add("not connected. sign in or paste a developer token")
                } else if (!status.holding) {
                    parts.add("unlocked, not enforcing")
                } else {
                    parts.add("locked")
                    if (status.frozen) {
                        parts.add("frozen")
                    }
                    // A null endsAtMs gives "no set end"; otherwise the remaining milliseconds are
                    // the end time minus now.
                    parts.add(status.endsAtMs?.let { formatCountdown(it.toLong() - now) + " left" } ?: "no set end")
                }
                // The add count appears whenever the service is linked, even with sync off, and a
                // count of zero is left out. For example, sync off, linked and 3 adds gives
                // "connected · enforcement off (rules can still add time) · 3 adds this hour".
                if (linked) {
                    val addsThisHour = status.addCount
                    if (addsThisHour > 0) {
                        parts.add("$addsThisHour adds this hour")
                    }
                }
                // The first chain always adds one part, so the subtitle is never empty.
                FrostRow("Status", subtitle = parts.joinToString(" · "))
            }
        }
    }
}
