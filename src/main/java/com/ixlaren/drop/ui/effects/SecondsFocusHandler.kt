package com.ixlaren.drop.ui.effects

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

/** Commits the typed draft when the seconds field loses focus, and tracks the focus state. */
internal class SecondsFocusHandler(
    private val range: ClosedFloatingPointRange<Float>,
    private val value: Float,
    private val onChange: (Float) -> Unit,
    private val focused: MutableState<Boolean>,
    private val draft: MutableState<String>,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        // The draft is committed only when focus goes from focused to unfocused, not on every
        // focus event.
        if (focused.value && !state.isFocused) {
            // Unparsable or non-finite input falls back to the current value.
            val committed = draft.value.toFloatOrNull()?.takeIf { it.isFinite() }?.coerceIn(range) ?: value
            // Whole numbers show without the trailing ".0", so 2.0 shows as "2" while 2.5 stays
            // "2.5".
            draft.value = committed.toString().removeSuffix(".0")
            onChange(committed)
        }
        // This is updated after the commit check, so that check sees the previous focus state.
        focused.value = state.isFocused
    }
}
