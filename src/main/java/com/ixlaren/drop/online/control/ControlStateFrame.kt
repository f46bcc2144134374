package com.ixlaren.drop.online.control

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * One control_state frame: power, lock, level and profile of a watch, with its
 * running instances, installed effects, styles and triggers.
 */
data class ControlStateFrame(
    val watchId: String,
    val powered: Boolean,
    val locked: Boolean,
    val level: Int,
    val profile: String,
    val running: List<RunningRow>,
    val installed: ArrayList<String>,
    val effectTypes: LinkedHashMap<String, String>,
    val effectNames: LinkedHashMap<String, String>,
    val styles: ArrayList<String>,
    val triggers: ArrayList<TriggerRow>,
    /** Toy state, if any. */
    val toys: JsonObject?,
) {
    /**
     * Sorting here makes the output key order independent of the maps' insertion order.
     */
    internal companion object {
        /** Turns [m] into a JSON object of string values with its keys in sorted order. */
        fun sortedObject(m: LinkedHashMap<String, String>): JsonObject = buildJsonObject {
            // Natural String order is case-sensitive, e.g. keys b, a, A come out as A, a, b.
            m.toSortedMap().forEach { (k, v) -> put(k, v) }
        }
    }
}
