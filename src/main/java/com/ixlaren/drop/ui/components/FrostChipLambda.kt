package com.ixlaren.drop.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.ixlaren.drop.ui.settings.DetectorRow

/**
 * This one is for Chip.
 */
@Composable
fun FrostChipLambda(label: String, modifier: Modifier, selected: Boolean, enabled: Boolean, outlined: Boolean, icon: ImageVector?, onClick: (() -> Unit)?, action: (@Composable () -> Unit)?) {
        Chip(label, modifier, selected, enabled, outlined, icon, onClick, action)
}

/**
 * This one is for DetectorRow.
 */
@Composable
fun FrostChipLambda(label: String, subtitle: String, icon: ImageVector, selected: Boolean, action: (Boolean) -> Unit, onClick: (() -> Unit)?, enabled: Boolean, outlined: Boolean) {
        DetectorRow(label, subtitle, icon, selected, action, onClick, enabled, outlined)
}
