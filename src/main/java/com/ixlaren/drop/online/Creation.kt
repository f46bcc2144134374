/*
 * Holds a market listing together with its listener and trigger counts.
 */
package com.ixlaren.drop.online

import com.ixlaren.drop.market.MarketListing

data class Creation(
    val listing: MarketListing,
    val listeners: Int,
    val triggers: Int,
)
