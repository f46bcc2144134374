/*
 * Builds one picker tile for an effect: the purpose dot, the preview style and the step that a
 * click emits. Clicking the open tile emits its current step again unchanged. Any other tile emits
 * the step that selectedEffectStep builds, or nothing if that returns null.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.FilterSpec
import com.ixlaren.drop.ui.components.EffectTile
import com.ixlaren.drop.ui.effects.EffectPurpose
import com.ixlaren.drop.ui.effects.PickableEffect
import com.ixlaren.drop.ui.effects.effectPurpose
import com.ixlaren.drop.ui.effects.selectedEffectStep

import kotlinx.serialization.json.JsonObject

/** Library tile of the apply-effect picker for one [effect]. */
@Composable
internal fun EffectTileLambda(
    effect: PickableEffect,
    selectedName: String?,
    step: DoStep.ApplyEffect?,
    wholeScreenOnly: Boolean,
    selectedPurpose: MutableState<EffectPurpose?>,
    textAllowed: Boolean,
    onChange: (DoStep.ApplyEffect) -> Unit,
    libraryStyle: (String) -> JsonObject?
) {
    val name = effect.name
    // Only effects whose type is in FilterSpec.types get a library style. Every other effect
    // previews and builds its step with a null style.
    val style = if (effect.type in FilterSpec.types) libraryStyle(name) else null
    // The open step keeps its own purpose; otherwise the screen's choice,
    // falling back to the effect's own purpose (text only where allowed).
    val purpose = if (name == selectedName) {
        effectPurpose(effect, step)
    } else if (wholeScreenOnly) {
        // The whole-screen-only setting overrides any purpose chosen on the screen.
        EffectPurpose.WholeScreen
    } else {
        // For example, with no purpose chosen, an effect whose own purpose is Text shows Adjust
        // when text is not allowed.
        selectedPurpose.value ?: effectPurpose(effect, null).let {
            if (it == EffectPurpose.Text && !textAllowed) EffectPurpose.Adjust else it
        }
    }
    // The click lambda is remembered on every input it reads, so it never emits a step built from
    // stale selection state.
    EffectTile(
        effect.label,
        preview = {
            EffectPreviewLambda(
                effect, selectedName, step, textAllowed, wholeScreenOnly, style, purpose, selectedPurpose
            )
        },
        selected = name == selectedName,
        onClick = remember(effect, selectedPurpose, textAllowed, wholeScreenOnly, step, selectedName, style, onChange) {
            {
                (
                    if (effect.name == selectedName && step != null) step
                    else selectedEffectStep(
                        effect, selectedPurpose.value, textAllowed, wholeScreenOnly, null, null, style
                    )
                )?.let(onChange)
            }
        }
    )
}
