/*
 * Restart lambda for MarketEffectSheetHost. It replays the captured model, label and dismiss
 * callback with the composer it is given. Both variant branches make the same call, and the
 * incoming changed value is replaced by the stored flags with bit 0 set.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

/** Re-runs [MarketEffectSheetHost] with the captured arguments when its scope recomposes. */
class MarketEffectSheetHostRecompose(
        private val model: MarketViewModel,
        private val label: String,
        private val onDismiss: Function0<Unit>,
        private val flags: Int,
        private val variant: Int,
) : Function2<Composer, Int, Unit> {
        override fun invoke(composer: Composer, changed: Int) {
            when (variant) {
                0 -> run { MarketEffectSheetHost(model, label, onDismiss, composer, updateChangedFlags(flags or 1)) }
                else -> run { MarketEffectSheetHost(model, label, onDismiss, composer, updateChangedFlags(flags or 1)) }
            }
        }
}
