/*
 * Replays a StarsRow call with its captured rating, modifier, count and flags, given a composer.
 * The changed flags get bit 0 set, so the replayed call is forced to run.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import kotlin.Unit

class MarketBitsLambda7(
    val rating: Float,
    val modifier: Modifier,
    val count: Int,
    val changed: Int,
    val defaultsChanged: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any {
        p1 as ComposerImpl
        p2 as kotlin.Int
        StarsRow(rating, modifier, count, p1, AnchoredGroupPath.updateChangedFlags(changed or 1), defaultsChanged)
        return Unit
    }
}
