/*
 * Emits one lazy-list row per market listing and binds each row's callbacks to that listing. Open
 * and sync receive the whole listing. Both copy actions go through the same onCopy, one with the
 * listing id and one with the creator id. Select stores the listing in selectedListing.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.market.PublicProfile
import com.ixlaren.drop.ui.market.MarketShareRow

// --- MarketCatalogueItemContent ---
fun LazyListScope.MarketCatalogueItemContent(
    items: List<MarketListing>,
    onOpen: (MarketListing) -> Unit,
    onCopy: (String) -> Unit,
    onSyncCreator: (MarketListing) -> Unit,
    selectedListing: MutableState<MarketListing?>,
    creatorProfile: State<PublicProfile?>,
) {
    itemsIndexed(items) { _, listing ->
        MarketShareRow(
            listing = listing,
            onOpen = { onOpen(listing) },
            onCopyLink = { onCopy(listing.id) },
            onCopyCreator = { onCopy(listing.creatorId) },
            onSelect = { selectedListing.value = listing },
            // Creator sync is offered only for live listings of a verified creator.
            onSyncCreator = if (listing.live && listing.creatorSync && creatorProfile.value?.verified == true) {
                { onSyncCreator(listing) }
            } else {
                // creatorProfile is read during composition, so a profile that is still null or is
                // unverified also leads here.
                null
            },
        )
    }
}
