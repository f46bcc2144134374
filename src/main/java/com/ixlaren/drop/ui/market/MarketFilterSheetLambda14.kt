/*
 * Flips one BrowseUi flag atomically with update. Kind 0 toggles creatorsOnly and relaunches
 * browsing, while other kinds toggle supporterOnly without relaunching.
 */
package com.ixlaren.drop.ui.market

import kotlinx.coroutines.flow.update

class MarketFilterSheetLambda14(val model: MarketViewModel, val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                model._browse.update { it.copy(creatorsOnly = !it.creatorsOnly) }
                model.relaunchBrowse()
            }

            else -> {
                model._browse.update { it.copy(supporterOnly = !it.supporterOnly) }
            }
        }
        return Unit
    }
}
