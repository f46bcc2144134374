package com.ixlaren.drop.ui.market

import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.market.MarketRepository
import com.ixlaren.drop.market.needsSupporter

data class BrowseUi(
    val query: String,
    val kind: MarketRepository.BrowseKind,
    // Multi-select filters.
    val tags: List<String>,
    val fx: List<String>,
    val creatorsOnly: Boolean,
    val supporterOnly: Boolean,
    val sort: String,
    val sortPicked: Boolean,
    val listings: List<MarketListing>,
    val page: Int,
    val hasMore: Boolean,
    val loading: Boolean,
    val loaded: Boolean,
    val error: String?,
) {
    /**
     * Sort and kind do not count as filters, and a whitespace-only query counts as no query.
     */
    val filtered: Boolean get() =
        query.isNotBlank() || tags.isNotEmpty() || fx.isNotEmpty() ||
            creatorsOnly || supporterOnly
    // With the supporter-only filter on, only listings that need a supporter are shown.
    val shown: List<MarketListing> get() =
        if (supporterOnly) listings.filter { it.needsSupporter } else listings
}
