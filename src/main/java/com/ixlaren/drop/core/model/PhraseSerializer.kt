/*
 * Converts a Phrase to and from a flat JSON object by hand, so it accepts only JSON formats; both
 * directions throw on any other decoder or encoder. Decoding reads the mode first, because the
 * mode decides whether a threshold is kept. It then fills each other field with a default when its
 * key is missing or has the wrong type. Encoding always writes pattern and mode, adds threshold or
 * min_len only for the mode that uses it, and writes the two flags only when they are true.
 */
package com.ixlaren.drop.core.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads and writes the engine's phrase wire format explicitly.
 *
 * Emission: `{"pattern","mode"}` plus the mode-specific field for `fuzzy`/`word_length`
 * (and `case_sensitive`/`whole_word` when true).
 */
object PhraseSerializer : KSerializer<Phrase> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.ixlaren.drop.core.model.Phrase")

    override fun deserialize(decoder: Decoder): Phrase {
        // Casting to JsonDecoder is what lets the code read the raw JsonObject; other formats stop
        // here with an IllegalStateException.
        val json = decoder as? JsonDecoder ?: error("Phrase only supports JSON")
        val obj = json.decodeJsonElement() as? JsonObject
            ?: error("a phrase must be an object")

        // A missing mode key falls back to fuzzy, while an unknown string or a non-primitive value
        // throws; for example {"pattern":"x"} decodes as fuzzy with threshold 0.8.
        val mode = obj["mode"]?.let { element ->
            when (val raw = element.jsonPrimitive.content) {
                "contains" -> MatchModeKind.Contains
                "exact" -> MatchModeKind.Exact
                "fuzzy" -> MatchModeKind.Fuzzy
                "word_length" -> MatchModeKind.WordLength
                else -> error("unknown match mode `$raw`")
            }
        } ?: MatchModeKind.Fuzzy

        // A missing pattern becomes an empty string, and an unparsable threshold such as "high"
        // becomes 0.8. min_len is read for every mode, so a contains phrase keeps it after
        // decoding but loses it when encoded again.
        return Phrase(
            pattern = (obj["pattern"] as? JsonPrimitive)?.content ?: "",
            mode = mode,
            // Non-fuzzy modes ignore a stray threshold.
            threshold = if (mode == MatchModeKind.Fuzzy) {
                (obj["threshold"] as? JsonPrimitive)?.content?.toFloatOrNull() ?: 0.8f
            } else {
                null
            },
            minLen = (obj["min_len"] as? JsonPrimitive)?.intOrNull,
            caseSensitive = (obj["case_sensitive"] as? JsonPrimitive)?.booleanOrNull ?: false,
            wholeWord = (obj["whole_word"] as? JsonPrimitive)?.booleanOrNull ?: false,
        )
    }

    override fun serialize(encoder: Encoder, value: Phrase) {
        val json = encoder as? JsonEncoder ?: error("Phrase only supports JSON")
        val out = buildMap<String, JsonElement> {
            put("pattern", JsonPrimitive(value.pattern))
            put(
                "mode",
                JsonPrimitive(
                    when (value.mode) {
                        MatchModeKind.Exact -> "exact"
                        MatchModeKind.Contains -> "contains"
                        MatchModeKind.Fuzzy -> "fuzzy"
                        MatchModeKind.WordLength -> "word_length"
                    },
                ),
            )
            // For word_length a null minLen is written as 0, so that mode always carries the key.
            when (value.mode) {
                MatchModeKind.Fuzzy ->
                    put("threshold", JsonPrimitive(value.threshold ?: 0.8f))
                MatchModeKind.WordLength ->
                    put("min_len", JsonPrimitive(value.minLen ?: 0))
                else -> Unit
            }
            // Flags equal to the false default are left out, and decoding restores them to false.
            if (value.caseSensitive) put("case_sensitive", JsonPrimitive(true))
            if (value.wholeWord) put("whole_word", JsonPrimitive(true))
        }
        json.encodeJsonElement(JsonObject(out))
    }
}
