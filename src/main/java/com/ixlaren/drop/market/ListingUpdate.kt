/*
 * Ties a profile id and its installed version string to a MarketListing.
 */
package com.ixlaren.drop.market

data class ListingUpdate(
    val profileId: String,
    val installedVersion: String,
    val listing: MarketListing,
)
