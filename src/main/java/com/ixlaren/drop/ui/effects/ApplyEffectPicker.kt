package com.ixlaren.drop.ui.effects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.ui.components.FrostTile
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.TileGrid

/**
 * Picks the effect of an apply-effect step: purpose chips over a grid of the library's effects.
 * A tap hands [onStep] the step for that effect ([selectedEffectStep]); tapping the open effect
 * hands back [step] as it stands, so its edits survive. Text purposes are allowed where [enabled]
 * (the rule editor passes whether its trigger reads text) and [textMode] are both set; every tile
 * stays pickable. [stagePeriodically] is for previews that restage over time.
 */
@Composable
fun ApplyEffectPicker(
    effects: List<PickableEffect>,
    step: DoStep.ApplyEffect?,
    enabled: Boolean = true,
    stagePeriodically: Boolean = false,
    textMode: Boolean = true,
    onStep: (DoStep.ApplyEffect) -> Unit,
) {
    val purpose = remember { mutableStateOf<EffectPurpose?>(null) }
    val text = enabled && textMode
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SearchFilterChips(purpose, screenOnly = false, textAllowed = text)
        val shown = effects.filter { effect ->
            effect.enabled && purpose.value.let { it == null || offersPurpose(effect, it) }
        }
        TileGrid(shown, Modifier) { effect ->
            FrostTile(effect.label, effect.name == step?.effect, true) {
                val picked = if (effect.name == step?.effect) step
                else selectedEffectStep(effect, purpose.value, text, step?.scope == Scope.WholeScreen, step, step?.effect, null)
                picked?.let(onStep)
            }
        }
        if (shown.isEmpty()) Note("Nothing matches")
    }
}
