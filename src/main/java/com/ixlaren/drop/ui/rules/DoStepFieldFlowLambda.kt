/*
 * Shows the fields for an apply-effect step as one or two dropdowns. Each pick copies the step
 * with one field changed and passes the copy to onChange, so the caller owns the step and has to
 * pass the new one back in. The caller must pass a DoStep.ApplyEffect, because any other step
 * fails the cast.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.ui.components.DropSelect
import com.ixlaren.drop.ui.effects.PickableEffect
import com.ixlaren.drop.ui.effects.colour
import com.ixlaren.drop.ui.effects.effectPurpose

/** Field row of an apply-effect step: which effect to apply and, unless
 *  [borderless], whether it covers the whole screen or the matched region. */
@Composable
internal fun DoStepFieldFlowLambda(
    names: EffectNames,
    step: DoStep,
    options: ArrayList<String>,
    onChange: (DoStep) -> Unit,
    effects: List<PickableEffect>,
    fadeIn: Boolean,
    labelOf: (PickableEffect) -> String,
    borderless: Boolean
) {
    val effect = step as DoStep.ApplyEffect
    // Effect dropdown. Its dot lookup takes a label's position in options as an index into
    // effects, so both lists must be in the same order.
    DropSelect(
        null,
        names.of(effect.effect),
        options,
        remember(onChange, step, effects, fadeIn, labelOf) {
            { label: String ->
                val picked = effects.firstOrNull { labelOf(it) == label }
                // A label that matches no effect's labelOf leaves the step unchanged. When several
                // effects share a label, the first one wins.
                if (picked != null) onChange((step as DoStep.ApplyEffect).copy(effect = picked.name))
            }
        },
        Modifier.width(150.dp),
        itemContent = { label: String ->
            // Each option carries a dot in its effect's purpose colour.
            effects.getOrNull(options.indexOf(label))?.let { option ->
                Box(Modifier.size(6.dp).background(effectPurpose(option, null).colour, CircleShape))
            }
        }
    )
    // When borderless is set, the scope dropdown is left out and the step keeps its current scope.
    if (!borderless) {
        // Scope dropdown. Any scope other than WholeScreen shows as "the matched region", and any
        // picked label other than "whole screen" maps to Scope.Region.
        DropSelect(
            null,
            if (effect.scope == Scope.WholeScreen) "whole screen" else "the matched region",
            listOf("the matched region", "whole screen"),
            remember(onChange, step) {
                { picked: String ->
                    onChange(
                        (step as DoStep.ApplyEffect).copy(
                            scope = if (picked == "whole screen") Scope.WholeScreen else Scope.Region
                        )
                    )
                }
            },
            Modifier.width(150.dp)
        )
    }
}
