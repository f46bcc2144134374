package com.ixlaren.drop.online.control

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/** Toy state as sent over the wire. */
object ToyWire {
    /** No device kinds and no stop time. */
    val EMPTY: JsonObject = buildJsonObject {
        // An empty array keeps the key present, rather than leaving it out.
        put("kinds", JsonArray(emptyList()))
        // An explicit JSON null means no stop time.
        put("stopped_until", JsonNull)
    }
}
