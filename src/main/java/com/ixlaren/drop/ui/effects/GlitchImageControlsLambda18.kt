/*
 * Turns one control value into a copy of the captured spec and passes it to function. Id 0 sets
 * jitter from a Float; any other id sets fit by index.
 */
package com.ixlaren.drop.ui.effects

import com.ixlaren.drop.core.model.GlitchImageSpec

@Suppress("UNCHECKED_CAST")
class GlitchImageControlsLambda18(
    private val function: (GlitchImageSpec) -> Unit,
    private val spec: GlitchImageSpec,
    private val classId: Int,
) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        when (classId) {
            0 -> {
                val v = p1 as Float
                function(spec.copy(jitter = v))
            }
            else -> {
                val idx = p1 as Int
                // Index 1 gives "contain". An index outside 0..3 throws IndexOutOfBoundsException.
                val mode = listOf("cover", "contain", "stretch", "tile")[idx]
                function(spec.copy(fit = mode))
            }
        }
    }
}
