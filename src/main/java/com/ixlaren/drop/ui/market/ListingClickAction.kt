/*
 * Click action for a market listing. Kind 1 opens the listing's owner, doing nothing when the
 * owner is empty, and every other kind opens the listing id.
 */
package com.ixlaren.drop.ui.market

import com.ixlaren.drop.market.MarketListing

class ListingClickAction(
    private val onOpen: (String) -> Unit,
    private val listing: MarketListing,
    private val kind: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (kind) {
            1 -> if (listing.owner.isNotEmpty()) onOpen(listing.owner)
            else -> onOpen(listing.id)
        }
    }
}
