/*
 * Converts callbacks from the glitch image controls into new GlitchImageSpec values, with classId
 * choosing the behavior. Ids 0 and 1 take two Float arguments and write them into the slice or the
 * glitch range of a copy of the captured spec, then pass that copy to function. Any other id reads
 * the first argument as a Composer and reruns GlitchImageControls with the same spec and callback.
 */
package com.ixlaren.drop.ui.effects

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

import com.ixlaren.drop.core.model.GlitchImageSpec

@Suppress("UNCHECKED_CAST")
class GlitchImageControlsLambda16(
    private val function: (GlitchImageSpec) -> Unit,
    private val spec: GlitchImageSpec,
    private val classId: Int,
) : Function2<Any?, Any?, Unit> {

    // Always builds the recompose variant; the last argument is ignored
    @Suppress("UNUSED_PARAMETER")
    constructor(spec: GlitchImageSpec, function: (GlitchImageSpec) -> Unit, i: Int) : this(function, spec, 2)

    /**
     * Each call copies from the spec captured at construction, not from an earlier result, so one
     * update can be lost if the spec is not refreshed between calls. For ids 0 and 1 both
     * arguments must be Float, or the cast throws ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?) {
        when (classId) {
            0 -> {
                // Slice start/end
                val lo = p1 as Float
                val hi = p2 as Float
                function(
                    spec.copy(
                        sliceStart = lo,
                        sliceEnd = hi,
                    )
                )
            }
            1 -> {
                // Glitch start/end
                val lo = p1 as Float
                val hi = p2 as Float
                function(
                    spec.copy(
                        glitchStart = lo,
                        glitchEnd = hi,
                    )
                )
            }
            else -> {
                // Recomposes GlitchImageControls; a composable lambda runs as (Composer, Int) -> Unit
                val composer = p1 as Composer
                val content: @Composable () -> Unit = { GlitchImageControls(spec, function) }
                (content as (Composer, Int) -> Unit)(composer, 1)
            }
        }
    }
}
