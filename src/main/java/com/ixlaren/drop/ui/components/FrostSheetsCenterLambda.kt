package com.ixlaren.drop.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Holds the arguments of one CenterSheet call, including the caller's changed flags and defaults
 * mask, so the call can be repeated with the same values.
 */
@Composable
fun FrostSheetsCenterLambda(title: String?, subtitle: String?, body: String, onConfirm: () -> Unit, onDismiss: () -> Unit, modifier: Modifier, icon: ImageVector?, confirmLabel: String?, dismissLabel: String, destructive: Boolean) {
        CenterSheet(title, body, confirmLabel, onConfirm, onDismiss, icon, dismissLabel, destructive, subtitle = subtitle, modifier = modifier)
}
