package com.ixlaren.drop.core.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.math.roundToLong

/**
 * Replaces matched text: [ReplacementMode.Font] redraws it in [font], [ReplacementMode.Flash]
 * flashes [replacement] for [visibleFor] seconds every [minInterval]..[maxInterval] seconds.
 */
data class TextReplacementSpec(
    val mode: ReplacementMode = ReplacementMode.Font,
    val font: ReplacementFont = ReplacementFont.Serif,
    val replacement: String = "dream",
    val minInterval: Float = 4f,
    val maxInterval: Float = 8f,
    val visibleFor: Float = 0.35f,
    val amount: Float = 1f,
) : FilterSpec {
    override val type = "text_replacement"
    override val text = true

    /**
     * Clamps the numbers to the knob ranges (non-finite ones take the default, but a non-finite
     * amount is 0, which turns the effect off, as in the other text effects) and keeps max >= min.
     */
    fun bounded(): TextReplacementSpec {
        fun bound(value: Float, default: Float, min: Float, max: Float): Float =
            if (value.isFinite()) value.coerceIn(min, max) else default
        val min = bound(minInterval, 4f, 0.05f, 3_600f)
        return copy(
            minInterval = min,
            maxInterval = bound(maxInterval, 8f, 0.05f, 3_600f).coerceAtLeast(min),
            visibleFor = bound(visibleFor, 0.35f, 0.05f, 60f),
            amount = bound(amount, 0f, 0f, 1f),
        )
    }

    /** The timing of the bounded spec in milliseconds. */
    fun config(): ReplacementConfig {
        val b = bounded()
        return ReplacementConfig(
            b.mode,
            (b.minInterval * 1_000f).roundToLong(),
            (b.maxInterval * 1_000f).roundToLong(),
            (b.visibleFor * 1_000f).roundToLong(),
            b.amount,
        )
    }

    override fun params(): JsonObject = buildJsonObject {
        put("mode", mode.id)
        put("font", font.id)
        put("replacement", replacement)
        put("min_interval", minInterval)
        put("max_interval", maxInterval)
        put("visible_for", visibleFor)
        put("amount", amount)
        put("selection", "text")
    }

    companion object
}
