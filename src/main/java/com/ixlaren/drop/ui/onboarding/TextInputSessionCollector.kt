package com.ixlaren.drop.ui.onboarding

import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.endInputSession
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.foundation.text.startInputSession
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.TextInputService

import kotlinx.coroutines.flow.FlowCollector

internal class TextInputSessionCollector(
    private val state: LegacyTextFieldState,
    private val manager: TextFieldSelectionManager,
    private val textInputService: TextInputService,
    private val imeOptions: ImeOptions,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A session starts only on true with focus. Any other emission ends it, including true
        // while unfocused.
        if (value && state.hasFocus) startInputSession(textInputService, state, manager.value, imeOptions, manager.offsetMapping) else endInputSession(state)
    }
}
