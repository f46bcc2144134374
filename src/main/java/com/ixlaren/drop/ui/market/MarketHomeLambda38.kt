/*
 * Wraps a MarketViewModel and a callback as a two-argument function with two modes: a tab-change
 * handler and a repeat of the MarketUserScreen call.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import com.ixlaren.drop.market.MarketRepository

class MarketHomeLambda38 private constructor(
    private val classId: Int,
    private val model: MarketViewModel,
    private val function: (Any?) -> Any?,
) : (Any?, Any?) -> Any? {
    /**
     * This two-argument constructor selects mode 0; the constructor with an extra Int selects mode
     * 1.
     */
    constructor(model: MarketViewModel, function: (Any?) -> Any?) : this(0, model, function)

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (classId) {
            0 -> {
                val tab = p1 as Int
                val kind = p2 as MarketRepository.BrowseKind?
                if (kind != null) {
                    this.model.setKind(kind)
                }
                // For example, invoke(1, null) keeps the current kind, loads effect stats and
                // passes 1 to the callback, while invoke(0, kind) sets the kind and passes 0 on.
                if (tab == 1) {
                    this.model.loadEffectStats()
                }
                this.function.invoke(tab)
            }
            else -> {
                val composer = p1 as ComposerImpl
                // In this mode the first argument must be the composer and the second is not read.
                MarketUserScreen(this.model, this.function, composer, AnchoredGroupPath.updateChangedFlags(1))
            }
        }
        return Unit
    }

    constructor(model: MarketViewModel, function: (Any?) -> Any?, ignored: Int) : this(1, model, function)
}
