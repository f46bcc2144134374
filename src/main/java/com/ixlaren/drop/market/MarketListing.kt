package com.ixlaren.drop.market

// ── Model — a marketplace listing as shown on store cards and home feeds.
data class MarketListing(
    val id: String, val title: String, val blurb: String, val owner: String,
    val ownerVerified: Boolean, val ownerModerator: Boolean, val ownerAdmin: Boolean,
    val avatarUrl: String?,
    val bannerUrl: String?,
    val tags: List<String>, val effects: List<String>, val complexity: Int,
    val sizeBytes: Long, val ratingAvg: Float, val ratingCount: Long,
    val downloads: Long, val version: String, val updatedAt: Long, val live: Boolean,
    val creatorSync: Boolean, val creatorUnlock: Boolean, val kind: ListingKind,
) {
    // Complexity tier word: EPIC is the open tier past the largest threshold;
    // unrated (0) shows no badge.
    val complexityTier: String? get() = if (complexity <= 0) null
        else TIERS.firstOrNull { complexity <= it.first }?.second ?: "EPIC"

    /**
     * Thresholds must stay ascending, because the first bound ≥ complexity wins. For example, 6
     * gives M, 50 gives XXL, and 51 gives EPIC.
     */
    companion object {
        // Upper-inclusive thresholds.
        val TIERS = listOf(
            2 to "XS", 5 to "S", 10 to "M", 20 to "L", 35 to "XL", 50 to "XXL",
        )
    }
}

/** A listing that uses Creator Unlock needs a supporter account to install. */
val MarketListing.needsSupporter: Boolean get() = creatorUnlock
