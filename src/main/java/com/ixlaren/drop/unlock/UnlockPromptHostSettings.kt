package com.ixlaren.drop.unlock

import androidx.compose.runtime.MutableState
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.ui.settings.integrations.IntegrationsViewModel
import kotlinx.coroutines.launch

// Retries a pending unlock when the user signs in while the prompt is showing.
internal fun onSignedInChanged(
    signedIn: Boolean?,
    wasSignedIn: MutableState<Boolean?>
) {
    // Retries only on a false-to-true change while the prompt is open; a null starting value never
    // counts as signing in.
    if (signedIn == true && wasSignedIn.value == false && MobileUnlock._prompt.value) {
        MobileUnlock.scope.launch { MobileUnlock.retry() }
    }
    // Recorded after the check so the next call compares against this value.
    wasSignedIn.value = signedIn
}

internal fun onSettingsChanged(
    settings: SettingsRepository.Settings,
    model: IntegrationsViewModel
) {
    // A whitespace-only token counts as no token.
    if (settings.openShockEnabled && !settings.openShockToken.isBlank()) {
        model.refreshOpenShock()
    }
}
