/*
 * Snackbar visuals with an ok flag beside the message; by default they show briefly, with no
 * dismiss button.
 */
package com.ixlaren.drop.ui.components

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarVisuals

data class ToastVisuals(
    override val message: String,
    val ok: Boolean,
    override val actionLabel: String? = null,
    override val withDismissAction: Boolean = false,
    override val duration: SnackbarDuration = SnackbarDuration.Short,
) : SnackbarVisuals
