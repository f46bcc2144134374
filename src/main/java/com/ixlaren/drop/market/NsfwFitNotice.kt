package com.ixlaren.drop.market

import com.ixlaren.drop.capture.nsfw.NsfwModel

/**
 * A profile whose filters do not fit the given classifier model for some
 * of its sites, with the distinct classes that are not covered.
 */
data class NsfwFitNotice(
    val profileId: String,
    val title: String,
    val sites: Set<FitSite>?,
    val model: NsfwModel,
    val authorModel: NsfwModel?,
    val unfit: List<NsfwUnfit>,
) {
    /**
     * Computed once at construction, keeping first-seen order; not part of equals or copy.
     */
    val classes: List<NsfwClass> = unfit.map { it.cls }.distinct()
}
