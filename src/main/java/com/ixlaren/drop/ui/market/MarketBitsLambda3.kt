/*
 * Replays one of three composable calls, ListingCover, SheetFooter or LevelSeg, using arguments
 * captured when the object was built, as a function of the composer and an Int. classId picks the
 * call, and the untyped slots first, second and third hold that call's arguments in an order set
 * per call. Each constructor and its matching invoke branch must therefore agree on which slot
 * carries what. The flags passed on come from the captured changed value, not from the Int
 * argument.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.ui.components.CoverSize
import com.ixlaren.drop.ui.components.SheetFooter
import com.ixlaren.drop.ui.control.LevelSeg
import kotlin.Unit

class MarketBitsLambda3 : Function2<Any?, Any?, Any?> {
    val classId: Int
    val second: Any?
    val first: Any?
    val third: Any?
    val changed: Int
    val defaultMask: Int

    /**
     * Fixes classId to 1 and stores the modifier in second and the two content lambdas in first
     * and third, matching the casts in the SheetFooter branch.
     */
    constructor(
        modifier: Modifier,
        firstContent: Function3<*, *, *, *>,
        secondContent: Function3<*, *, *, *>,
        changed: Int,
        defaultMask: Int,
    ) {
        classId = 1
        second = modifier
        first = firstContent
        third = secondContent
        this.changed = changed
        this.defaultMask = defaultMask
    }

    constructor(first: Any?, second: Any?, third: Any?, changed: Int, defaultMask: Int, classId: Int) {
        this.classId = classId
        this.first = first
        this.second = second
        this.third = third
        this.changed = changed
        this.defaultMask = defaultMask
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any {
        // The casts throw ClassCastException when p1 is not a ComposerImpl, when p2 is not an Int,
        // or when a slot holds a type other than the one its branch expects.
        when (classId) {
            0 -> {
                val listing = this.first as MarketListing
                val modifier = this.second as Modifier
                val size = this.third as CoverSize
                p1 as ComposerImpl
                p2 as kotlin.Int
                // Setting bit 0 of changed before updateChangedFlags marks the call as forced, so
                // the replayed composable runs its body instead of skipping.
                ListingCover(
                    listing,
                    modifier,
                    size,
                    p1,
                    AnchoredGroupPath.updateChangedFlags(this.changed or 1),
                    this.defaultMask
                )
                return Unit
            }

            1 -> {
                val modifier = this.second as Modifier
                val function3 = this.first as Function3<*, *, *, *>
                val function4 = this.third as Function3<*, *, *, *>
                p1 as ComposerImpl
                p2 as kotlin.Int
                SheetFooter(
                    modifier,
                    function3,
                    function4,
                    p1,
                    AnchoredGroupPath.updateChangedFlags(this.changed or 1),
                    this.defaultMask
                )
                return Unit
            }

            else -> {
                val string = this.first as String
                val function1 = this.second as Function1<*, *>
                val function2 = this.third as Function1<*, *>
                p1 as ComposerImpl
                p2 as kotlin.Int
                LevelSeg(
                    string,
                    function1,
                    function2,
                    p1,
                    AnchoredGroupPath.updateChangedFlags(this.changed or 1),
                    this.defaultMask
                )
                return Unit
            }
        }
    }
}
