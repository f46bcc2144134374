package com.ixlaren.drop.ui.market

import androidx.compose.runtime.MutableState
import com.ixlaren.drop.market.normalizeTag

class MarketFilterSheetLambda8 private constructor(
    val kind: Int,
    val text: String,
    val model: MarketViewModel,
    val input: MutableState<String?>,
) : Function0<Unit> {
    // Toggles the given tag as is, then clears the input.
    constructor(model: MarketViewModel, text: String, input: MutableState<String?>) : this(1, text, model, input)

    // Normalizes the typed text before toggling it, then clears the input.
    constructor(text: String, model: MarketViewModel, input: MutableState<String?>) : this(0, text, model, input)

    override fun invoke() {
        when (kind) {
            0 -> {
                // Typed text is normalized first; if normalizeTag returns null, nothing is
                // toggled.
                val normalized = normalizeTag(text)
                if (normalized != null) {
                    model.toggleTag(normalized)
                }
                // The input is cleared to "" rather than null, so the field stays open for another
                // tag.
                input.value = ""
            }

            else -> {
                // The text is toggled as given, with no normalization.
                model.toggleTag(text)
                input.value = ""
            }
        }
    }
}
