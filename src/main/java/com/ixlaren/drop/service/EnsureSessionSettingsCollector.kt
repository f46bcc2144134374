/*
 * Passes every settings value from the app-wide repository to a DebugOverlaySink and suspends for
 * as long as collection lasts.
 */
package com.ixlaren.drop.service

import com.ixlaren.drop.AppGraph

/** Observe [SettingsRepository] for the debug-overlay toggle. */
internal class EnsureSessionSettingsCollector(private val service: DropService) {

    suspend operator fun invoke() {
        AppGraph.settingsRepository.settings
            .collect(DebugOverlaySink(service))
    }
}
