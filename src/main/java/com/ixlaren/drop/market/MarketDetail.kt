package com.ixlaren.drop.market

/**
 * Lists are stored as given, not copied, so later changes to them show in equals, hashCode and
 * toString.
 */
// Every field except reviewsHasMore must be non-null, because equals and hashCode call
// methods on them unguarded.
// Fields enter the hash in constructor order. Keep hashCode and equals covering the same
// fields when adding one.
data class MarketDetail(
    val listing: MarketListing,
    val description: String,
    val setup: String,
    val reviews: List<MarketReview>,
    val reviewsHasMore: Boolean,
    val assets: List<ListingAsset>,
    val moreFromCreator: List<MarketListing>,
    val similar: List<MarketListing>,
)
