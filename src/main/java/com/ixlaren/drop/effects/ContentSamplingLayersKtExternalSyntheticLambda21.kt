/*
 * Zero-argument function that reads captionReveal's current value as a Float and combines it with
 * maxTextH. The constructor's argument order sets switching, which picks the formula.
 */
package com.ixlaren.drop.effects

import androidx.compose.runtime.State

class `ContentSamplingLayersKt$$ExternalSyntheticLambda21` : () -> Any {
    // Selects which of the two merged lambda bodies runs.
    val switching: Int
    val maxTextH: Float
    val captionReveal: State<*>

    constructor(maxTextH: Float, captionReveal: State<*>) {
        this.switching = 1
        this.maxTextH = maxTextH
        this.captionReveal = captionReveal
    }

    constructor(captionReveal: State<*>, maxTextH: Float) {
        this.switching = 0
        this.captionReveal = captionReveal
        this.maxTextH = maxTextH
    }

    override fun invoke(): Any {
        when (switching) {
            // Scales the value to a height and rounds down. For example, 0.5 × 37 = 18.5 gives 18.
            0 -> return Math.floor(((captionReveal.value as Number).toFloat() * maxTextH).toDouble()).toFloat()
            else -> {
                // A zero maxTextH yields 0f instead of dividing by zero. For example, value 9.5
                // with maxTextH 20 gives (9.5 + 0.5) / 20 = 0.5.
                if (maxTextH != 0f) {
                    return ((captionReveal.value as Number).toFloat() + 0.5f) / maxTextH
                }
                return 0f
            }
        }
    }
}
