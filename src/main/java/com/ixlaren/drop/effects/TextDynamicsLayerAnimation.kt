/*
 * Runs two frame loops that publish animation values into Compose state until the text simulation
 * settles or the coroutine is cancelled. The simulator loop works from elapsed time since its own
 * start; the pulse loop works from a start time the caller passes in.
 */
package com.ixlaren.drop.effects

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.ixlaren.drop.core.model.CensorStyle
import com.ixlaren.drop.core.model.LabelledCensorSpec
import kotlinx.coroutines.delay
import uniffi.drop_ffi.FfiDynamicsFrame
import uniffi.drop_ffi.TextDynamicsSimulator

// Advances the simulator every 34 ms until the published frame reports settled.
internal suspend fun animateTextDynamics(
    animate: Boolean,
    simulator: TextDynamicsSimulator,
    live: MutableState<FfiDynamicsFrame?>,
) {
    if (!animate) return
    val start = android.os.SystemClock.elapsedRealtime()
    // The loop checks the last published frame, so an already settled frame ends it before any
    // advance. A null from advance keeps the previous frame.
    while (live.value?.settled != true) {
        val elapsed = android.os.SystemClock.elapsedRealtime() - start
        simulator.advance(elapsed.toULong())?.let { live.value = it }
        delay(34L)
    }
}

// Publishes the seconds since [startMillis] to [state]; CautionTape refreshes faster until its scaled time reaches 0.81.
internal suspend fun animateCensorPulse(
    animate: Boolean,
    spec: LabelledCensorSpec,
    state: MutableFloatState,
    startMillis: Long,
) {
    // Dialog styles pulse only when cycling; other styles need a non-Blur style and a positive
    // speed, so a NaN speed also exits. Otherwise the loop runs until cancelled.
    if (!animate || (if (spec.style.dialog) !spec.cycle else spec.style == CensorStyle.Blur || !(spec.speed > 0f))) return
    while (true) {
        state.floatValue = (android.os.SystemClock.elapsedRealtime() - startMillis) / 1000f
        // At speed 2 the 16 ms delay holds for about 0.405 s, since 0.405 × 2 ≈ 0.81; after that,
        // and for every other style, frames come every 42 ms.
        val frameDelay =
            if (spec.style == CensorStyle.CautionTape && state.floatValue * spec.speed < 0.81000006f) 16L else 42L
        delay(frameDelay)
    }
}
