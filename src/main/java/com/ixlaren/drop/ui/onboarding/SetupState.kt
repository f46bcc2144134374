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
