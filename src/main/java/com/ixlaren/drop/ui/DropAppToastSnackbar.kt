package com.ixlaren.drop.ui

import androidx.compose.material3.SnackbarHostState

import com.ixlaren.drop.ui.components.ToastVisuals

/** Shows [text] as a toast-styled snackbar. */
internal suspend fun showToastSnackbar(snackbar: SnackbarHostState, text: String) {
    // Always passes true for the flag that MarketToast supplies as ok.
    snackbar.showSnackbar(ToastVisuals(text, true))
}

/** Shows [text] as a plain snackbar. */
internal suspend fun showTextSnackbar(snackbar: SnackbarHostState, text: String) {
    // Uses the default snackbar visuals.
    snackbar.showSnackbar(text)
}
