/*
 * A composable wrapper that forwards its parameters to DropSelect; in that call label comes before
 * selected.
 */
package com.ixlaren.drop.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Calls DropSelect again with the captured arguments.
 */
@Composable
internal fun KitKtLambda5(
    selected: String,
    label: String,
    options: List<String>,
    onSelect: (String) -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    content: @Composable (String) -> Unit,
) {
    DropSelect(label, selected, options, onSelect, modifier, enabled, content)
}
