/*
 * Zero-argument function that returns counter's current value as a Float while animating is true,
 * and 0f otherwise.
 */
package com.ixlaren.drop.effects

import androidx.compose.runtime.State

class `ContentSamplingLayersKt$$ExternalSyntheticLambda5`(
    val animating: Boolean,
    val counter: State<*>,
    // Selects which of the two merged lambda bodies runs.
    val switching: Int,
) : () -> Any {

    override fun invoke(): Any {
        when (switching) {
            0 -> {
                // The two switching branches hold identical logic, so switching does not change
                // the result.
                if (animating) {
                    return (counter.value as Number).toFloat()
                }
                return 0f
            }
            else -> {
                if (animating) {
                    return (counter.value as Number).toFloat()
                }
                return 0f
            }
        }
    }
}
