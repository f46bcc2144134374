/*
 * Singleton object implementing the Settings-to-Settings function type, so finishSetup can be
 * passed as a value.
 */
package com.ixlaren.drop.ui.onboarding

import com.ixlaren.drop.core.data.SettingsRepository

/**
 * [finishSetup] as a function value.
 */
object FinishSetupFunction : (SettingsRepository.Settings) -> SettingsRepository.Settings {

    /**
     * Keeps no state; each call forwards its argument to finishSetup and returns that result.
     */
    override fun invoke(s: SettingsRepository.Settings): SettingsRepository.Settings = finishSetup(s)

}
