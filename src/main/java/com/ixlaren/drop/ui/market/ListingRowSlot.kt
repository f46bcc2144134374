/*
 * Fills rows and shelves on the market screen from one list whose element type depends on kind.
 * The list holds listings for kinds 0, 1, 2 and 4, profile links for kind 3, and plain strings for
 * any other kind. Kind 0 wraps a shelf around ShelfCardsSlot, kinds 1, 2 and 4 place weighted
 * listing cards in a row, and kind 3 and the rest emit chips. Each item's click callback is kept
 * in the composer's remembered slots in loop order. It is rebuilt only when the callback or that
 * item changes. Every branch falls back to skipToGroupEnd when the flags allow skipping.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.market.ProfileLink
import com.ixlaren.drop.ui.components.Chip
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.Shelf

@Suppress("UNCHECKED_CAST")
class ListingRowSlot(
    private val items: List<Any>,
    private val onOpen: (Any) -> Unit,
    private val kind: Int,
) : Function3<Any, Composer, Int, Unit> {
    override fun invoke(scope: Any, composer: Composer, changed: Int) {
        when (kind) {
            0 -> {
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    Shelf(
                        null,
                        0.dp,
                        rememberComposableLambda(1163097763, true, ShelfCardsSlot(items, onOpen, 0), composer, 54),
                        composer,
                        384,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1, 2 -> {
                // These kinds need the row scope for weight, so the scope is compared first. It is
                // recorded as 4 when changed or 2 when unchanged, before the skip check.
                val rowScope = scope as RowScope
                var dirty = changed
                if ((changed and 6) == 0) {
                    dirty = dirty or (if (composer.changed(rowScope)) 4 else 2)
                }
                if (composer.shouldExecute((dirty and 0x13) != 18, dirty and 1)) {
                    // Only the first two listings are shown, each taking an equal weighted share
                    // of the row.
                    for (n in (items as List<MarketListing>).take(2)) {
                        val invalid = composer.changed(onOpen) or composer.changedInstance(n)
                        var onClick = composer.rememberedValue()
                        if (invalid || onClick === Composer.Empty) {
                            // Neither kind passed here is 1, so the card always opens the listing
                            // id, never the owner.
                            onClick = ListingClickAction(onOpen, n, if (kind == 1) 2 else 3)
                            composer.updateRememberedValue(onClick)
                        }
                        ListingCard(
                            n,
                            onClick as () -> Unit,
                            with(rowScope) { Modifier.weight(1f, true) },
                            n.version.ifBlank { null }?.let { "v$it" },
                            false,
                            composer,
                            24576,
                            0,
                        )
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            3 -> {
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    for (n in items as List<ProfileLink>) {
                        // Links without a label show their host.
                        val label = n.label.ifBlank {
                            // Only an http or https scheme is stripped. The text up to the first
                            // slash is kept, and with no slash the whole remainder is used.
                            n.url.removePrefix("https://").removePrefix("http://").substringBefore('/')
                        }
                        val icon = FrostIcons.link
                        val invalid = composer.changed(onOpen) or composer.changed(n)
                        var onClick = composer.rememberedValue()
                        if (invalid || onClick === Composer.Empty) {
                            onClick = { onOpen(n) }
                            composer.updateRememberedValue(onClick)
                        }
                        Chip(label, null, false, false, false, icon, onClick as () -> Unit, null, composer, 196608, 158)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            4 -> {
                val rowScope = scope as RowScope
                var dirty = changed
                if ((changed and 6) == 0) {
                    dirty = dirty or (if (composer.changed(rowScope)) 4 else 2)
                }
                if (composer.shouldExecute((dirty and 0x13) != 18, dirty and 1)) {
                    // Grouping the card loop lets the composer tell it apart from the spacer
                    // groups that follow.
                    composer.startReplaceGroup(783048699)
                    val listings = items as List<MarketListing>
                    for (n in listings) {
                        val invalid = composer.changed(onOpen) or composer.changedInstance(n)
                        var onClick = composer.rememberedValue()
                        if (invalid || onClick === Composer.Empty) {
                            onClick = ListingClickAction(onOpen, n, 4)
                            composer.updateRememberedValue(onClick)
                        }
                        ListingCard(
                            n,
                            onClick as () -> Unit,
                            with(rowScope) { Modifier.weight(1f, true) },
                            listOfNotNull(
                                n.version.ifBlank { null }?.let { "v$it" },
                                n.downloads.takeIf { it > 0L }?.let { fmtCount(it) },
                            ).joinToString(" \u00b7 "),
                            false,
                            composer,
                            24576,
                            0,
                        )
                    }
                    composer.endReplaceGroup()
                    // A single card keeps half the row by filling the other half.
                    if (listings.size == 1) {
                        // The two branches open groups with different keys. Switching between one
                        // card and several is therefore seen as a change of structure, not a reuse
                        // of the spacer's slots.
                        composer.startReplaceGroup(783068890)
                        Spacer(with(rowScope) { Modifier.weight(1f, true) }, composer, 0)
                    } else {
                        composer.startReplaceGroup(-1503352989)
                    }
                    composer.endReplaceGroup()
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    val tags = items as List<String>
                    for (t in tags) {
                        // The callback captures the whole list, so it is also rebuilt when the
                        // list instance changes, not only when the tag or onOpen changes.
                        val invalid = composer.changed(onOpen) or composer.changedInstance(tags) or composer.changed(t)
                        var onClick = composer.rememberedValue()
                        if (invalid || onClick === Composer.Empty) {
                            // The click passes the list without the first occurrence of this tag.
                            // For ["a", "b", "a"], tapping either "a" sends ["b", "a"].
                            onClick = { onOpen(tags - t) }
                            composer.updateRememberedValue(onClick)
                        }
                        Chip(t, null, true, true, false, null, onClick as () -> Unit, null, composer, 3456, 178)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
