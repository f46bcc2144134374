package com.ixlaren.drop.ui.onboarding

import com.ixlaren.drop.core.data.SettingsRepository

/**
 * [finishSetup] as a function value, used when setup finishes with the spiral.
 */
object FinishWithSpiralFunction : (SettingsRepository.Settings) -> SettingsRepository.Settings {

    /**
     * Returns exactly what FinishSetupFunction returns; only the object's identity differs.
     */
    override fun invoke(s: SettingsRepository.Settings): SettingsRepository.Settings = finishSetup(s)

}
