@file:JvmName("EffectIconKt")
@file:JvmMultifileClass

package com.ixlaren.drop.ui.effects

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.ixlaren.drop.core.model.effectNamed
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostSheet
import com.ixlaren.drop.ui.components.SheetFooter
import kotlinx.serialization.json.JsonObject

/**
 * Edits an effect's knobs over the values its file carries. [knobs] are the knobs set so far
 * (null: none); Save hands back only the knobs that differ from the file, or null when none does.
 * [onReset], when given, offers a Reset that drops every knob.
 */
@Composable
fun EffectCustomiseSheet(
    name: String,
    knobs: JsonObject?,
    onSave: (JsonObject?) -> Unit,
    onDismiss: () -> Unit,
    onReset: (() -> Unit)? = null,
) {
    val file = rememberEffectFiles().value.effectNamed(name)
    val base = remember(file) { file?.let(::knobBase) ?: LinkedHashMap() }
    var edited by remember(name) { mutableStateOf(knobs ?: JsonObject(emptyMap())) }
    // The knob list is looked up again with the current values, since some depend on a mode.
    val current = JsonObject(base + edited)
    FrostSheet(onDismiss, title = file?.let(::labelFor) ?: name, subtitle = "customise") {
        // The knobs scroll; the footer stays in view under them.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            knobsFor(file?.type ?: name, current).forEachIndexed { i, knob ->
                KnobControl(
                    knob, current[knob.key], i == 0,
                    { edited = JsonObject(edited + (knob.key to it)) },
                    {},
                    { edited = JsonObject(edited - knob.key) },
                )
            }
        }
        SheetFooter(
            leading = onReset?.let { reset -> { FrostButton("Reset", reset, variant = ButtonVariant.Secondary) } },
        ) {
            FrostButton("Cancel", onDismiss, variant = ButtonVariant.Secondary)
            FrostButton("Save", {
                // Only real changes are kept, so the effect still follows its file elsewhere.
                val changed = edited.filter { (key, value) -> !sameKnob(value, base[key]) }
                onSave(if (changed.isEmpty()) null else JsonObject(changed))
            })
        }
    }
}
