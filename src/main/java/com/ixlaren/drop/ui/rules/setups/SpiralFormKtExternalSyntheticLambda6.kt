/*
 * Draws one full-width picker for the spiral look inside a column, chosen by kind. Selections are
 * handled by kind 2 or kind 3 of SpiralFormKtExternalSyntheticLambda1, which copies the choice
 * into the look.
 */
package com.ixlaren.drop.ui.rules.setups

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.ixlaren.drop.ui.components.Seg

// Full-width pickers for the spiral shape (kind 0) and the number of arms (other kinds).
class SpiralFormKtExternalSyntheticLambda6(
    private val kind: Int,
    private val spiralLook: SpiralLook,
    private val spiralValues: SpiralValues,
    private val onChange: (SpiralValues) -> Unit,
) {

    @Composable
    fun ColumnScope.Content() {
        when (kind) {
            0 -> {
                val options = listOf("spiral", "rings")
                // Index 1 means rings, matching the option order and the mapping in kind 2 of the
                // callback.
                val rings = if (spiralLook.rings) 1 else 0
                val onSelect = remember(onChange, spiralValues, spiralLook) {
                    SpiralFormKtExternalSyntheticLambda1(2, spiralLook, spiralValues, onChange)
                }
                Seg(options, rings, onSelect, Modifier.fillMaxWidth(1.0f), stretch = true)
            }
            else -> {
                // Labels are built from RS_ARMS in order, so picker index i stands for RS_ARMS[i],
                // which kind 3 of the callback reads back.
                val labels = ArrayList<String>(RS_ARMS.size)
                for (arms in RS_ARMS) {
                    labels.add(arms.toString())
                }
                // This is -1 when the current arms value is not one of RS_ARMS.
                val indexOf = RS_ARMS.indexOf(spiralLook.arms)
                val onSelect = remember(onChange, spiralValues, spiralLook) {
                    SpiralFormKtExternalSyntheticLambda1(3, spiralLook, spiralValues, onChange)
                }
                Seg(labels, indexOf, onSelect, Modifier.fillMaxWidth(1.0f), true, true)
            }
        }
    }
}
