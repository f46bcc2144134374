package com.ixlaren.drop.market

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CreatorSyncListings {

    val _known = MutableStateFlow<Map<String, Boolean>>(emptyMap())

    val known: StateFlow<Map<String, Boolean>> = _known.asStateFlow()

    // merge fetched listings in; keeps entries not in `listings`
    fun record(listings: List<MarketListing>) {
        /**
         * Empty input returns early, leaving the flow value and its collectors untouched.
         */
        if (listings.isEmpty()) return
        /**
         * Optimistic retry. The map is rebuilt from the latest value until compareAndSet wins, so
         * concurrent records are not lost.
         */
        while (true) {
            val cur = _known.value
            val fresh = LinkedHashMap<String, Boolean>(maxOf(listings.size, 16))
            for (listing in listings) fresh[listing.id] = listing.creatorSync
            // Fresh entries override known ones with the same id. A duplicate id within listings
            // keeps its last creatorSync.
            val next = cur + fresh
            if (_known.compareAndSet(cur, next)) break
        }
    }
}
