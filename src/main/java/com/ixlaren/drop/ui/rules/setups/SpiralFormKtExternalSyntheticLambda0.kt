/*
 * Turns edits from the spiral form into an updated spiral look. invoke copies two incoming values
 * into sp, and Content draws one picker whose selection callback is a
 * SpiralFormKtExternalSyntheticLambda1. The branch that runs is fixed by kind when the object is
 * built. Each edit ends by passing onChange, spiralValues and the new look to spiralSectionSet.
 */
package com.ixlaren.drop.ui.rules.setups

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixlaren.drop.core.model.SPIRAL_AB_FROMS
import com.ixlaren.drop.ui.components.Seg

// Two-value callbacks (kinds 0, 4 and up) and segmented pickers (kinds 1 to 3) for a spiral look.
class SpiralFormKtExternalSyntheticLambda0(
    private val kind: Int,
    private val sp: SpiralLook,
    private val spiralValues: SpiralValues,
    private val onChange: (SpiralValues) -> Unit,
) : (Any?, Any?) -> Unit {

    override fun invoke(first: Any?, second: Any?) {
        when (kind) {
            0 -> {
                // Both values must be Doubles or the cast throws, and from is forced to "point"
                // together with the new coordinates.
                val updated = sp.copy(from = "point", pointX = first as Double, pointY = second as Double)
                spiralSectionSet(onChange, spiralValues, updated)
            }
            4 -> {
                val updated = sp.copy(colorMode = first as String, colorAmount = second as Double?)
                spiralSectionSet(onChange, spiralValues, updated)
            }
            else -> {
                // Every kind other than 0 and 4 lands here, and second may be null.
                val updated = sp.copy(twist = first as String, twistAmount = second as Double?)
                spiralSectionSet(onChange, spiralValues, updated)
            }
        }
    }

    @Composable
    fun Content() {
        when (kind) {
            1 -> {
                val options = listOf("clockwise", "anticlockwise")
                // Index 1 means anticlockwise, matching the option order, and kind 1 of the
                // callback maps index 1 back to true.
                val selected = if (sp.anticlockwise) 1 else 0
                // The callback is keyed on all three inputs, so it is rebuilt when the look
                // changes and does not copy an older sp.
                val onSelect = remember(onChange, spiralValues, sp) {
                    SpiralFormKtExternalSyntheticLambda1(1, sp, spiralValues, onChange)
                }
                Seg(options, selected, onSelect)
            }
            2 -> {
                // This is -1 when sp.from is not in SPIRAL_AB_FROMS.
                val indexOf = SPIRAL_AB_FROMS.indexOf(sp.from)
                val onSelect = remember(sp, onChange, spiralValues) {
                    SpiralFormKtExternalSyntheticLambda1(11, sp, spiralValues, onChange)
                }
                Seg(SPIRAL_AB_FROMS, indexOf, onSelect)
            }
            3 -> {
                val options = listOf("inward", "outward")
                val selected = if (!sp.inward) 1 else 0
                val onSelect = remember(onChange, spiralValues, sp) {
                    SpiralFormKtExternalSyntheticLambda1(10, sp, spiralValues, onChange)
                }
                Seg(options, selected, onSelect)
            }
        }
    }
}
