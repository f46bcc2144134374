package com.ixlaren.drop.effects

import com.ixlaren.drop.core.data.SettingsRepository

/** Built-in effects taken off the Marketplace's Effects shelf into the library. */
object InstalledFx {
    /** The names in the comma-separated `installedFx` setting. */
    fun ids(settings: SettingsRepository.Settings): Set<String> =
        settings.installedFx.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
}
