/*
 * Carries the fields of a listing edit; a banner is a byte array paired with a string, or null,
 * and equality compares that array by reference.
 */
package com.ixlaren.drop.market

data class EditRequest(
    val listingId: String,
    val title: String,
    val description: String,
    val setup: String,
    val tags: List<String>,
    val banner: Pair<ByteArray, String>?,
    val removeBanner: Boolean,
    val turnstileToken: String?,
)
