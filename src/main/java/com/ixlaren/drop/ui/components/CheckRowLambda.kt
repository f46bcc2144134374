package com.ixlaren.drop.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Holds the arguments of one CheckRow call so the same call can be repeated when its group is
 * recomposed by itself.
 */
@Composable
fun CheckRowLambda(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier, subtitle: String?, tone: ValueTone?, enabled: Boolean, highlighted: Boolean) {
        CheckRow(label, checked, onCheckedChange, modifier = modifier, subtitle = subtitle, tone = tone, enabled = enabled, highlighted = highlighted)
}
