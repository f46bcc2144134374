/*
 * Describes one menu entry; only label and onClick are required, and the rest default to null or
 * MenuTone.Default.
 */
package com.ixlaren.drop.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class MenuItem(
    val label: String,
    val onClick: () -> Unit,
    val sub: String? = null,
    val icon: ImageVector? = null,
    val tone: MenuTone = MenuTone.Default,
    val trailing: String? = null,
)
