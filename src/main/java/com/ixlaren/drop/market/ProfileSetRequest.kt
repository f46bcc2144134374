package com.ixlaren.drop.market

/**
 * Profile update body. The avatar and banner each pair an optional upload with a separate remove
 * flag.
 */
data class ProfileSetRequest(
    val username: String,
    val bio: String,
    val longBio: String,
    val cta: ProfileLink?,
    val links: List<ProfileLink>,
    /** New avatar image to upload, or null. */
    val avatar: Pair<ByteArray, String>?,
    /** Whether the current avatar should be removed. */
    val removeAvatar: Boolean,
    /** New banner image to upload, or null. */
    val banner: Pair<ByteArray, String>?,
    /** Whether the current banner should be removed. */
    val removeBanner: Boolean,
)
