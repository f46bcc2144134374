package com.ixlaren.drop.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Calls DropTextField again with the captured arguments; one line makes it single-line.
 */
@Composable
internal fun KitKtLambda8(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier,
    label: String,
    placeholder: String,
    lines: Int,
    enabled: Boolean,
) {
    DropTextField(
        value, onValueChange, modifier, label, placeholder,
        singleLine = lines == 1, enabled = enabled,
    )
}
