/*
 * Builds the Compose editor fields for three kinds of rule step: a toy output step, a shock step
 * and a shame-wall step. Each public function takes the current immutable step and an onStep
 * callback. Every control reports an edit by passing back a copy of the step with fields changed,
 * so the caller owns the state and recomposes with the new step. The toy fields read the live
 * device list from AppGraph.toys for the device picker, and show or hide rows by the step's value
 * mode and by whether an after timer is set.
 */
package com.ixlaren.drop.ui.rules.editor

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.model.ButtplugAfter
import com.ixlaren.drop.core.model.ButtplugEndAction
import com.ixlaren.drop.core.model.ButtplugOutput
import com.ixlaren.drop.core.model.ButtplugValue
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.ShockKind
import com.ixlaren.drop.ui.components.Banner
import com.ixlaren.drop.ui.components.DropSelect
import com.ixlaren.drop.ui.components.FieldFlow
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostToggle
import com.ixlaren.drop.ui.components.NumberField
import com.ixlaren.drop.ui.components.Seg
import com.ixlaren.drop.ui.components.SliderRow
import com.ixlaren.drop.ui.components.Tone
import com.ixlaren.drop.ui.components.formatSeconds
import kotlin.math.roundToInt

/**
 * The position of each kind here must match the label at the same position in the shock action
 * Seg, because the selected index is looked up in this list.
 */
private val SHOCK_KINDS = listOf(ShockKind.Shock, ShockKind.Vibrate, ShockKind.Sound, ShockKind.Stop)

// ── Buttplug (Intiface) ──────────────────────────────────────────────────────

private val BUTTPLUG_OUTPUTS =
    listOf(
        ButtplugOutput.Vibrate to "Vibrate",
        ButtplugOutput.Rotate to "Rotate",
        ButtplugOutput.Oscillate to "Oscillate",
        ButtplugOutput.Constrict to "Constrict",
        ButtplugOutput.Position to "Position",
        ButtplugOutput.Led to "LED",
        ButtplugOutput.Spray to "Spray",
        ButtplugOutput.Temperature to "Temperature",
    )

@Composable
internal fun ButtplugFields(step: DoStep.Buttplug, onStep: (DoStep.Buttplug) -> Unit) {
    // The device picker lists the connected or known devices, with the step's own device kept
    // selectable even when it isn't among them.
    val toyDevices = AppGraph.toys.state
        .collectAsState()
        .value.devices
        .filter { it.connected || it.known }
    // Names are deduplicated because the picker stores a device by name, so two toys sharing a
    // name collapse to one option.
    val toyNames = toyDevices.map { it.name }.distinct()
    // The "all devices" label stands for a null device in the step.
    val deviceNames = listOf("all devices") + toyNames
    // A stored device name that is not currently connected or known is appended so the current
    // choice stays in the options. For example, device "X" with toys ["A"] gives ["all devices",
    // "A", "X"]. A null device adds nothing.
    val pickerDevice = step.device?.takeIf { it !in toyNames }
    val deviceOptions = deviceNames + listOfNotNull(pickerDevice)

    // Labels are mapped both ways with first, so every ButtplugOutput the step can hold must
    // appear in BUTTPLUG_OUTPUTS with a unique label; otherwise first throws.
    FrostRow("Feature", trailing = {
        DropSelect(
            null,
            value = BUTTPLUG_OUTPUTS.first { it.first == step.output }.second,
            options = BUTTPLUG_OUTPUTS.map { it.second },
            onSelect = { v -> onStep(step.copy(output = BUTTPLUG_OUTPUTS.first { it.second == v }.first)) },
            modifier = Modifier.width(150.dp),
        )
    })

    // Picking "all devices" stores null, and any other name is stored as it is.
    FrostRow(
        "Device",
        subtitle = "all devices drives every connected toy",
    trailing = {
        DropSelect(
            null,
            value = step.device ?: "all devices",
            options = deviceOptions,
            onSelect = { name ->
                onStep(step.copy(device = name.takeUnless { j -> j == "all devices" }))
            },
        )
    })

    // The level — set it absolutely, nudge it by a delta, or stop the feature outright.
    val modeIndex =
        when (step.value) {
            is ButtplugValue.Set -> 0
            is ButtplugValue.Adjust -> 1
            // Stop is a single object, so it is matched by equality rather than by type.
            ButtplugValue.Stop -> 2
        }
    FrostRow("Level", trailing = {
        Seg(
            listOf("set", "adjust", "stop"),
            modeIndex,
            { i ->
                // Leaving Set turns force off; Stop also resets the end action to undo.
                onStep(
                    when (i) {
                        // Switching mode replaces the level with a fixed default, 50 for set or 20
                        // for adjust, instead of carrying the old number over.
                        0 -> step.copy(value = ButtplugValue.Set(50f))
                        // Force is cleared here because the force row is only shown for a set
                        // level, so it could not be turned off from the adjust view.
                        1 -> step.copy(value = ButtplugValue.Adjust(20f), force = false)
                        else -> step.copy(value = ButtplugValue.Stop, force = false, onEnd = ButtplugEndAction.Inverse)
                    },
                )
            },
        )
    })
    val value = step.value
    if (value is ButtplugValue.Set) {
        // Only a set level can be forced.
        FrostRow(
            "Force override",
            subtitle = "nothing else moves the toy while the rule is active",
        trailing = {
            FrostToggle(step.force, { onStep(step.copy(force = it)) })
        })
    }
    // A stopped feature has nothing to end, so end and after options only apply to Set and Adjust.
    if (value != ButtplugValue.Stop) {
        // A missing end action is shown as undo, but it is only written to the step once a segment
        // is picked.
        val onEnd = step.onEnd ?: ButtplugEndAction.Inverse
        val onEndIndex =
            when (onEnd) {
                ButtplugEndAction.Inverse -> 0
                ButtplugEndAction.Stop -> 1
                ButtplugEndAction.Hold -> 2
                is ButtplugEndAction.Custom -> 3
            }
        // The fourth segment appears only when the step already holds a Custom action. It cannot
        // be created here, and picking it keeps the existing Custom value through the else branch.
        val onEndLabels = listOf("undo", "stop", "hold") + if (onEnd is ButtplugEndAction.Custom) listOf("custom…") else emptyList()
        FrostRow("When it ends", trailing = {
            Seg(
                onEndLabels,
                onEndIndex,
                { i ->
                    val action =
                        when (i) {
                            0 -> ButtplugEndAction.Inverse
                            1 -> ButtplugEndAction.Stop
                            2 -> ButtplugEndAction.Hold
                            else -> onEnd
                        }
                    onStep(step.copy(onEnd = action))
                },
            )
        })
        // What happens once the step is over, on a timer of its own; an empty or zero time clears it.
        val after = step.after
        FrostRow("After", trailing = {
            FieldFlow {
                // The field is empty when there is no after timer. Input is read as seconds: "1.5"
                // gives 1500 ms, while "", "0", "-2" or text that does not parse give null, which
                // clears the timer. An existing timer only has its time replaced, keeping its
                // action and additive flag. A new timer starts with the stop action and a null
                // additive flag.
                NumberField(
                    value = after?.let { (afterMs) -> formatSeconds(afterMs) } ?: "",
                    onChange = { s ->
                        val ms = s.trim().toDoubleOrNull()?.let { sec -> (sec * 1000).toLong() }?.takeIf { it > 0 }
                        val newAfter = ms?.let { (after ?: ButtplugAfter(it, ButtplugEndAction.Stop, null)).copy(it) }
                        onStep(step.copy(after = newAfter))
                    },
                    width = 84.dp,
                    suffix = "seconds",
                    keyboardType = KeyboardType.Decimal,
                )
                if (after != null) {
                    val (afterMs, afterAction) = after
                    // This Seg has no custom segment, so Hold and any other action both show as
                    // hold. Picking a segment replaces the action outright.
                    Seg(
                        listOf("undo", "stop", "hold"),
                        when (afterAction) {
                            ButtplugEndAction.Inverse -> 0
                            ButtplugEndAction.Stop -> 1
                            else -> 2
                        },
                        { i ->
                            val action =
                                when (i) {
                                    0 -> ButtplugEndAction.Inverse
                                    1 -> ButtplugEndAction.Stop
                                    else -> ButtplugEndAction.Hold
                                }
                            // Only the action changes; the time is reused, and the additive flag
                            // is kept by copy.
                            onStep(step.copy(after = after.copy(afterMs, action)))
                        },
                    )
                }
            }
        })
        if (after != null) {
            // A null additive flag reads as off. Toggling it stores an explicit true or false.
            FrostRow("Runs on its own clock", subtitle = "the after timer ignores the step's How long", trailing = {
                FrostToggle(after.additive == true, { onStep(step.copy(after = after.copy(additive = it))) })
            })
        }
    }
    // The banner is shown for every toy step, whatever its mode.
    Banner(
        text =
            "Runs on this phone through Intiface Central. " +
                "Enable it in Settings → Integrations → Intiface / Buttplug.",
        tone = Tone.Mut,
        icon = FrostIcons.phone,
    )
}

// ── OpenShock ────────────────────────────────────────────────────────────────

@Composable
internal fun OpenShockFields(shock: DoStep.OpenShock, onStep: (DoStep.OpenShock) -> Unit) {
    // A kind missing from SHOCK_KINDS is displayed as the first segment, but the step keeps its
    // kind until a segment is picked.
    FrostRow("Action", trailing = {
        Seg(
            listOf("shock", "vibrate", "sound", "stop"),
            SHOCK_KINDS.indexOf(shock.kind).takeIf { it >= 0 } ?: 0,
            { onStep(shock.copy(kind = SHOCK_KINDS[it])) },
        )
    })
    // The slider's float is rounded to the nearest whole percent, so 42.6 is stored as 43.
    SliderRow(
        "Strength",
        shock.intensity.toFloat(),
        range = 0f..100f,
        onChange = { onStep(shock.copy(intensity = it.roundToInt())) },
        hint = "intensity 0 to 100",
        format = { "${it.roundToInt()}%" },
    )
    // Seconds are converted to milliseconds and clamped to 300..65535. For example, "0.1" gives
    // 100 and is stored as 300, and "70" gives 70000 and is stored as 65535. Text that does not
    // parse sends no update.
    FrostRow("For", trailing = {
        NumberField(
            value = formatSeconds(shock.durationMs),
            onChange = { s ->
                s.trim().toDoubleOrNull()?.let { sec ->
                    onStep(shock.copy(durationMs = (sec * 1000).toLong().coerceIn(300, 65535)))
                }
            },
            width = 84.dp,
            suffix = "seconds",
            keyboardType = KeyboardType.Decimal,
        )
    })
}

// ── Shame wall ───────────────────────────────────────────────────────────────

private val SHAME_BEING = listOf("shocked", "punished", "chaste", "bad", "naughty")
private val SHAME_AMOUNT = listOf("too", "slightly", "very", "somewhat", "sadly")
private val SHAME_ADJ = listOf("horny", "needy", "bad", "disobedient", "submissive", "bratty", "cute", "hot", "sexy")
private val SHAME_WILL = listOf("suffer", "hurt", "be punished", "be paraded", "be shown off")

/**
 * Shows one shame word picker whose first option, "none", maps to null. A stored word outside the
 * fixed options is appended so it stays visible and selectable.
 */
@Composable
private fun ShameRow(
    label: String,
    value: String?,
    options: List<String>,
    last: Boolean = false,
    onChange: (String?) -> Unit,
) {
    val all = listOf("none") + options + listOfNotNull(value?.takeIf { it !in options })
    // A null value is displayed as "none", and choosing "none" reports null.
    FrostRow(label, trailing = { DropSelect(null, value ?: "none", all, { onChange(it.takeIf { s -> s != "none" }) }) })
}

@Composable
internal fun ShameWallFields(shame: DoStep.DiscordShame, onStep: (DoStep.DiscordShame) -> Unit) {
    ShameRow("is being", shame.being, SHAME_BEING, last = true) { onStep(shame.copy(being = it)) }
    // Clearing the adjective also clears the amount, because the amount row is hidden without an
    // adjective and could not be cleared from the editor otherwise.
    ShameRow("is", shame.adj, SHAME_ADJ) { onStep(shame.copy(adj = it, amount = if (it == null) null else shame.amount)) }
    // The amount row is only shown once an adjective is chosen.
    if (shame.adj != null) ShameRow("how much", shame.amount, SHAME_AMOUNT) { onStep(shame.copy(amount = it)) }
    ShameRow("will", shame.will, SHAME_WILL) { onStep(shame.copy(will = it)) }
}
