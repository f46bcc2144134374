/*
 * Click action that installs one effect on the model, passing its name and label; every kind makes
 * the same call.
 */
package com.ixlaren.drop.ui.market

import com.ixlaren.drop.ui.effects.PickableEffect

class InstallEffectAction(
    private val model: MarketViewModel,
    private val effect: PickableEffect,
    private val kind: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (kind) {
            0, 1 -> model.installEffect(effect.name, effect.label)
            else -> model.installEffect(effect.name, effect.label)
        }
    }
}
