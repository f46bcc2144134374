package com.ixlaren.drop.core.model

import com.ixlaren.drop.core.data.SettingsRepository

/** The app settings; they live with their repository. */
typealias Settings = SettingsRepository.Settings
