/*
 * Holds a listing id and version, and turns them into a JSON object with the snake_case keys
 * listing_id and version, callable only within the module.
 */
package com.ixlaren.drop.core.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class MarketSource(val listingId: String, val version: String) {
    internal fun toJson(): JsonObject =
        JsonObject(
            mapOf(
                "listing_id" to JsonPrimitive(listingId),
                "version" to JsonPrimitive(version),
            ),
        )
}
