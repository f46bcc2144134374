package com.ixlaren.drop.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Holds the arguments of one SmallSelect call so it can be replayed on recomposition. The options
 * list is held by reference.
 */
@Composable
fun FrostSelectLambda(label: String, options: List<MenuItem>, modifier: Modifier, enabled: Boolean, expanded: Boolean) {
        SmallSelect(label, options, modifier, enabled, expanded)
}
