package com.ixlaren.drop.market

/** The public profile as the market returns it. */
data class PublicProfile(
    val username: String,
    val bio: String,
    val longBio: String,
    val cta: ProfileLink?,
    val links: List<ProfileLink>,
    val hasAvatar: Boolean,
    val avatarUrl: String?,
    val hasBanner: Boolean,
    val bannerUrl: String?,
    val verified: Boolean,
    val moderator: Boolean,
    val admin: Boolean,
)
