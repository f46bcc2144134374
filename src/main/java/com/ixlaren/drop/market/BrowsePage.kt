package com.ixlaren.drop.market

// listings must be non-null, because equals, hashCode and toString use it without a null
// check.
// The hash covers the same three fields that equals compares, so equal pages hash alike.
data class BrowsePage(val listings: List<MarketListing>, val page: Int, val hasMore: Boolean)
