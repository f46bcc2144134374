package com.ixlaren.drop.market

/**
 * One review: the reviewer's identity plus the rating and body they wrote.
 */
data class MarketReview(
    val userId: String,
    val username: String,
    val avatarUrl: String?,
    val verified: Boolean,
    val moderator: Boolean,
    val admin: Boolean,
    val rating: Int,
    val body: String,
    val updatedAt: Long,
)
