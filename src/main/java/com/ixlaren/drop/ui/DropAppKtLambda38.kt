/*
 * Renders one of two bodies chosen by label. Label 0 gives the bottom navigation bound to the
 * current screen; any other value gives a row of two numeric fields. The two states change meaning
 * with label: for 0 the first holds a NavScreen and both go to DropAppKtLambda59, otherwise each
 * holds one field's text.
 */
package com.ixlaren.drop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.components.BottomNav
import com.ixlaren.drop.ui.components.NumberField
import com.ixlaren.drop.ui.rules.LevelSheetKtLambda0

class DropAppKtLambda38(
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val label: Int,
) {
    @Composable
    fun invoke() {
        if (this.label == 0) {
            // The handler is remembered with firstState as its only key; the current screen's name
            // marks the selected item.
            BottomNav(NAV_ITEMS, (this.firstState.value as NavScreen).name, remember(this.firstState) { DropAppKtLambda59(this.secondState, this.firstState, 0) }, null, null)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each field gets its own LevelSheetKtLambda0 over its own state, using ids 16 and
                // 17.
                NumberField(this.firstState.value as String, remember { LevelSheetKtLambda0(16, this.firstState) }, null, "× in", 56.dp, false, 0)
                NumberField(this.secondState.value as String, remember { LevelSheetKtLambda0(17, this.secondState) }, null, "s", 56.dp, false, 0)
            }
        }
    }
}
