/*
 * Replays one of five composable calls, ListingCard, StackRow, SectionLabel, CatalogueText or
 * ShameRow, using arguments captured at construction, as a function of the composer and an Int.
 * Each constructor fixes classId for one call. The untyped slots first, second and third take
 * different roles per call, while text, flag, changed and defaultMask are typed and shared by all.
 * invoke casts the slots back by the same roles, so adding or reordering a constructor parameter
 * means updating the matching branch. Forwarded flags come from the captured changed value.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.components.StackRow
import com.ixlaren.drop.ui.rules.editor.ShameRow
import kotlin.Unit

class MarketBitsLambda6 : Function2<Any?, Any?, Any?> {
    val classId: Int
    /**
     * Its type depends on classId: a MarketListing for the ListingCard and CatalogueText calls,
     * and a label String for the other three.
     */
    val first: Any?
    val second: Any?
    val third: Any?
    val text: String
    val flag: Boolean
    /**
     * These are the flags of the original call. invoke sets bit 0 on them before passing them
     * through updateChangedFlags, which marks the replayed call as forced.
     */
    val changed: Int
    /**
     * Passed through unchanged as the last argument of every call.
     */
    val defaultMask: Int

    /**
     * Builds the CatalogueText variant (classId 3), with the listing in first, the label in second
     * and the modifier in third.
     */
    constructor(
        listing: MarketListing,
        text: String,
        flag: Boolean,
        label: String,
        modifier: Modifier,
        changed: Int,
        defaultMask: Int,
    ) {
        classId = 3
        first = listing
        this.text = text
        this.flag = flag
        second = label
        third = modifier
        this.changed = changed
        this.defaultMask = defaultMask
    }

    /**
     * Builds the ListingCard variant (classId 0), with the listing in first, the Function0 in
     * second and the modifier in third.
     */
    constructor(
        listing: MarketListing,
        function: Function0<*>,
        modifier: Modifier,
        text: String,
        flag: Boolean,
        changed: Int,
        defaultMask: Int,
    ) {
        classId = 0
        first = listing
        second = function
        third = modifier
        this.text = text
        this.flag = flag
        this.changed = changed
        this.defaultMask = defaultMask
    }

    /**
     * Builds the SectionLabel variant (classId 2), with the label in first, the Function0 in
     * second and the modifier in third.
     */
    constructor(
        text: String,
        modifier: Modifier,
        label: String,
        function: Function0<*>,
        flag: Boolean,
        changed: Int,
        defaultMask: Int,
    ) {
        classId = 2
        this.text = text
        third = modifier
        first = label
        second = function
        this.flag = flag
        this.changed = changed
        this.defaultMask = defaultMask
    }

    /**
     * Builds the StackRow variant (classId 1), with the label in first, the content lambda in
     * second and the modifier in third.
     */
    constructor(
        text: String,
        modifier: Modifier,
        label: String,
        flag: Boolean,
        content: ComposableLambdaImpl,
        changed: Int,
        defaultMask: Int,
    ) {
        classId = 1
        this.text = text
        third = modifier
        first = label
        this.flag = flag
        second = content
        this.changed = changed
        this.defaultMask = defaultMask
    }

    /**
     * Builds the ShameRow variant (classId 4), with the label in first, the list in second and the
     * Function1 in third.
     */
    constructor(
        text: String,
        label: String,
        list: List<*>,
        flag: Boolean,
        function: Function1<*, *>,
        changed: Int,
        defaultMask: Int,
    ) {
        classId = 4
        this.text = text
        first = label
        second = list
        this.flag = flag
        third = function
        this.changed = changed
        this.defaultMask = defaultMask
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any {
        // A slot holding the wrong type for its branch, or a p1 that is not a ComposerImpl, fails
        // with ClassCastException.
        when (classId) {
            0 -> {
                val listing = this.first as MarketListing
                val function = this.second as Function0<*>
                val modifier = this.third as Modifier
                p1 as ComposerImpl
                p2 as kotlin.Int
                ListingCard(
                    listing,
                    function,
                    modifier,
                    this.text,
                    this.flag,
                    p1,
                    AnchoredGroupPath.updateChangedFlags(this.changed or 1),
                    this.defaultMask
                )
                return Unit
            }

            1 -> {
                val modifier = this.third as Modifier
                val string = this.first as String
                val composableLambdaImpl2 = this.second as ComposableLambdaImpl
                p1 as ComposerImpl
                p2 as kotlin.Int
                StackRow(
                    this.text,
                    modifier,
                    string,
                    this.flag,
                    composableLambdaImpl2,
                    p1,
                    AnchoredGroupPath.updateChangedFlags(this.changed or 1),
                    this.defaultMask
                )
                return Unit
            }

            2 -> {
                val modifier = this.third as Modifier
                val string = this.first as String
                val function = this.second as Function0<*>
                p1 as ComposerImpl
                p2 as kotlin.Int
                SectionLabel(
                    this.text,
                    modifier,
                    string,
                    function,
                    this.flag,
                    p1,
                    AnchoredGroupPath.updateChangedFlags(this.changed or 1),
                    this.defaultMask
                )
                return Unit
            }

            3 -> {
                val listing = this.first as MarketListing
                val string = this.second as String
                val modifier = this.third as Modifier
                p1 as ComposerImpl
                p2 as kotlin.Int
                // The argument order differs from the slot order: the captured text and flag come
                // before the label string and the modifier.
                CatalogueText(
                    listing,
                    this.text,
                    this.flag,
                    string,
                    modifier,
                    p1,
                    AnchoredGroupPath.updateChangedFlags(this.changed or 1),
                    this.defaultMask
                )
                return Unit
            }

            else -> {
                // Any classId other than 0 to 3 lands here; of the constructors, only the ShameRow
                // one sets such a value.
                val string = this.first as String
                val list = this.second as List<*>
                val function1 = this.third as Function1<*, *>
                p1 as ComposerImpl
                p2 as kotlin.Int
                ShameRow(
                    this.text,
                    string,
                    list,
                    this.flag,
                    function1,
                    p1,
                    AnchoredGroupPath.updateChangedFlags(this.changed or 1),
                    this.defaultMask
                )
                return Unit
            }
        }
    }
}
