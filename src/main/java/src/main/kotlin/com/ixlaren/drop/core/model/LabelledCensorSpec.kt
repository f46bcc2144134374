/*
 * Describes a labelled censor effect as a serializable spec of text lists, colours and numeric
 * knobs, each with a default. Construction rejects oversized text lists, normalised() clamps the
 * numeric knobs, and from() decodes a JSON object, normalises it and returns null on any failure.
 */
package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Derived from DropJson, so it inherits those settings before the lambda changes anything.
 * Params carry every knob, defaults included.
 */
@JvmField
val LabelledParamsJson: Json = Json(DropJson) { encodeDefaults = true }

/**
 * Also the default for phrases, so a spec decoded without phrases carries these five entries.
 */
@JvmField
val LABELLED_DEFAULT_TEXT: List<String> = listOf("NOT YOURS", "JUST WATCH", "LOOK AWAY", "SHE PICKED HIM", "NOT FOR YOU")

@Serializable
data class LabelledCensorSpec(
    val style: CensorStyle = CensorStyle.Glitch,
    val phrases: List<String> = LABELLED_DEFAULT_TEXT,
    val titles: List<String> = listOf("Access denied", "Attention required", "View blocked", "Access denied", "View blocked"),
    val buttons: List<String> = listOf("OK", "I submit", "Cancel", "Retry"),
    val font: String = "sans",
    @SerialName("text_colour") val textColour: HexColor = HexColor("#ffffff"),
    val colour: HexColor = HexColor("#b48cf0"),
    val background: HexColor = HexColor("#0c0914"),
    val size: Float = 1.0f,
    val scale: Float = 18.0f,
    val speed: Float = 1.0f,
    val blur: Float = 35.0f,
    val border: Float = 1.0f,
    val glow: Float = 0.65f,
    @SerialName("glow_width") val glowWidth: Float = 18.0f,
    val shadow: Boolean = true,
    val cycle: Boolean = true,
) : EffectSpec {

    // Counting code points, not UTF-16 length, makes a surrogate pair count once; a breach throws
    // IllegalArgumentException.
    init {
        // Each text list holds at most 64 entries of at most 256 code points each.
        require(
            listOf(phrases, titles, buttons).all { list ->
                list.size <= 64 && list.all { it.codePointCount(0, it.length) <= 256 }
            }
        ) { "Text limit exceeded" }
    }

    // Only numeric fields change: scale 200 becomes 128, blur 1 becomes 2. copy reruns init, which
    // passes because the lists are unchanged.
    fun normalised(): LabelledCensorSpec = copy(
        size = size.coerceIn(0.5f, 2.0f),
        scale = scale.coerceIn(4.0f, 128.0f),
        speed = speed.coerceIn(0.0f, 4.0f),
        blur = blur.coerceIn(2.0f, 200.0f),
        border = border.coerceIn(0.0f, 12.0f),
        glow = glow.coerceIn(0.0f, 1.0f),
        glowWidth = glowWidth.coerceIn(0.0f, 64.0f),
    )

    companion object {
        // runCatching turns both decode errors and init requirement failures into null.
        fun from(params: JsonObject): LabelledCensorSpec? =
            runCatching { DropJson.decodeFromJsonElement(serializer(), params).normalised() }.getOrNull()
    }
}
