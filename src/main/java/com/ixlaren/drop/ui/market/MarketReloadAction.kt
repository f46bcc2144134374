/*
 * Retry action that calls loadHome(true) for kind 0 and loadMine(true) for any other kind.
 */
package com.ixlaren.drop.ui.market

class MarketReloadAction(
    private val model: MarketViewModel,
    private val kind: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (kind) {
            0 -> model.loadHome(true)
            else -> model.loadMine(true)
        }
    }
}
