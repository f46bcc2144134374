/*
 * Holds the settings of a text dynamics filter, clamps them on request and writes them as JSON
 * parameters tagged with a text selection.
 */
package com.ixlaren.drop.core.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class TextDynamicsSpec(
    val preset: DynamicsPreset = DynamicsPreset.Physics,
    val amount: Float = 1f,
    val speed: Float = 1f,
    val floor: Boolean = false,
) : FilterSpec {
    override val type = "text_dynamics"
    override val text = true

    /**
     * Non-finite values become 0; amount is clamped to 0..1 and speed to 0..3.
     */
    fun bounded(): TextDynamicsSpec = copy(
        amount = if (amount.isFinite()) amount.coerceIn(0f, 1f) else 0f,
        speed = if (speed.isFinite()) speed.coerceIn(0f, 3f) else 0f,
    )

    override fun params(): JsonObject = buildJsonObject {
        put("preset", preset.id)
        put("amount", amount)
        put("speed", speed)
        put("floor", floor)
        put("selection", "text")
    }

    companion object
}
