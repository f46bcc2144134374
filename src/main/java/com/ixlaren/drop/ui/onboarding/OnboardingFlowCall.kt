package com.ixlaren.drop.ui.onboarding

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class OnboardingFlowCall(
    private val stepId: Int,
    private val variant: Int,
    private val onStep: (Int) -> Unit,
    private val changed: Int,
    private val extraFlags: Int,
) : (Composer, Int) -> Unit {
    /**
     * Re-runs OnboardingFlow with the captured arguments; changedRef is ignored.
     */
    override fun invoke(
        composer: Composer,
        changedRef: Int,
    ) {
        OnboardingFlow(
            stepId = stepId,
            variant = variant,
            onStep = onStep,
            composer = composer,
            changed = updateChangedFlags(changed or 0x1),
            extraFlags = extraFlags,
        )
    }
}
