/*
 * Serves as three callbacks that share one DropAppActions and one Boolean state, chosen by id. Id
 * 0 fills a lazy list with a single keyed banners item drawn by RulesHomeLambda6. Ids 1 and 2 each
 * push a SubChrome with fixed titles through onRequest, then return a MarketHomeOnDispose built
 * from the same actions.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl

import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.SubChrome
import com.ixlaren.drop.ui.components.KitLambda2
import com.ixlaren.drop.ui.market.MarketHomeOnDispose

class RulesHomeLambda2 : Function1<Any?, Any?> {
    val `$id$class`: Int
    val `$onRequest`: DropAppActions
    val `$showWhatsApp$delegate`: MutableState<Boolean>

    constructor(`$onRequest`: DropAppActions, `$showWhatsApp$delegate`: MutableState<Boolean>, `$id`: Int) {
        this.`$id$class` = `$id`
        this.`$onRequest` = `$onRequest`
        this.`$showWhatsApp$delegate` = `$showWhatsApp$delegate`
    }

    override fun invoke(it: Any?): Any? {
        when (this.`$id$class`) {
            0 -> {
                val content = it as LazyListIntervalContent
                val banners = RulesHomeLambda6(this.`$onRequest`, this.`$showWhatsApp$delegate`, 0)
                // The fixed key "banners" lets the lazy list keep this item's state across
                // rebuilds, and it must stay unique among that list's keys.
                content.item(key = "banners", content = ComposableLambdaImpl(key = 2041674498, tracked = true, block = banners))
                return Unit
            }
            1 -> {
                val chrome = SubChrome("Max for others", "Control", KitLambda2(8, this.`$showWhatsApp$delegate`))
                val onRequest = this.`$onRequest`
                // The SubChrome is pushed before the returned object is built; the else branch
                // repeats this step with 7 and 2 in place of 8 and 1.
                onRequest.subChrome(chrome)
                return MarketHomeOnDispose(onRequest, 1)
            }
            else -> {
                val chrome = SubChrome("Discord", "Control", KitLambda2(7, this.`$showWhatsApp$delegate`))
                val onRequest = this.`$onRequest`
                onRequest.subChrome(chrome)
                return MarketHomeOnDispose(onRequest, 2)
            }
        }
    }
}
