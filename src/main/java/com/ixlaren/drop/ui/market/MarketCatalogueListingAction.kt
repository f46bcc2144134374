/*
 * Click handler that sends a captured listing to a callback. Variants 0 and 1, and any other
 * unmatched value, pass the bare listing id. Variant 2 wraps the id in PublishEntry.Update, and
 * variant 3 wraps it in PublishEntry.Edit.
 */
package com.ixlaren.drop.ui.market

import com.ixlaren.drop.market.MarketListing

/** Passes the listing's id, or a publish entry for it, to the callback. */
class MarketCatalogueListingAction(
        private val onOpenListing: Function1<Any, Unit>,
        private val listing: MarketListing,
        private val variant: Int,
) : Function0<Unit> {
        override fun invoke() {
            when (variant) {
                0 -> run { onOpenListing(listing.id) }
                1 -> run { onOpenListing(listing.id) }
                2 -> run { onOpenListing(PublishEntry.Update(listing.id)) }
                3 -> run { onOpenListing(PublishEntry.Edit(listing.id)) }
                else -> run { onOpenListing(listing.id) }
            }
        }
}
