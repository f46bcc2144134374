/*
 * Implements three two-argument lambdas, chosen by kind. Kind 0 and every other kind except 1 draw
 * a checkbox bound to supporterOnly or creatorsOnly of the BrowseUi held in state. Kind 1 instead
 * reports the DetailUi entry held in state, so state must hold the type that matches the kind.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.ixlaren.drop.ui.components.FrostCheckbox

class MarketFilterSheetLambda11(
    val model: MarketViewModel,
    val state: MutableState<*>,
    val kind: Int,
) : Function2<Any?, Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Any kind other than 0 or 1, such as the 2 used by the filter sheet, takes the
        // creatorsOnly branch.
        when (kind) {
            0 -> {
                val composer = p1 as Composer
                val changed = p2 as Int
                // With changed = 2 and bit 1 clear, the checkbox is skipped and left as it was.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    val supporterOnly = (state.value as MarketViewModel.BrowseUi).supporterOnly
                    val changedModel = composer.changedInstance(model)
                    var onToggle = composer.rememberedValue()
                    if (changedModel || onToggle === Composer.Empty) {
                        // Toggle kind 1 flips supporterOnly, while kind 0 flips creatorsOnly.
                        onToggle = MarketFilterSheetLambda14(model, 1)
                        composer.updateRememberedValue(onToggle)
                    }
                    FrostCheckbox(supporterOnly, onToggle as (Boolean) -> Unit, null, false, composer, 0, 12)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }

            1 -> {
                val why = p1 as String
                val done = p2 as (Boolean) -> Unit
                val id = (state.value as MarketViewModel.DetailUi).id
                // The reason and the completion callback are passed straight to the model together
                // with the current detail id.
                model.report(id, why, done)
                return Unit
            }

            else -> {
                val composer = p1 as Composer
                val changed = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    val creatorsOnly = (state.value as MarketViewModel.BrowseUi).creatorsOnly
                    val changedModel = composer.changedInstance(model)
                    var onToggle = composer.rememberedValue()
                    if (changedModel || onToggle === Composer.Empty) {
                        onToggle = MarketFilterSheetLambda14(model, 0)
                        composer.updateRememberedValue(onToggle)
                    }
                    FrostCheckbox(creatorsOnly, onToggle as (Boolean) -> Unit, null, false, composer, 0, 12)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
