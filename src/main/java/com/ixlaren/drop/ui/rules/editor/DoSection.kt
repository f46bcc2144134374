/*
 * Renders the Do part of the rule editor, with a different body for each arch. Cover and Screen
 * get the screen-effect picker, Device gets the Fire tile grid, and Set gets no picker. StepFields
 * then edits the current step for Device and Set, and for a flash step on Cover or Screen.
 */
package com.ixlaren.drop.ui.rules.editor

import androidx.compose.runtime.Composable
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.ui.components.EffectTile
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.components.TileGrid
import com.ixlaren.drop.ui.effects.ApplyEffectPicker
import com.ixlaren.drop.ui.effects.EffectIcon
import com.ixlaren.drop.ui.effects.PickableEffect
import com.ixlaren.drop.ui.rules.StepFields

/**
 * FireGrid shows the Settings note only when all three of these tags are in hiddenDoVerbs, so each
 * must match a tag in FIRE_TILES.
 */
val INTEGRATION_TILES = setOf("open_shock", "buttplug", "chaster_add_time")

val FIRE_TILES = listOf(
    "open_shock" to "OpenShock",
    "buttplug" to "Buttplug",
    "chaster_add_time" to "Chaster",
    "play_audio" to "Play audio",
    "stop_audio" to "Stop audio",
    "discord_shame" to "Shame wall",
    "send_notification" to "Send a notification",
)

@Composable
fun DoSection(
    arch: Arch,
    step: DoStep?,
    screenEffects: List<PickableEffect>,
    setNames: List<String>,
    levels: List<Level>,
    hiddenDoVerbs: Set<String>,
    onStep: (DoStep) -> Unit,
    enabled: Boolean,
    readOnly: Boolean,
) {
    // Cover and Screen show no Do heading.
    if (arch != Arch.Cover && arch != Arch.Screen) SectionLabel(ARCH_COPY.getValue(arch).doHead)
    when (arch) {
        Arch.Cover, Arch.Screen -> {
            // This tile has no click handler and appears only when the step is already a flash, so
            // it displays the step but cannot choose it.
            if (step is DoStep.FlashScreen) {
                EffectTile(
                    name = VERBS_BY_TAG.getValue("flash_screen").label,
                    icon = { EffectIcon("flash_screen") },
                    selected = true,
                )
            }
            ApplyEffectPicker(
                effects = screenEffects,
                step = step as? DoStep.ApplyEffect,
                enabled = enabled,
                stagePeriodically = !readOnly,
                onStep = onStep,
            )
        }
        Arch.Set -> Unit
        Arch.Device -> FireGrid(step, hiddenDoVerbs, onStep)
    }
    val flash = step as? DoStep.FlashScreen
    // On Cover or Screen an ApplyEffect step gets no StepFields, because its settings are edited
    // through the picker.
    if (step != null && (arch == Arch.Device || arch == Arch.Set || flash != null)) {
        StepFields(step, onStep, screenEffects.map { it.name }, setNames, levels, false)
    }
}

// The Fire picker. With every integration hidden it points to Settings.
@Composable
private fun FireGrid(step: DoStep?, hiddenDoVerbs: Set<String>, onStep: (DoStep) -> Unit) {
    val selected = step?.verbTag()
    TileGrid(FIRE_TILES) { (tag, label) ->
        val enabled = tag == "stop_audio" || tag !in hiddenDoVerbs
        EffectTile(
            name = label,
            selected = enabled && tag == selected,
            onClick = if (enabled) {
                { onStep(defaultStep(tag, emptyList(), emptyList())) }
            } else null,
        )
    }
    if (INTEGRATION_TILES.all { it in hiddenDoVerbs }) {
        Note("nothing connected. turn on OpenShock or Buttplug, or connect Chaster, in Settings → Integrations.")
    }
}
