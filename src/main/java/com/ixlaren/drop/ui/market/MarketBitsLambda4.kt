/*
 * Supplies three composable bodies for a MarketListing, chosen by classId: a wide ListingCover,
 * the listing's MarkerTags, or a row holding a "latest" Tag and, when the listing has one, its
 * update date. Both constructors capture only the listing and a classId, and the two-argument one
 * always yields the MarkerTags body. In the row body the layout node is emitted by hand, so the
 * start, set and end calls must stay in the order shown.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.material3.Text
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.PersistentCompositionLocalMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.ui.components.CoverSize
import com.ixlaren.drop.ui.components.Tag
import com.ixlaren.drop.ui.components.Tone
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostType
import java.text.DateFormat
import java.util.Date
import kotlin.Unit

class MarketBitsLambda4 : Function2<Any?, Any?, Any?> {
    val classId: Int
    val listing: MarketListing

    // The int argument is ignored; this constructor always builds the marker-tags variant.
    constructor(listing: MarketListing, ignored: Int) {
        classId = 1
        this.listing = listing
    }

    /**
     * The trailing Byte only separates this signature from the (MarketListing, Int) constructor;
     * the variant comes from classId.
     */
    constructor(listing: MarketListing, classId: Int, marker: Byte) {
        this.classId = classId
        this.listing = listing
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any {
        when (classId) {
            0 -> {
                p1 as ComposerImpl
                p2 as kotlin.Int
                // With p2 = 2, p2 and 3 equals 2 and bit 0 is clear, so the composer may skip and
                // keep the earlier cover; p2 = 3 forces the body to run.
                if (p1.shouldExecute(p2 and 3 != 2, p2 and 1)) {
                    val size = CoverSize.Wide
                    ListingCover(listing, null, size, p1, 384, 2)
                } else {
                    p1.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                p1 as ComposerImpl
                p2 as kotlin.Int
                // MarkerTags runs without a shouldExecute check, with flags built from 1 alone.
                MarkerTags(listing, p1, AnchoredGroupPath.updateChangedFlags(1))
                return Unit
            }
            else -> {
                p1 as ComposerImpl
                p2 as kotlin.Int
                if (p1.shouldExecute(p2 and 3 != 2, p2 and 1)) {
                    // Row with the "latest" tag and, when known, the update date
                    val policy = rowMeasurePolicy(
                        Arrangement.spacedBy(8.dp),
                        Alignment.CenterVertically,
                        p1,
                        54
                    )
                    // The key hash, the local map and the materialized modifier are read before
                    // startReusableNode and then written onto the node below.
                    val compoundKeyHash = p1.compoundKeyHash
                    val map: PersistentCompositionLocalMap = p1.currentCompositionLocalScope()
                    val modifier = p1.materializeModifier(Modifier)
                    val constructor = ComposeUiNode.Constructor
                    p1.startReusableNode()
                    // A new node is created only while the composer is inserting; otherwise the
                    // node already in place is reused.
                    if (p1.inserting) {
                        p1.createNode(constructor)
                    } else {
                        p1.useNode()
                    }
                    AnchoredGroupPath.set_impl(p1, policy, ComposeUiNode.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(p1, map, ComposeUiNode.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The key hash is applied only when inserting or when it differs from the
                    // remembered value, so an unchanged hash costs no node update.
                    if (p1.inserting || p1.rememberedValue() != compoundKeyHash) {
                        p1.updateRememberedValue(compoundKeyHash)
                        p1.apply(compoundKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(p1, modifier, ComposeUiNode.SetModifier)
                    Tag("latest", null, Tone.Acc, p1, 390, 2)
                    // updatedAt is multiplied by 1000, so it is treated as seconds: 1_700 becomes
                    // 1_700_000 ms. A value of 0 or below shows no date. The two replace-group
                    // keys keep the two outcomes apart in the composition.
                    if (listing.updatedAt > 0L) {
                        p1.startReplaceGroup(-553759028)
                        val updatedAt = listing.updatedAt
                        // The medium date style follows the device's default locale.
                        val text = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(updatedAt * 1000L))
                        val style: TextStyle = FrostType.value
                        Text(
                            text, null, DropColors.Mut, 0L, 0L, null, null, 0L, 0, false, 0, 0, style,
                            p1, 384, 1572864, 65530
                        )
                    } else {
                        p1.startReplaceGroup(-557379642)
                    }
                    // end(false) closes the replace group opened in either branch, and end(true)
                    // closes the node begun by startReusableNode.
                    p1.end(false)
                    p1.end(true)
                } else {
                    p1.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
