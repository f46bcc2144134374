/*
 * Writes a new first step into the draft rule, then may recompute the shared arch from the updated
 * draft.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.MutableState
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.ui.rules.editor.Arch
import com.ixlaren.drop.ui.rules.editor.deriveArch
import com.ixlaren.drop.ui.rules.editor.withCooldown

class StepSetter(
    private val `$body`: List<DoStep>,
    private val `$cooldown`: Long?,
    private val `$currentArch`: Arch,
    private val `$draft`: MutableState<Rule?>,
    private val `$arch`: MutableState<Arch?>,
) : Function1<DoStep, Unit> {
    override fun invoke(step: DoStep) {
        // The steps are rebuilt from `$body` and `$cooldown` as held at construction, not from the
        // draft's current steps. A null draft makes the cast throw.
        val draftState: MutableState<Rule?> = this.`$draft`
        // Replace the first step of the body and keep the rest.
        draftState.value = (draftState.value as Rule).copy(
            steps = withCooldown(listOf(step) + this.`$body`.drop(1), `$cooldown`),
        )
        // Only an ApplyEffect step under Cover or Screen triggers deriveArch. It reads the draft
        // that was just written above.
        if (step is DoStep.ApplyEffect
            && (`$currentArch` == Arch.Cover || `$currentArch` == Arch.Screen)) {
            this.`$arch`.value = deriveArch(draftState.value as Rule)
        }
    }
}
