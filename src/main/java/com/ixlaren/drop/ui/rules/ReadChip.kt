package com.ixlaren.drop.ui.rules

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One reading element: an optional [icon] plus a raw [label] string.
 */
internal data class ReadChip(
    val label: String,
    val icon: ImageVector? = null,
    val accent: Boolean = false,
    val effectName: String? = null,
    val effectType: String? = null,
)
