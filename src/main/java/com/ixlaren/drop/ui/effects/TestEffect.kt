package com.ixlaren.drop.ui.effects

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.State
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.service.ServiceState
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.ui.DropAppActions

/**
 * The tile sheet's Test: asks the running service to show [effect] for a moment
 * (`com.ixlaren.drop.action.TEST_EFFECT` with the effect's name), or says why not; then [dismiss].
 */
fun testEffect(
    dismiss: () -> Unit,
    effect: PickableEffect,
    actions: DropAppActions,
    context: Context,
    settings: State<*>,
    serviceState: State<*>,
) {
    // The risk setting is checked before the service state, so a blocked risky effect
    // gets that message even when the power is off.
    if (effect.risky && (settings.value as SettingsRepository.Settings).disableHighRiskEffects) {
        actions.message("high risk effects are disabled in Settings \u2192 Accessibility")
    } else if (!(serviceState.value as ServiceState).running) {
        actions.message("effects are off, turn the power on")
    } else {
        val name = effect.name
        context.startService(Intent(context, DropService::class.java).setAction("com.ixlaren.drop.action.TEST_EFFECT").putExtra("effect", name))
    }
    // Runs on every outcome, including both refusal messages.
    dismiss()
}
