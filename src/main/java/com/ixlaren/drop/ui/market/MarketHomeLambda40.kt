/*
 * Holds every argument of one Storefront call and repeats that call each time it is invoked with a
 * composer as its first argument. The second argument is not read. The changed flags always come
 * from AnchoredGroupPath.updateChangedFlags(1), so each repeat gets the same inputs that were
 * captured at construction.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

class MarketHomeLambda40(
    private val model: MarketViewModel,
    private val tab: Int,
    private val onTab: (Any?) -> Any?,
    private val title: String,
    private val onShare: (Any?) -> Any?,
    private val onOpen: (Any?) -> Any?,
    private val subtitle: String,
    private val onFilter: (Any?) -> Any?,
    private val onBack: () -> Any?,
    private val compact: Boolean,
    private val onInfo: (Any?) -> Any?,
    private val onRetry: (Any?) -> Any?,
    private val onClose: () -> Any?,
    ignored: Int,
) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // A first argument that is not a ComposerImpl fails this cast with a ClassCastException.
        val composer = p1 as ComposerImpl
        Storefront(
            this.model,
            this.tab,
            this.onTab,
            this.title,
            this.onShare,
            this.onOpen,
            this.subtitle,
            this.onFilter,
            this.onBack,
            this.compact,
            this.onInfo,
            this.onRetry,
            this.onClose,
            composer,
            AnchoredGroupPath.updateChangedFlags(1),
        )
        return Unit
    }
}
