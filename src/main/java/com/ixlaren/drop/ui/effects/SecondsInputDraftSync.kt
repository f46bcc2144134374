package com.ixlaren.drop.ui.effects

import androidx.compose.runtime.MutableState

/** Shows the current value in the draft text while the field isn't focused. */
class SecondsInputDraftSync(
    private val value: Float,
    private val focused: MutableState<Boolean>,
    private val draft: MutableState<String>,
) {
    operator fun invoke() {
        // Skipped while focused so that typed text isn't overwritten.
        if (!focused.value) draft.value = value.toString().removeSuffix(".0")
    }
}
