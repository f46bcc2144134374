package com.ixlaren.drop.core.data

import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.ProfileMeta

/**
 * Only groups the result types of profile installs and merges; it has no fields of its own.
 * SequenceInstall holds mutable ArrayLists, so any holder of an instance can still add to its
 * added, renamed and skipped keys after it is built.
 */
class ProfileRepository {

    /** What a sequence install did: the keys it added, renamed and skipped. */
    data class SequenceInstall(
        val title: String,
        val added: ArrayList<String>,
        val renamed: ArrayList<Pair<String, String>>,
        val skipped: ArrayList<String>,
        val mirrors: Int,
        val authorNsfwModel: String?,
    )

    /** Outcome of a marketplace install. */
    data class MarketInstall(
        val meta: ProfileMeta,
        /** True when this install replaced an existing copy of the bundle
         *  instead of adding a fresh one. */
        val updatedInPlace: Boolean,
    )

    /** The result of one merge pass of a marketplace version into a local
     *  profile. */
    data class MarketMerge(
        /** Display name of the merged listing. */
        val title: String,
        /** The local profile being merged into. */
        val profileId: String,
        val profile: Profile,
        /** Names of newly added rules. */
        val addedRules: List<String>,
        /** Names of newly added lock sets. */
        val addedSets: List<String>,
        /** The author's NSFW model, or null when there is none. */
        val authorNsfwModel: String?,
        /** Whether this merge pass wrote anything. */
        val changed: Boolean,
    )

    /** The market binding of an installed profile: the listing and version it
     *  came from. */
    data class MarketSourceRef(
        val profileId: String,
        val listingId: String,
        val version: String,
    )
}
