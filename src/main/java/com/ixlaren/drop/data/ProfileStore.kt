package com.ixlaren.drop.data

import com.ixlaren.drop.core.model.ProfileBundle

/** In-memory view of the loaded profile bundles, the active profile's id and the entries that could not be read. */
internal data class ProfileStore(
    val bundles: List<ProfileBundle>,
    val activeId: String,
    val unreadable: List<ProfileLoad.Skipped>,
) {
    /** The bundle whose id is [activeId], or the first bundle when none matches. */
    fun active(): ProfileBundle = bundles.find { it.meta.id == activeId } ?: bundles.first()

    /** Replaces any bundle sharing [next]'s id with [next]. */
    fun with(next: ProfileBundle): ProfileStore =
        copy(bundles = CreatorSeals.sortedForList(bundles.filterNot { it.meta.id == next.meta.id } + next))
}
