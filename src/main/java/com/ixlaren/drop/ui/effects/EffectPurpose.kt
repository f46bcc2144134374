/*
 * Sorts pickable effects into four purposes and builds the ApplyEffect step for the one a user
 * picks. effectPurpose reads a purpose from the step's scope, the type sets and a filter style's
 * "selection" key. offersPurpose lists which purposes a type can take. selectedEffectStep uses
 * both: it keeps the previous step unchanged when that step has the same effect name and can't or
 * needn't change. Otherwise it writes "selection" into filter styles and picks the scope from the
 * resolved purpose.
 */
package com.ixlaren.drop.ui.effects

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.ixlaren.drop.core.model.DoStep.ApplyEffect
import com.ixlaren.drop.core.model.FilterSpec
import com.ixlaren.drop.core.model.Scope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.theme.DropColors

/** What an effect does where it lands: covers a region, adjusts it, acts on text, or takes the whole screen. */
enum class EffectPurpose(val label: String, val icon: ImageVector) {
    Cover("Cover", FrostIcons.eyeOff),
    Adjust("Adjust", FrostIcons.sliders),
    Text("Text", FrostIcons.text),
    WholeScreen("Whole screen", FrostIcons.window),
}

/** The dot colour that marks a purpose on tiles and chips. */
val EffectPurpose.colour: Color
    get() = when (this) {
        EffectPurpose.Cover -> DropColors.Magenta
        EffectPurpose.Adjust -> DropColors.Cyan
        EffectPurpose.Text -> DropColors.Warn
        EffectPurpose.WholeScreen -> DropColors.Acc
    }

/** Effects grouped by what they do. */
private val adjustments = setOf(
    "glitch",
    "chromatic_aberration",
    "chroma",
    "vhs",
    "clear",
    "strobe_clear",
    "double_vision",
)

/**
 * These types count as WholeScreen even under a region scope; effectPurpose checks them after
 * adjustments.
 */
private val screenEffects = setOf(
    "hypno_spiral",
    "hypno_rings",
    "hypno_vortex",
    "hypno_pinwheel",
    "flash_card",
    "screen_noise",
    "countdown",
    "dvd_video",
    "type_to_unlock",
    "screen_shutdown",
    "tunnel_vision",
    "word_rain",
    "heartbeat",
    "forced_browser",
    "browser",
    "web_browser",
    "video_overlay",
    "mute_audio",
    "backlight",
    "on_screen_display",
)

/**
 * Branch order matters: a whole-screen scope wins over any type, so "glitch" gives Adjust under
 * Region scope but WholeScreen under WholeScreen scope.
 */
internal fun effectPurpose(effect: PickableEffect, step: ApplyEffect?): EffectPurpose = when {
    step?.scope == Scope.WholeScreen -> EffectPurpose.WholeScreen
    // Text-only filters always act on text.
    effect.type in FilterSpec.textOnlyTypes -> EffectPurpose.Text
    effect.type in FilterSpec.types -> {
        // Without a step, filters default to text; otherwise the style's "selection" decides.
        if (step == null || step.style?.get("selection").let { (it as? JsonPrimitive)?.contentOrNull } == "text") {
            EffectPurpose.Text
        } else {
            EffectPurpose.Adjust
        }
    }
    effect.type in adjustments -> EffectPurpose.Adjust
    effect.type in screenEffects -> EffectPurpose.WholeScreen
    else -> EffectPurpose.Cover
}

/** Whether the effect can serve the given purpose. */
internal fun offersPurpose(effect: PickableEffect, purpose: EffectPurpose): Boolean {
    val type = effect.type
    return when (purpose) {
        // With a null step, filters come out as Text, so only types outside every set count as
        // Cover.
        EffectPurpose.Cover -> effectPurpose(effect, null) == EffectPurpose.Cover
        EffectPurpose.Adjust -> type in adjustments || type in FilterSpec.contentTypes
        EffectPurpose.Text -> type in FilterSpec.types
        EffectPurpose.WholeScreen -> type == "glitch_image" || type in screenEffects ||
            type in adjustments || type in FilterSpec.contentTypes
    }
}

/** Builds the step for the chosen effect, reusing the previous step where it still fits. */
internal fun selectedEffectStep(
    effect: PickableEffect,
    wantedPurpose: EffectPurpose?,
    textAllowed: Boolean,
    wholeScreen: Boolean,
    previous: ApplyEffect?,
    previousName: String?,
    defaultStyle: JsonObject?,
): ApplyEffect? {
    // Reuse applies only when the previous step was built for this same effect name.
    val keptSelection = previous?.takeIf { previousName == effect.name }
    if (keptSelection != null && wantedPurpose == null) return keptSelection
    // If the effect can't serve the wanted purpose, the kept step is returned as it is.
    if (keptSelection != null && wantedPurpose != null && !offersPurpose(effect, wantedPurpose)) return keptSelection
    // A text-only filter can't move where text is barred or the screen is whole, so it stays as it
    // was.
    if (keptSelection != null && effect.type in FilterSpec.textOnlyTypes && (!textAllowed || wholeScreen)) {
        return keptSelection
    }
    // Text-only types resolve to Text even when wholeScreen is set, because their branch comes
    // first.
    val purposeValue = when {
        effect.type in FilterSpec.textOnlyTypes -> EffectPurpose.Text
        wholeScreen -> EffectPurpose.WholeScreen
        // Wanting Text where text is not allowed falls back to Adjust.
        wantedPurpose == EffectPurpose.Text && !textAllowed -> EffectPurpose.Adjust
        wantedPurpose != null -> wantedPurpose
        effect.type in FilterSpec.types && !textAllowed -> EffectPurpose.Adjust
        else -> effectPurpose(effect, null)
    }
    // Map plus lets the new "selection" replace any old value, on top of the kept or default
    // style.
    val style = if (effect.type in FilterSpec.types) {
        JsonObject(
            (keptSelection?.style ?: defaultStyle).orEmpty() +
                ("selection" to JsonPrimitive(if (purposeValue == EffectPurpose.Text) "text" else "content"))
        )
    } else {
        keptSelection?.style
    }
    val scope = if (purposeValue == EffectPurpose.WholeScreen) Scope.WholeScreen else Scope.Region
    // A kept step that already has this scope and purpose is returned untouched, with its other
    // fields intact.
    if (
        keptSelection != null &&
        keptSelection.scope == scope &&
        effectPurpose(effect, keptSelection) == purposeValue
    ) {
        return keptSelection
    }
    // Copying previous keeps its other fields; the name comes from the kept step or the new
    // effect.
    return previous?.copy(
        effect = keptSelection?.effect ?: effect.name,
        scope = scope,
        style = style,
    ) ?: ApplyEffect(effect = effect.name, scope = scope, style = style)
}
