/*
 * Applies one value from a slider or a segmented picker to a single field of the spiral look,
 * chosen by kind. It then passes the copy to spiralSectionSet along with onChange and
 * spiralValues. Float values come from sliders on a percent scale, and Int values are picker
 * indexes. A value of the wrong type for the kind throws on the cast.
 */
package com.ixlaren.drop.ui.rules.setups

import com.ixlaren.drop.core.model.SPIRAL_AB_FROMS
import kotlin.math.roundToInt

// Slider (Float) and picker (Int) callbacks that change one field of a spiral look.
class SpiralFormKtExternalSyntheticLambda1(
    private val kind: Int,
    private val sp: SpiralLook,
    private val spiralValues: SpiralValues,
    private val onChange: (SpiralValues) -> Unit,
) : (Any?) -> Unit {

    override fun invoke(o: Any?) {
        when (kind) {
            0 -> {
                // Converts percent to a fraction: 37.6f rounds to 38 and is stored as 0.38.
                val d = (o as Float).roundToInt() / 100.0
                val updated = sp.copy(stagePower = d)
                spiralSectionSet(onChange, spiralValues, updated)
            }
            1 -> {
                // Index 1 selects anticlockwise, matching the order of the options in the picker.
                val z = (o as Int) == 1
                val updated = sp.copy(anticlockwise = z)
                spiralSectionSet(onChange, spiralValues, updated)
            }
            2 -> {
                val z = (o as Int) == 1
                val updated = sp.copy(rings = z)
                spiralSectionSet(onChange, spiralValues, updated)
            }
            3 -> {
                // The picker index selects from RS_ARMS, and an index outside it throws.
                val arms = RS_ARMS[o as Int]
                val updated = sp.copy(arms = arms)
                spiralSectionSet(onChange, spiralValues, updated)
            }
            4 -> {
                val d = (o as Float).roundToInt() / 100.0
                val updated = sp.copy(spread = d)
                spiralSectionSet(onChange, spiralValues, updated)
            }
            5 -> {
                val d = (o as Float).roundToInt() / 100.0
                val updated = sp.copy(softness = d)
                spiralSectionSet(onChange, spiralValues, updated)
            }
            6 -> {
                val d = (o as Float).roundToInt() / 100.0
                val updated = sp.copy(serrate = d)
                spiralSectionSet(onChange, spiralValues, updated)
            }
            7 -> {
                // There is no division here, so 12.4f is stored as the whole number 12.0.
                val d = (o as Float).roundToInt().toDouble()
                val updated = sp.copy(serOffset = d)
                spiralSectionSet(onChange, spiralValues, updated)
            }
            8 -> {
                val d = (o as Float).roundToInt() / 100.0
                val updated = sp.copy(thickness = d)
                spiralSectionSet(onChange, spiralValues, updated)
            }
            9 -> {
                val d = (o as Float).roundToInt() / 100.0
                val updated = sp.copy(fade = d)
                spiralSectionSet(onChange, spiralValues, updated)
            }
            10 -> {
                // The sense is reversed here: index 0 means inward, because the picker lists
                // "inward" first.
                val z = (o as Int) == 0
                val updated = sp.copy(inward = z)
                spiralSectionSet(onChange, spiralValues, updated)
            }
            else -> {
                // Kind 11 reaches this branch, and the index is turned into a name from
                // SPIRAL_AB_FROMS.
                val from = SPIRAL_AB_FROMS[o as Int]
                // The comparison is exact, so a point at 0.501 does not count as centred.
                val centered = sp.pointX == 0.5 && sp.pointY == 0.5
                // Choosing "point" while the point sits at the centre also moves it to (0.25, 0.25).
                val updated = if (from == "point" && centered) {
                    sp.copy(from = from, pointX = 0.25, pointY = 0.25)
                } else {
                    sp.copy(from = from)
                }
                spiralSectionSet(onChange, spiralValues, updated)
            }
        }
    }
}
