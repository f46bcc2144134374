package com.ixlaren.drop.ui.rules.editor

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Recomposition entry that re-invokes SignedNumberField with the captured arguments. */
// Parameters left at their defaults stay defaulted.
@Composable
fun SignedNumberFieldSlot(value: Long, onValueChange: (Long) -> Unit, label: String?, width: Dp = 64.dp) {
    SignedNumberField(value, onValueChange, label, width)
}
