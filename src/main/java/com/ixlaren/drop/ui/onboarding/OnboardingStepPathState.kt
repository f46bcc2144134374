package com.ixlaren.drop.ui.onboarding

import androidx.compose.runtime.mutableStateOf

/**
 * classId picks the state built: 0 gives a SetupPath, any other value a Boolean.
 */
class OnboardingStepPathState(
    private val step: Int,
    private val classId: Int,
) : () -> Any {
    override fun invoke(): Any {
        return when (classId) {
            // Setup path the step belongs to; steps of neither path fall back to Control.
            0 -> {
                mutableStateOf(when (step) {
                    in CONTROL_STEPS -> SetupPath.Control
                    in SOLO_STEPS    -> SetupPath.Solo
                    else       -> SetupPath.Control
                })
            }
            else -> mutableStateOf(step < 0)
        }
    }
}
