/*
 * Declares which knobs the effects UI offers for each filter type id, and renders a filter's
 * params as one control per knob. FilterSpecEditor reads the spec's params once and gets the knobs
 * for the spec's type from knobsFor. Each knob's control receives that knob's current value from
 * params. On an edit, the new value is merged into that params snapshot and the spec is rebuilt
 * through FilterSpec.from; onChange is called only when that returns non-null.
 */
package com.ixlaren.drop.ui.effects

import androidx.compose.runtime.Composable

import com.ixlaren.drop.core.model.AdjustmentPreset
import com.ixlaren.drop.core.model.DecorationPreset
import com.ixlaren.drop.core.model.FilterSpec

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Shared as the last knob by color_correction, glow, sway, jitter and hypnosis. Each option pairs
 * a stored id with its shown label.
 */
val FILTER_SELECTION = Knob.Select("selection", "Selection", options = listOf("content" to "Content", "text" to "Text"))

/** The knobs offered for each filter type, keyed by effect type id. */
val FILTER_KNOBS: Map<String, List<Knob>> = mapOf(
    "text_dynamics" to listOf(
        Knob.Pct("amount", "Amount"),
        Knob.Num("speed", "Speed", 0f..3f, "×"),
    ),
    "text_adjustment" to listOf(
        Knob.Select("preset", "Preset", options = AdjustmentPreset.entries.map { it.id to it.label }),
        Knob.Pct("amount", "Amount"),
        Knob.Num("speed", "Speed", 0f..3f, "×", 2),
    ),
    "text_decoration" to listOf(
        Knob.Select("preset", "Preset", options = DecorationPreset.entries.map { it.id to it.label }),
        Knob.Pct("amount", "Amount"),
        Knob.Num("speed", "Speed", 0f..3f, "×", 2),
    ),
    "color_correction" to listOf(
        Knob.Num("brightness", "Brightness", 0f..2f, "×", 2),
        Knob.Num("contrast", "Contrast", 0f..2f, "×", 2),
        Knob.Num("saturation", "Saturation", 0f..2f, "×", 2),
        Knob.Colour("tint", "Tint", autoOption = false),
        Knob.Pct("tint_strength", "Tint strength"),
        FILTER_SELECTION,
    ),
    "glow" to listOf(
        Knob.Colour("color", "Colour", autoOption = false),
        Knob.Pct("strength", "Strength"),
        Knob.Pct("radius", "Radius"),
        FILTER_SELECTION,
    ),
    "sway" to listOf(
        Knob.Num("angle", "Angle", 0f..5f, "°"),
        Knob.Num("speed", "Speed", 0f..4f, "×", 2),
        FILTER_SELECTION,
    ),
    "jitter" to listOf(
        Knob.Pct("amount", "Amount"),
        Knob.Num("rate", "Rate", 0f..8f, "×", 2),
        FILTER_SELECTION,
    ),
    "hypnosis" to listOf(
        Knob.Pct("amount", "Amount"),
        Knob.Num("speed", "Speed", 0f..4f, "×", 2),
        Knob.Pct("main_blur", "Main blur"),
        Knob.Pct("echo_blur", "Echo blur"),
        Knob.Num("echo_opacity", "Echo opacity", 0f..0.35f, decimals = 2),
        Knob.Colour("tint", "Tint", autoOption = false),
        Knob.Pct("tint_strength", "Tint strength"),
        FILTER_SELECTION,
    ),
)

/** Edits a filter's params with one control per knob; the first control is marked as the edge. */
@Composable
fun FilterSpecEditor(spec: FilterSpec, onChange: (FilterSpec) -> Unit) {
    // Each control's onChange merges into this snapshot with map plus, which replaces only the
    // edited key. For example, with params {amount: 0.5, speed: 1} and the speed control sending
    // 2, the candidate object is {amount: 0.5, speed: 2}.
    val params = spec.params()
    // Controls appear in the order of the knob list, and only index 0 gets edge = true, so
    // reordering the knobs moves the edge marking.
    knobsFor(spec.type, params).forEachIndexed { i, knob ->
        KnobControl(
            knob = knob,
            value = params[knob.key],
            edge = i == 0,
            // Params that no longer make a filter of this type are dropped without notice.
            onChange = { value: JsonElement -> FilterSpec.from(spec.type, JsonObject(params + (knob.key to value)))?.let(onChange) },
            onHaptic = {},
            {},
        )
    }
}
