/*
 * Kind 0 toggles the text as an effect; other kinds toggle it as a tag.
 */
package com.ixlaren.drop.ui.market

class MarketFilterSheetLambda15(val model: MarketViewModel, val text: String, val kind: Int) : Function0<Unit> {
    override fun invoke() {
        when (kind) {
            0 -> model.toggleFx(text)
            else -> model.toggleTag(text)
        }
    }
}
