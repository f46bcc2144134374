/*
 * Bundles the marketplace home feed into one value: six listing rows, the tag list and the
 * trendingDays count.
 */
package com.ixlaren.drop.market

data class MarketHome(
    val trending: List<MarketListing>,
    val newest: List<MarketListing>,
    val topRated: List<MarketListing>,
    val topToday: List<MarketListing>,
    val topYear: List<MarketListing>,
    val topCreators: List<MarketListing>,
    val tags: List<String>,
    val trendingDays: Int,
)
