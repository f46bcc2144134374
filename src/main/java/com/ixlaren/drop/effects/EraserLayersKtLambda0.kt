/*
 * Turns a moving progress value into an on/off blink by measuring its phase from the pulse start
 * in units of the period.
 */
package com.ixlaren.drop.effects

import androidx.compose.runtime.State
import kotlin.math.floor

class EraserLayersKtLambda0(
    @JvmField val `$progress`: State<Number>,
    @JvmField val `$pulseStart`: Float,
    @JvmField val `$periodReciprocal`: Float,
) : Function0<Boolean> {
  // True during the first half of each pulse period.
  override operator fun invoke(): Boolean {
    val phase = (`$progress`.value.toFloat() - `$pulseStart`) * `$periodReciprocal`
    // Taking off the floor leaves the fraction in [0,1), so this works before the start too: phase
    // 2.3 gives 0.3 (true), and phase -0.3 gives 0.7 (false).
    return phase - floor(phase) < 0.5f
  }
}
