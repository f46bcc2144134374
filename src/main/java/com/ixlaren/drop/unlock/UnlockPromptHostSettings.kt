/*
 * Refreshes the view model's OpenShock client after a settings update, but only when OpenShock is
 * enabled with a non-blank token.
 */
package com.ixlaren.drop.unlock

import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.ui.settings.integrations.IntegrationsViewModel

internal fun onSettingsChanged(
    settings: SettingsRepository.Settings,
    model: IntegrationsViewModel
) {
    if (settings.openShockEnabled && !settings.openShockToken.isBlank()) {
        model.refreshOpenShock()
    }
}
