package com.ixlaren.drop.effects

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/**
 * Drift `offset` block for an overlay: while animating, the offset bounces back and forth inside
 * each axis' range (x at 90 units, y at 62 units per phase step); a non-positive range pins that
 * axis to 0.
 */
internal class DriftOffsetLambda(
    private val animate: Boolean,
    private val phase: androidx.compose.runtime.State<Number>,
    private val speed: Float,
    private val xMax: Float,
    private val xMin: Float,
    private val yMax: Float,
    private val yMin: Float,
) : Function1<androidx.compose.ui.unit.Density, androidx.compose.ui.unit.IntOffset> {
    override fun invoke(it: Density): IntOffset {
                // When not animating, t is 0, so both axes rest at offset 0 until animation
                // starts.
                val t = if (animate) phase.value.toFloat() * speed else 0f
            val offX: Float
            val offY: Float
            val range = xMax - xMin
            // Triangle wave from 0 up to range and back, not from xMin. For example, range 100 and
            // t 2 give 180 % 200 = 180, which folds to 20.
            offX = if (range <= 0f) 0.0f else { val period = 2.0f * range; val m = (90.0f * t) % period; if (m <= range) m else (period - m) }
            val range2 = yMax - yMin
            offY = if (range2 <= 0f) 0.0f else { val period = 2.0f * range2; val m = (62.0f * t) % period; if (m <= range2) m else (period - m) }
            // Rounded to the nearest whole pixel.
            return IntOffset(offX.roundToInt(), offY.roundToInt())
    }
}
