package com.ixlaren.drop.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Consumes a pending auto power-on request, then powers on and fires with [autoFireRule].
 */
internal suspend fun runAutoPowerOn(
    autoPowerOn: Boolean,
    onAutoPowerOnConsumed: () -> Unit,
    autoFireRule: String,
    actions: DropAppActions,
    wirelessOnState: MutableState<Boolean>,
    context: Context,
    fireWhenOn: MutableState<Boolean>,
) {
    if (!autoPowerOn) return
    // Marked consumed before powering on, so the request is cleared even if powerOnThenFire
    // suspends for long or throws.
    onAutoPowerOnConsumed()
    powerOnThenFire(actions, wirelessOnState, context, fireWhenOn, autoFireRule)
}
