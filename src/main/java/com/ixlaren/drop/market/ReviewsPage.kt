package com.ixlaren.drop.market

// Equals 31 * reviews hash + hasMore hash, so pages that compare equal also hash alike.
data class ReviewsPage(val reviews: List<MarketReview>, val hasMore: Boolean)
