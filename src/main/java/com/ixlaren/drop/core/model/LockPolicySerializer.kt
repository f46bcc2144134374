/*
 * Converts each LockPolicy variant to and from JSON by hand. The auto-off case is a bare string,
 * and each timed case is a single-key wrapper object. Decoding picks the variant from the
 * element's shape and which keys are present, while encoding builds the matching object.
 */
package com.ixlaren.drop.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** Custom JSON-only (de)serializer for [LockPolicy]. */
object LockPolicySerializer : KSerializer<LockPolicy> {
    /**
     * The descriptor gives only a name and no elements, because the real shape is handled directly
     * on JSON elements.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.ixlaren.drop.core.model.LockPolicy")

    override fun deserialize(decoder: Decoder): LockPolicy {
        // Non-JSON decoders fail at once, because the branches below need the whole JSON element.
        val jsonDecoder = decoder as? JsonDecoder ?: error("LockPolicy only supports JSON")
        val element = jsonDecoder.decodeJsonElement()
        when (element) {
            is JsonPrimitive -> {
                if (element.content == "until_auto_off") {
                    return LockPolicy.UntilAutoOff
                }
                error("unknown LockPolicy `${element.content}`")
            }
            is JsonObject -> {
                // until_time is checked before until_external, so an object holding both keys
                // decodes as UntilTime. A missing unix_ms makes getValue throw.
                val untilTime = element["until_time"] as? JsonObject
                if (untilTime != null) {
                    return LockPolicy.UntilTime(untilTime.getValue("unix_ms").jsonPrimitive.long)
                }
                val untilExternal = element["until_external"] as? JsonObject
                if (untilExternal != null) {
                    val fallbackElement = untilExternal["fallback_unix_ms"] as? JsonPrimitive
                    // An absent key, a non-primitive value and an explicit null all give a null
                    // fallback, so {"until_external":{}} decodes to UntilExternal(null).
                    val fallback = fallbackElement?.takeIf { it !is JsonNull }?.long
                    return LockPolicy.UntilExternal(fallback)
                }
            }
            else -> Unit
        }
        // This is reached for arrays and for objects that have neither recognised key.
        error("unknown LockPolicy shape $element")
    }

    override fun serialize(encoder: Encoder, value: LockPolicy) {
        val jsonEncoder = encoder as? JsonEncoder ?: error("LockPolicy only supports JSON")
        when (value) {
            // Auto-off is the only variant without a wrapper object. An UntilExternal with no
            // fallback writes "fallback_unix_ms": null, which deserialize reads back as null.
            LockPolicy.UntilAutoOff -> jsonEncoder.encodeString("until_auto_off")
            is LockPolicy.UntilTime ->
                jsonEncoder.encodeJsonElement(
                    JsonObject(mapOf("until_time" to
                        JsonObject(mapOf("unix_ms" to JsonPrimitive(value.unixMs)))
                    )),
                )
            is LockPolicy.UntilExternal ->
                jsonEncoder.encodeJsonElement(
                    JsonObject(mapOf("until_external" to
                        JsonObject(mapOf("fallback_unix_ms" to (value.fallbackUnixMs?.let { JsonPrimitive(it) } ?: JsonNull)))
                    )),
                )
        }
    }
}
