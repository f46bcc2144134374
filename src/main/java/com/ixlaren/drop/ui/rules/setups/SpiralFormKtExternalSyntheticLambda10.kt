/*
 * Turns a slider's Float into a change to spiralValues itself and hands it straight to onChange.
 * Kind 0 sets a whole-number period, and any other kind sets intensity.
 */
package com.ixlaren.drop.ui.rules.setups

import kotlin.math.roundToInt

// Slider callbacks that change the spiral values; which field is used depends on the mode.
class SpiralFormKtExternalSyntheticLambda10(
    private val onChange: (SpiralValues) -> Unit,
    private val spiralValues: SpiralValues,
    private val kind: Int,
) : (Any?) -> Unit {

    override fun invoke(o: Any?) {
        val floatValue = o as Float
        when (kind) {
            0 -> {
                val roundToInt = floatValue.roundToInt()
                // The period goes to alwaysPeriod in SpiralMode.Always and to period in every
                // other mode.
                val updated = if (spiralValues.mode == SpiralMode.Always) {
                    spiralValues.copy(alwaysPeriod = roundToInt)
                } else {
                    spiralValues.copy(period = roundToInt)
                }
                onChange(updated)
            }
            else -> {
                val d = floatValue.roundToInt() / 100.0
                val scale = 100.0
                // The comparison is in whole percent. In Always mode, 15.2f gives 15, which equals
                // 0.15 * 100, so intensity becomes null. A value of 40f gives 0.4.
                val roundToInt = (d * scale).roundToInt()
                val defaultValue = if (spiralValues.mode == SpiralMode.Always) 0.15 else 0.3
                // The default value is stored as null.
                val updated = spiralValues.copy(
                    intensity = if (roundToInt == (defaultValue * scale).roundToInt()) null else d,
                )
                onChange(updated)
            }
        }
    }
}
