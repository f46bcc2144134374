package com.ixlaren.drop.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixlaren.drop.service.DropService

/**
 * Consumes a pending auto power-on request, then powers on and fires with [autoFireRule].
 */
internal suspend fun runAutoPowerOn(
    autoPowerOn: Boolean,
    onAutoPowerOnConsumed: () -> Unit,
    autoFireRule: String?,
    actions: DropAppActions,
    wirelessOnState: State<Boolean>,
    context: Context,
    fireWhenOn: MutableState<String?>,
) {
    if (!autoPowerOn) return
    // Marked consumed before powering on, so the request is cleared even if powerOnThenFire
    // suspends for long or throws.
    onAutoPowerOnConsumed()
    powerOnThenFire(actions, wirelessOnState, context, fireWhenOn, autoFireRule)
}

/**
 * If the engine is running ([wirelessOnState]), fires the rule now; otherwise keeps it in
 * [fireWhenOn] and asks for screen capture so it fires once the engine is on.
 */
internal fun powerOnThenFire(
    actions: DropAppActions,
    wirelessOnState: State<Boolean>,
    context: Context,
    fireWhenOn: MutableState<String?>,
    ruleId: String?,
) {
    if (wirelessOnState.value) {
        if (ruleId != null) {
            context.startService(
                Intent(context, DropService::class.java)
                    .setAction("com.ixlaren.drop.action.FIRE_RULE")
                    .putExtra("rule_id", ruleId),
            )
        }
        return
    }
    // ruleId may be null here. In that case the engine is still asked to start, but nothing
    // fires once it is up.
    fireWhenOn.value = ruleId
    actions.askCapture()
}
