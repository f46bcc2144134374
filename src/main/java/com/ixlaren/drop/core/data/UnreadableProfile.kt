package com.ixlaren.drop.core.data

import com.ixlaren.drop.core.model.BundleError

/** A profile whose stored file could not be read, with the read error. */
data class UnreadableProfile(
    val id: String,
    val title: String,
    val error: BundleError,
)
