/*
 * Adapter that draws the sign-in hint for the given model and callback. It always passes
 * updateChangedFlags(1), whatever flags and kind it gets.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class SignInHintSlot(
    private val model: MarketViewModel,
    private val onSignIn: () -> Unit,
    private val kind: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        SignInHint(model, onSignIn, composer, updateChangedFlags(1))
    }
}
