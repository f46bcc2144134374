package com.ixlaren.drop.ui.market

import com.ixlaren.drop.market.ShareFilter

/** Everything the share form has gathered, for one publish. */
internal data class ShareDraft(
    val editListingId: String?,
    val updateListingId: String?,
    val profileId: String?,
    val sequenceMode: Boolean,
    val sequences: List<String>,
    val include: ShareFilter,
    val username: String,
    val title: String,
    val description: String,
    val setup: String,
    val version: String,
    val tags: List<String>,
    val banner: Pair<ByteArray, String>?,
    val removeBanner: Boolean,
    val creatorSync: Boolean?,
)
