/*
 * Defines the serialisable filter specs and converts them to and from a type name plus a JSON
 * parameter object. The defaults list holds one instance of each built-in kind, and the type sets
 * are derived from it. `from` rebuilds a spec from stored JSON, and each subtype's `params()`
 * writes the same keys back. Missing or malformed numbers and colours fall back to the defaults,
 * and numbers are clamped. The "selection" key carries the text/content flag, and only the exact
 * string "text" reads back as true.
 */
package com.ixlaren.drop.core.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Every filter has a type name and a `params()` object, and `from` is the inverse of the two
 * together.
 */
sealed interface FilterSpec : EffectSpec {
    val text: Boolean
    val type: String
    fun params(): JsonObject
    companion object {
        val defaults: List<FilterSpec> = listOf(
            ColorCorrection(1f, 1f, 1f, 0f, HexColor("#ffffff"), false),
            Glow(0.3f, 0.3f, HexColor("#e27ecf"), false),
            Sway(3f, 1f, false),
            Jitter(0.3f, 1f, false),
            Hypnosis(0.5f, 0.75f, 0.12f, 0.25f, 0.18f, 0.75f, HexColor("#912fc2"), false),
            TextDecoration(DecorationPreset.VioletHalo, 1f, 1f),
            TextAdjustment(AdjustmentPreset.Italics, 1f, 1f),
            TextReplacementSpec(), TextDynamicsSpec(),
        )
        /**
         * Derived from `defaults`, so a subtype is only counted as a known type if an instance of
         * it is added to that list.
         */
        val types: Set<String> = defaults.map(FilterSpec::type).toSet()
        /**
         * Maps alias ids, the two replace ids and every DynamicsPreset id, to the base type they
         * belong to; the two sides of the `+` are merged left to right, so a later entry overrides
         * an earlier one with the same key.
         */
        val builtinTypes: Map<String, String> = mapOf("font_replace" to "text_replacement", "flash_replace" to "text_replacement") + DynamicsPreset.entries.associate { it.id to "text_dynamics" }
        val ids: Set<String> = types + builtinTypes.keys
        val textOnlyTypes: Set<String> = setOf("text_decoration", "text_adjustment", "text_replacement", "text_dynamics")
        /**
         * Subtracting the four text-only names leaves color_correction, glow, sway, jitter and
         * hypnosis.
         */
        val contentTypes: Set<String> = types - textOnlyTypes
        /**
         * Returns null for any name not matched below, including the alias ids in `builtinTypes`,
         * so callers must resolve an alias to its base type first.
         */
        fun from(type: String, params: JsonObject): FilterSpec? = when (type) {
            "color_correction" -> ColorCorrection(fromNumber(params,"brightness",1f,2f), fromNumber(params,"contrast",1f,2f), fromNumber(params,"saturation",1f,2f), fromNumber(params,"tint_strength",0f,1f), fromColour(params,"tint",HexColor("#ffffff")), (params["selection"] as? JsonPrimitive)?.contentOrNull=="text")
            "glow" -> Glow(fromNumber(params,"strength",0.3f,1f), fromNumber(params,"radius",0.3f,1f), fromColour(params,"color",HexColor("#e27ecf")), (params["selection"] as? JsonPrimitive)?.contentOrNull=="text")
            "sway" -> Sway(fromNumber(params,"angle",3f,5f), fromNumber(params,"speed",1f,4f), (params["selection"] as? JsonPrimitive)?.contentOrNull=="text")
            "jitter" -> Jitter(fromNumber(params,"amount",0.3f,1f), fromNumber(params,"rate",1f,8f), (params["selection"] as? JsonPrimitive)?.contentOrNull=="text")
            "hypnosis" -> Hypnosis(fromNumber(params,"amount",0.5f,1f), fromNumber(params,"speed",0.75f,4f), fromNumber(params,"main_blur",0.12f,1f), fromNumber(params,"echo_blur",0.25f,1f), fromNumber(params,"echo_opacity",0.18f,0.35f), fromNumber(params,"tint_strength",0.75f,1f), fromColour(params,"tint",HexColor("#912fc2")), (params["selection"] as? JsonPrimitive)?.contentOrNull=="text")
            "text_decoration" -> TextDecoration(DecorationPreset.entries.firstOrNull{ it.id == (params["preset"] as? JsonPrimitive)?.contentOrNull } ?: DecorationPreset.VioletHalo, fromNumber(params,"amount",1f,1f), fromNumber(params,"speed",1f,3f))
            "text_adjustment" -> TextAdjustment(AdjustmentPreset.entries.firstOrNull{ it.id == (params["preset"] as? JsonPrimitive)?.contentOrNull } ?: AdjustmentPreset.Italics, fromNumber(params,"amount",1f,1f), fromNumber(params,"speed",1f,3f))
            "text_replacement" -> TextReplacementSpec.from(params)
            "text_dynamics" -> TextDynamicsSpec.from(params)
            else -> null
        }
        /**
         * For example, "brightness" of "3.5" with max 2 gives 2, "-1" gives 0, and a missing
         * value, "NaN" or a non-numeric string gives the default 1; a JSON number or a quoted
         * numeric string both parse.
         */
        private fun fromNumber(params: JsonObject, key: String, default: Float, max: Float): Float = ((params[key] as? JsonPrimitive)?.content?.toFloatOrNull()?.takeIf { it.isFinite() } ?: default).coerceIn(0f, max)
        // Falls back to the default when the value is missing or not a parsable colour
        private fun fromColour(params: JsonObject, key: String, default: HexColor): HexColor = ((params[key] as? JsonPrimitive)?.contentOrNull)?.let(::HexColor)?.takeIf { it.argb() != null } ?: default
    }
    /**
     * Writes the same keys that `from` reads, so feeding these params back through `from`
     * reproduces the spec as long as each value is already within its clamp range.
     */
    data class ColorCorrection(val brightness: Float, val contrast: Float, val saturation: Float, val tint_strength: Float, val tint: HexColor, override val text: Boolean) : FilterSpec { override val type = "color_correction"; override fun params() = buildJsonObject {
        put("brightness", brightness)
        put("contrast", contrast)
        put("saturation", saturation)
        put("tint_strength", tint_strength)
        put("tint", tint.value)
        put("selection", if (text) "text" else "content")
    } }
    /**
     * The strength and radius keys are clamped to 0..1 on read, with 0.3 as the default for both.
     */
    data class Glow(val strength: Float, val radius: Float, val color: HexColor, override val text: Boolean) : FilterSpec { override val type = "glow"; override fun params() = buildJsonObject { put("strength", strength); put("radius", radius); put("color", color.value); put("selection", if (text) "text" else "content") } }
    /**
     * On read, the angle is clamped to 0..5 and the speed to 0..4.
     */
    data class Sway(val angle: Float, val speed: Float, override val text: Boolean) : FilterSpec { override val type = "sway"; override fun params() = buildJsonObject { put("angle", angle); put("speed", speed); put("selection", if (text) "text" else "content") } }
    data class Jitter(val amount: Float, val rate: Float, override val text: Boolean) : FilterSpec { override val type = "jitter"; override fun params() = buildJsonObject { put("amount", amount); put("rate", rate); put("selection", if (text) "text" else "content") } }
    /**
     * The echo_opacity key has the tightest range, 0..0.35, and a value above it is cut down when
     * read back.
     */
    data class Hypnosis(val amount: Float, val speed: Float, val main_blur: Float, val echo_blur: Float, val echo_opacity: Float, val tint_strength: Float, val tint: HexColor, override val text: Boolean) : FilterSpec { override val type = "hypnosis"; override fun params() = buildJsonObject { put("amount", amount); put("speed", speed); put("main_blur", main_blur); put("echo_blur", echo_blur); put("echo_opacity", echo_opacity); put("tint_strength", tint_strength); put("tint", tint.value); put("selection", if (text) "text" else "content") } }
    /**
     * The "selection" key is always written as "text", and `from` never reads it for this type; an
     * unknown preset id falls back to VioletHalo.
     */
    data class TextDecoration(val preset: DecorationPreset, override val amount: Float, val speed: Float) : TextMaskFilter { override val type = "text_decoration"; override val text = true; override fun params() = buildJsonObject { put("preset", preset.id); put("amount", amount); put("speed", speed); put("selection", "text") }
        // Clamps amount and speed to their ranges; non-finite values become 0
        fun bounded(): TextDecoration = copy(amount = amount.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f, speed = speed.takeIf { it.isFinite() }?.coerceIn(0f, 3f) ?: 0f) }
    /**
     * Mirrors TextDecoration, except that an unknown or missing preset falls back to Italics.
     */
    data class TextAdjustment(val preset: AdjustmentPreset, override val amount: Float, val speed: Float) : TextMaskFilter { override val type = "text_adjustment"; override val text = true; override fun params() = buildJsonObject { put("preset", preset.id); put("amount", amount); put("speed", speed); put("selection", "text") }
        // Clamps amount and speed to their ranges; non-finite values become 0
        fun bounded(): TextAdjustment = copy(amount = amount.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f, speed = speed.takeIf { it.isFinite() }?.coerceIn(0f, 3f) ?: 0f) }
}
