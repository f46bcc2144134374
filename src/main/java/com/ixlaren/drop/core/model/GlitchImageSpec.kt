package com.ixlaren.drop.core.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Parameters of the glitch image effect; [params] sends the [validated]
 * values.
 */
data class GlitchImageSpec(
    /** Asset ids, by default the [DEFAULT_IMAGES] keys. */
    val assets: List<String> = DEFAULT_IMAGES.keys.toList(),
    /** Lower bound of the wait between images. */
    val minWait: Float = 5f,
    /** Upper bound; [validated] raises it to at least [minWait]. */
    val maxWait: Float = 12f,
    /** Lower bound of how long each image stays visible. */
    val minVisible: Float = 0.12f,
    val maxVisible: Float = 0.3f,
    /** Strength, 0..1. */
    val intensity: Float = 0.4f,
    val fit: String = "cover",
) : EffectSpec {

    fun params(): JsonObject = buildJsonObject {
        // Validating first keeps out-of-range numbers, blank or duplicate ids and unknown fit
        // values out of the JSON.
        val v = validated()
        put("assets", JsonArray(v.assets.map { JsonPrimitive(it) }))
        put("min_wait", JsonPrimitive(v.minWait))
        put("max_wait", JsonPrimitive(v.maxWait))
        put("min_visible", JsonPrimitive(v.minVisible))
        put("max_visible", JsonPrimitive(v.maxVisible))
        put("intensity", JsonPrimitive(v.intensity))
        put("fit", JsonPrimitive(v.fit))
    }

    /** Clamps every field to its range, keeps at most 16 distinct non-blank ids, and raises each `max` to at least its `min`. */
    fun validated(): GlitchImageSpec {
        // Non-finite values fall back to the default, others are clamped.
        fun bound(value: Float, default: Float, min: Float, max: Float): Float =
            if (value.isFinite()) value.coerceIn(min, max) else default

        // The minimums are bounded before the maximums because each max is raised to its min. For
        // example, minWait 20 with maxWait 8 sends 20 for both.
        val minWait = bound(minWait, 5f, 0.1f, 3_600f)
        val minVisible = bound(minVisible, 0.12f, 0.02f, 10f)
        // A non-finite value takes its default rather than a bound, so a NaN intensity becomes
        // 0.4.
        return GlitchImageSpec(
            // Drop blanks and duplicates and cap the count.
            assets = assets.map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(16),
            minWait = minWait,
            maxWait = bound(maxWait, 12f, 0.1f, 3_600f).coerceAtLeast(minWait),
            minVisible = minVisible,
            maxVisible = bound(maxVisible, 0.3f, 0.02f, 10f).coerceAtLeast(minVisible),
            intensity = bound(intensity, 0.4f, 0f, 1f),
            fit = if (fit in setOf("cover", "contain", "stretch", "tile")) fit else "cover",
        )
    }

    /**
     * mapOf keeps insertion order, so this key order sets the default assets order.
     */
    companion object {
        /** Builtin image ids mapped to their display names. */
        val DEFAULT_IMAGES = mapOf(
            "builtin:glitch/rings" to "Rings",
            "builtin:glitch/stripes" to "Stripes",
            "builtin:glitch/checks" to "Checks",
        )
    }
}
