package com.ixlaren.drop.ui.rules.editor

import androidx.compose.ui.graphics.vector.ImageVector

/** One kind of trigger the user can choose, with its label and icon. */
data class TriggerOption(val kind: String, val label: String, val icon: ImageVector, val note: String? = null, val desktopOnly: Boolean = false)
