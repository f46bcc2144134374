/*
 * Converts between a set of target gates and JSON by handling raw JSON elements, so it fails
 * unless the encoder or decoder is JSON-backed. The gate names in parse and in serialize must
 * match, or a written set cannot be read back.
 */
package com.ixlaren.drop.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * A [Set] of TargetGate. Read from a bare string, an array of strings, or null
 * (an empty set); written as an array of strings. JSON only.
 */
object TargetGateSetSerializer : KSerializer<Set<TargetGate>> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.ixlaren.drop.core.model.TargetGateSet")

    /**
     * Matching is exact and case-sensitive; any other name throws and aborts the whole decode.
     */
    private fun parse(s: String): TargetGate = when (s) {
        "mouse_cursor" -> TargetGate.MouseCursor
        "gaze" -> TargetGate.Gaze
        else -> error("unknown target gate `$s`")
    }

    override fun deserialize(decoder: Decoder): Set<TargetGate> {
        val json = decoder as? JsonDecoder ?: error("TargetGate set only supports JSON")
        // JsonNull is checked before JsonPrimitive because it is a subtype; in the other order,
        // null would parse as the name "null" and throw.
        return when (val el = json.decodeJsonElement()) {
            is JsonArray -> el.map { parse(it.jsonPrimitive.content) }.toSet()
            is JsonNull -> emptySet()
            is JsonPrimitive -> setOf(parse(el.content))
            else -> error("targets must be a string, array, or null")
        }
    }

    // Always emit the array form, even for a single gate.
    override fun serialize(encoder: Encoder, value: Set<TargetGate>) {
        val json = encoder as? JsonEncoder ?: error("TargetGate set only supports JSON")
        json.encodeJsonElement(
            JsonArray(
                value.map {
                    JsonPrimitive(
                        when (it) {
                            TargetGate.MouseCursor -> "mouse_cursor"
                            TargetGate.Gaze -> "gaze"
                        }
                    )
                }
            )
        )
    }
}
