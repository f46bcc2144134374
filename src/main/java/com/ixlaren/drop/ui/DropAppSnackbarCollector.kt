/*
 * Shows each emitted value as a snackbar and suspends until it is dismissed: a MarketToast becomes
 * ToastVisuals with its text and ok flag, and any other value is cast to String.
 */
package com.ixlaren.drop.ui

import androidx.compose.material3.SnackbarHostState

import com.ixlaren.drop.ui.components.ToastVisuals
import com.ixlaren.drop.ui.market.MarketToast

import kotlinx.coroutines.flow.FlowCollector

internal class DropAppSnackbarCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (value) {
            is MarketToast -> snackbar.showSnackbar(ToastVisuals(value.text, value.ok))
            else -> snackbar.showSnackbar(value as String)
        }
    }
}
