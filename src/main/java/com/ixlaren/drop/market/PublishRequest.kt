package com.ixlaren.drop.market

/**
 * Publish/update body for a market listing. [bundleText] is the bundle JSON.
 */
data class PublishRequest(
    val listingId: String?,
    val title: String,
    val description: String,
    val setup: String,
    val version: String,
    val tags: List<String>,
    val bundleText: String,
    val assetIds: List<String>,
    /** Banner image bytes + content type, or null. */
    val banner: Pair<ByteArray, String>?,
    /** Whether the published banner should be removed. */
    val removeBanner: Boolean,
    val turnstileToken: String?,
    /** The listing's "syncs with my creator ID" flag, or null. */
    val creatorSync: Boolean?,
    /** Whether this listing is a sequence. */
    val sequence: Boolean,
)
