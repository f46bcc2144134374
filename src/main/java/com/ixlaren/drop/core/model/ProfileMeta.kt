/*
 * Holds a bundle's `meta` section: typed fields for the known keys, any other keys kept in extra,
 * and META_KEYS naming the JSON keys behind the typed fields.
 */
package com.ixlaren.drop.core.model

import kotlinx.serialization.json.JsonElement

data class ProfileMeta(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val creator: String = "",
    val version: String = "1.0.0",
    val createdAt: String = "",
    val updatedAt: String = "",
    val market: MarketSource? = null,
    val publishedAs: MarketSource? = null,
    val nsfwModel: String? = null,
    val creatorSeal: JsonElement? = null,
    /** Unknown `meta.*` keys, preserved on round-trip. */
    val extra: Map<String, JsonElement> = emptyMap(),
) {
    /** The name shown when browsing; never blank. */
    fun displayTitle(): String = title.trim().ifEmpty { "Untitled profile" }

    companion object {
        /**
         * Snake_case JSON names of the typed fields. ProfileBundle.normalized drops these keys
         * from extra, so a new field needs its key added here.
         */
        val META_KEYS = setOf(
            "id", "title", "description", "creator", "version",
            "created_at", "updated_at", "market", "published_as",
            "nsfw_model", "creator_seal",
        )
    }
}
