package com.ixlaren.drop.ui.onboarding

import androidx.compose.runtime.Composable

/**
 * Re-runs OnboardingFlow with the captured arguments.
 */
@Composable
fun OnboardingFlowCall(
    stepId: Int,
    variant: Int,
    onStep: (SetupExit) -> Unit,
) {
        OnboardingFlow(stepId, variant, onStep)
}
