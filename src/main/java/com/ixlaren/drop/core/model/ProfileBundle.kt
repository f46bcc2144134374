package com.ixlaren.drop.core.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The in-memory form of a profile bundle. Unknown top-level and `meta.*` keys
 * are kept in [extra] and written back out by [toText].
 */
data class ProfileBundle(
    val format: Int,
    val meta: ProfileMeta,
    val profile: Profile,
    val effectOverrides: Map<String, JsonElement> = emptyMap(),
    val effects: List<JsonElement> = emptyList(),
    val assets: Map<String, String> = emptyMap(),
    /** Unknown top-level keys, preserved verbatim. */
    val extra: Map<String, JsonElement> = emptyMap(),
) {
    /**
     * Starts at format 1 with every optional section empty; toText still raises the written format
     * when the content needs more.
     */
    constructor(meta: ProfileMeta, profile: Profile) : this(
        format = 1, meta = meta, profile = profile
    )

    /**
     * Normalized so two bundles that differ only in whitespace serialize identically: the format
     * number is set to the one the bundle needs (see [requiredFormat]), title, creator and version
     * are trimmed, a blank version becomes "1.0.0", and known keys are dropped from the extras.
     */
    fun normalized(): ProfileBundle = copy(
        format = requiredFormat(),
        meta = meta.copy(
            title = meta.title.trim(),
            creator = meta.creator.trim(),
            version = meta.version.trim().ifEmpty { "1.0.0" },
            extra = meta.extra.filterKeys { it !in ProfileMeta.META_KEYS },
        ),
        extra = extra.filterKeys { it !in BUNDLE_KEYS },
    )

    /** Serializes to the bundle JSON text; empty optional sections are left out. */
    fun toText(): String {
        // Insertion order is output order, so the known keys come out in this fixed order ahead of
        // any extras.
        val root = LinkedHashMap<String, JsonElement>()
        // Never writes a format lower than the content requires, but keeps a higher number that
        // was read in.
        root["format"] = JsonPrimitive(maxOf(format, requiredFormat()))
        val m = meta
        val metaMap = LinkedHashMap<String, JsonElement>()
        metaMap["id"] = JsonPrimitive(m.id)
        metaMap["title"] = JsonPrimitive(m.title)
        if (m.description.isNotEmpty()) metaMap["description"] = JsonPrimitive(m.description)
        if (m.creator.isNotEmpty()) metaMap["creator"] = JsonPrimitive(m.creator)
        if (m.version.isNotEmpty()) metaMap["version"] = JsonPrimitive(m.version)
        if (m.createdAt.isNotEmpty()) metaMap["created_at"] = JsonPrimitive(m.createdAt)
        if (m.updatedAt.isNotEmpty()) metaMap["updated_at"] = JsonPrimitive(m.updatedAt)
        m.market?.let { metaMap["market"] = it.toJson() }
        m.publishedAs?.let { metaMap["published_as"] = it.toJson() }
        m.nsfwModel?.let { metaMap["nsfw_model"] = JsonPrimitive(it) }
        m.creatorSeal?.let { metaMap["creator_seal"] = it }
        // Added after the known fields, so unknown meta keys follow them in the output.
        putSorted(metaMap, m.extra, ProfileMeta.META_KEYS)
        root["meta"] = JsonObject(metaMap)
        root["profile"] = DropJson.encodeToJsonElement(Profile.serializer(), profile)
        if (effectOverrides.isNotEmpty()) root["effect_overrides"] = sortedObject(effectOverrides)
        if (effects.isNotEmpty()) root["effects"] = JsonArray(effects)
        if (assets.isNotEmpty()) root["assets"] = sortedObject(assets.mapValues { JsonPrimitive(it.value) })
        putSorted(root, extra, BUNDLE_KEYS)
        return DropJson.encodeToString(JsonElement.serializer(), JsonObject(root))
    }

    companion object {
        /**
         * Must list every top-level key toText writes itself, since normalized() strips exactly
         * these from extra.
         */
        val BUNDLE_KEYS = setOf(
            "format", "meta", "profile", "effect_overrides", "effects", "assets",
        )
    }
}
