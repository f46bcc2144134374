package com.ixlaren.drop.ui.onboarding

import com.ixlaren.drop.core.data.SettingsRepository.Settings

// Step ids of the setup flow, grouped by section.
val SHARED_STEPS = listOf(
    1, 2,
    11,
)
val CONTROL_STEPS = listOf(
    13,
    14,
)
val SOLO_STEPS = listOf(
    21,
    22,
)
/**
 * The order is 1, 2, 11, 13, 14, 21, 22.
 */
val LIVE_STEPS = SHARED_STEPS + CONTROL_STEPS + SOLO_STEPS

/**
 * Sets setupResumeAt to -1, which is none of the listed step ids.
 */
fun finishSetup(settings: Settings): Settings = settings.copy(onboardingDone = true, setupResumeAt = -1)

/**
 * Marks onboarding as done and sets the setup resume step, falling back to step 1
 * when [step] is not a live step. Settings that are already settled stay unchanged.
 */
fun withSetupResume(step: Int): (Settings) -> Settings = { settings ->
    if (!settings.onboardingDone || settings.setupResumeAt != -1) {
        // Runs when onboarding is not done or a resume step is already set. The step is kept only
        // if it is in LIVE_STEPS: 3 is stored if live, otherwise 1.
        settings.copy(
            onboardingDone = true,
            setupResumeAt = if (LIVE_STEPS.contains(step)) step else 1,
        )
    } else {
        // Only settings with onboarding done and setupResumeAt of -1 come back untouched.
        settings
    }
}
