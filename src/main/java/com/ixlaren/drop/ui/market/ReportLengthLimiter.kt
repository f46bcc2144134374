package com.ixlaren.drop.ui.market

import androidx.compose.runtime.MutableState

/** Stores input cut to [maxLength] characters, ignoring edits while the submission is busy. */
class ReportLengthLimiter(
    private val submission: MarketSubmission,
    private val state: MutableState<String>,
    private val maxLength: Int,
) : (String) -> Unit {

    override fun invoke(text: String) {
        if (!submission.busy) {
            // Longer input is cut, not rejected: 520 pasted characters keep the first 500.
            state.value = text.take(maxLength)
        }
    }
}
