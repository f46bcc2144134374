/*
 * Holds one navigation entry's key, its label, a normal icon and a selected icon.
 */
package com.ixlaren.drop.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class NavItem(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val selectedIcon: ImageVector,
)
