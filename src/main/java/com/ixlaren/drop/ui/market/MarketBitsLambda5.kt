/*
 * Builds a listing's statistics row and a list item for its banner, chosen by classId, as
 * three-argument composable content lambdas. The classId 0 body lays out a FlowRow whose content
 * is a new instance of this class with classId 1 and the same listing, so the glyph body runs
 * inside the flow. The classId 1 body needs a non-null listing, while the remaining body accepts
 * null and draws a spacer in that case.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScopeInstance
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.ui.components.CoverSize
import com.ixlaren.drop.ui.components.FrostIcons
import java.util.Locale
import kotlin.Unit

class MarketBitsLambda5(
    val listing: MarketListing?,
    val classId: Int,
) : Function3<Any?, Any?, Any?, Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any {
        when (classId) {
            0 -> {
                p1 as RowScope
                p2 as ComposerImpl
                var changed = p3 as kotlin.Int
                // When the low flag bits say nothing about p1, the code asks the composer whether
                // the RowScope changed and records 4 for changed or 2 for same. Example: p3 = 16
                // with an unchanged scope gives 18, and 18 and 19 = 18, so the body may be
                // skipped.
                if (changed and 6 == 0) {
                    changed = changed or if (p2.changed(p1)) 4 else 2
                }
                if (p2.shouldExecute(changed and 0b0001_0011 != 0b0001_0010, changed and 1)) {
                    FlowRow(
                        p1.weight(true),
                        Arrangement.spacedBy(6.dp),
                        Arrangement.spacedBy(4.dp),
                        Alignment.CenterVertically,
                        0,
                        0,
                        rememberComposableLambda(-454440195, MarketBitsLambda5(listing, 1), p2),
                        p2,
                        1576368,
                        48
                    )
                } else {
                    p2.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                p1 as FlowRowScopeInstance
                p2 as ComposerImpl
                p3 as kotlin.Int
                if (p2.shouldExecute(p3 and 0b0001_0001 != 0b0001_0000, p3 and 1)) {
                    // The !! throws NullPointerException if this instance was built with a null
                    // listing.
                    val listing = listing!!
                    val ratingCount = listing.ratingCount
                    val downloads = listing.downloads
                    // A rating is shown only once at least one rating exists. Locale.US fixes the
                    // decimal point, so 4.26 prints as 4.3.
                    if (ratingCount > 0L) {
                        // Each conditional glyph sits in its own replace group, closed by
                        // end(false) whether or not the glyph was drawn, so the composition keeps
                        // the same group structure either way.
                        p2.startReplaceGroup(-490883860)
                        StatGlyph(
                            FrostIcons.star,
                            String.format(Locale.US, "%.1f", listing.ratingAvg),
                            p2,
                            6
                        )
                    } else {
                        p2.startReplaceGroup(-499044827)
                    }
                    p2.end(false)
                    if (downloads > 0L) {
                        p2.startReplaceGroup(1369643506)
                        StatGlyph(FrostIcons.download, fmtCount(downloads), p2, 6)
                    } else {
                        p2.startReplaceGroup(-499044827)
                    }
                    p2.end(false)
                    // Marker tags are always appended after the glyphs.
                    MarkerTags(listing, p2, 0)
                } else {
                    p2.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                p1 as LazyItemScopeImpl
                p2 as ComposerImpl
                p3 as kotlin.Int
                if (p2.shouldExecute(p3 and 0b0001_0001 != 0b0001_0000, p3 and 1)) {
                    val listing = listing
                    // A listing gets a full-width banner cover; null leaves an 8 dp gap instead.
                    if (listing != null) {
                        p2.startReplaceGroup(-137889134)
                        ListingCover(listing, Modifier.fillMaxWidth(), CoverSize.Banner, p2, 432, 0)
                        p2.end(false)
                    } else {
                        p2.startReplaceGroup(-137777503)
                        Spacer(p2, Modifier.height(8.dp))
                        p2.end(false)
                    }
                } else {
                    p2.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
