/*
 * Defines the editing controls for each drop effect type and the helpers that feed them. KNOBS
 * maps an effect type id to an ordered list of Knob definitions. knobsFor picks from KNOBS, but
 * builds some lists from the effect's current params instead. knobBase flattens a DropEffectFile's
 * params into the flat key-to-value map those knobs read, turning colour arrays into hex strings
 * and splitting the overflow object into per-side keys. sameKnob compares two such values, with a
 * small tolerance for numbers.
 */
package com.ixlaren.drop.ui.effects

import com.ixlaren.drop.core.model.CensorStyle
import com.ixlaren.drop.core.model.DropEffectFile
import com.ixlaren.drop.core.model.DynamicsPreset
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.HexColor
import com.ixlaren.drop.core.model.LabelledCensorSpec
import com.ixlaren.drop.core.model.ReplacementFont
import com.ixlaren.drop.core.model.ReplacementMode
import com.ixlaren.drop.core.model.TextDynamicsSpec
import com.ixlaren.drop.core.model.TextReplacementSpec
import com.ixlaren.drop.core.model.from
import com.ixlaren.drop.core.model.toParams
import com.ixlaren.drop.core.model.toSpec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.floatOrNull
import kotlin.math.abs

/**
 * Font choices as id-to-label pairs, shared by the font Select knobs of flash_card,
 * on_screen_display, dvd_video and word_rain.
 */
@JvmField
val FONTS = listOf("sans" to "Sans", "serif" to "Serif", "mono" to "Mono", "pixel" to "Pixel (retro)")

/**
 * Fit options for image_overlay; the first of each pair is the stored value and the second is the
 * label shown.
 */
@JvmField
val IMAGE_FITS = listOf(
    "cover" to "Cover (crop)", "contain" to "Contain (letterbox)",
    "stretch" to "Stretch", "tile" to "Tile",
)

/**
 * Focus targets for tunnel_vision; word and part pair with that effect's word and body part text
 * knobs.
 */
@JvmField
val TUNNEL_FOCUS = listOf(
    "centre" to "Screen centre",
    "word" to "Last seen word (OCR)",
    "part" to "Last seen body part",
)

/**
 * Range shared by every speed-like Num knob below, from 0 to 8, each shown with a × suffix.
 */
@JvmField
val SPEED = 0f..8f

/**
 * Keyed by effect type id, and each list keeps its knobs in the order given. knobsFor returns no
 * knobs for a type missing from this map, unless it builds that type's list itself.
 */
@JvmField
val KNOBS: Map<String, List<Knob>> = buildMap {
    // Added first, so any put below with the same key replaces the FILTER_KNOBS entry.
    putAll(FILTER_KNOBS)

    put("hypno_spiral", listOf(
        Knob.Pct("opacity", "opacity"),
        Knob.Colour("colour1", "colour 1", false),
        Knob.Colour("colour2", "colour 2", false),
        Knob.Pct("thickness", "arm width"),
        Knob.Num("speed", "speed", SPEED, "\u00d7"),
    ))
    put("hypno_rings", listOf(
        Knob.Pct("opacity", "opacity"),
        Knob.Colour("colour1", "colour 1", false),
        Knob.Colour("colour2", "colour 2", false),
        Knob.Pct("thickness", "ring width"),
        Knob.Num("speed", "speed", SPEED, "\u00d7"),
        Knob.Bool("inward", "move inward"),
    ))
    // arms is whole-numbered (decimals = 0) within 1 to 8.
    put("hypno_vortex", listOf(
        Knob.Pct("opacity", "opacity"),
        Knob.Colour("colour1", "colour 1", false),
        Knob.Colour("colour2", "colour 2", false),
        Knob.Pct("thickness", "band width"),
        Knob.Num("arms", "arms", 1f..8f, decimals = 0),
        Knob.Num("speed", "speed", SPEED, "\u00d7"),
        Knob.Bool("inward", "pull inward"),
    ))
    // blades is whole-numbered from 2 to 12.
    put("hypno_pinwheel", listOf(
        Knob.Pct("opacity", "opacity"),
        Knob.Colour("colour1", "colour 1", false),
        Knob.Colour("colour2", "colour 2", false),
        Knob.Pct("thickness", "blade width"),
        Knob.Num("blades", "blades", 2f..12f, decimals = 0),
        Knob.Pct("curve", "curl"),
        Knob.Num("speed", "speed", SPEED, "\u00d7"),
    ))
    put("screen_noise", listOf(
        Knob.Pct("opacity", "opacity"),
        Knob.Px("scale", "grain size", 4f..128f, false),
    ))
    put("glitch", listOf(Knob.Pct("intensity", "intensity")))
    put("pixelate", listOf(Knob.Px("pixel_size", "pixel size", 4f..512f, log = true)))
    put("blur", listOf(Knob.Px("radius", "strength", 2f..400f, log = true)))
    put("clear", listOf(Knob.Px("feather", "soft edge", 0f..400f, false)))
    // Also serves black_bar, which knobsFor maps onto this key.
    put("censor_bar", listOf(
        Knob.Colour("color", "colour", false),
        Knob.Colour("border_color", "border", false),
        Knob.Px("border_px", "border width", 0f..16f, false),
    ))
    put("flash_card", listOf(
        Knob.Text(32, "word", "word", false),
        Knob.Phrases("or one of", "leave empty to flash the word above; " +
            "with entries here one is picked at random each fire", false),
        Knob.Select("font", "font", null, FONTS),
        Knob.Px("size", "text size", 24f..1200f, false),
        Knob.Colour("text_color", "text", autoOption = true),
        Knob.Colour("bg", "flash", false),
    ))
    put("locked", listOf(
        Knob.Text(40, "label", "label", false),
        Knob.Colour("text_color", "text", false),
        Knob.Bool("text_shadow", "shadow"),
        Knob.Bool("blur_under", "blur behind"),
    ))
    put("glitch_image", listOf(Knob.Pct("intensity", "RGB split")))
    put("image_overlay", listOf(
        Knob.Asset,
        Knob.Pct("opacity", "opacity"),
        Knob.Select("fit", "fit", null, IMAGE_FITS),
        Knob.Pct("overflow_left", "grow left"),
        Knob.Pct("overflow_right", "grow right"),
        Knob.Pct("overflow_top", "grow up"),
        Knob.Pct("overflow_bottom", "grow down"),
    ))
    put("chromatic_aberration", listOf(
        Knob.Pct("strength", "strength"),
        Knob.Num("speed", "pulse", SPEED, "\u00d7"),
    ))
    put("vhs", listOf(
        Knob.Pct("intensity", "intensity"),
        Knob.Pct("scanlines", "scanlines"),
    ))
    put("scramble", listOf(
        Knob.Px("block_size", "tile size", 8f..256f, false),
        Knob.Num("speed", "reshuffle", SPEED, "\u00d7"),
    ))
    put("countdown", listOf(
        Knob.Text(40, "label", "label", false),
        Knob.Colour("text_color", "text", false),
        Knob.Bool("blur_under", "blur behind"),
    ))
    // unblock_seconds is whole-numbered between 1 and 300, uses the singular suffix when the value
    // is 1, and is marked required.
    put("screen_shutdown", listOf(
        Knob.Text(500, "message", "message", multiline = true),
        Knob.Num("unblock_seconds", "unblock duration", 1f..300f, " seconds", decimals = 0,
            minimum = 1f, singularSuffix = " second", required = true),
    ))
    // phrases is marked required; the cover's blur spans 0 to 400 px.
    put("type_to_unlock", listOf(
        Knob.Phrases("phrases", "one is picked at random each fire; " +
            "typing it removes the cover", required = true),
        Knob.Colour("colour", "cover", false),
        Knob.Px("blur", "blur", 0f..400f, false),
        Knob.Colour("text_color", "text", false),
    ))
    // Anchor options come from EffectSpec.OnScreenDisplay.ANCHORS, labelled with underscores
    // turned into spaces, so an id like top_left would read as top left.
    put("on_screen_display", listOf(
        Knob.Text(200, "text", "text", multiline = true),
        Knob.Select("font", "font", null, FONTS),
        Knob.Px("size", "text size", 12f..400f, false),
        Knob.Colour("text_color", "text", false),
        Knob.Select("anchor", "position", null,
            EffectSpec.OnScreenDisplay.ANCHORS.map { it to it.replace('_', ' ') }),
        Knob.Px("margin", "margin", 0f..200f, false),
        Knob.Bool("backdrop", "backdrop"),
    ))
    put("dvd_video", listOf(
        Knob.Text(32, "word", "text", false),
        Knob.Select("font", "font", null, FONTS),
        Knob.Px("size", "size", 24f..400f, false),
        Knob.Colour("colour", "colour", false),
        Knob.Num("speed", "speed", SPEED, "\u00d7"),
    ))
    put("tunnel_vision", listOf(
        Knob.Pct("intensity", "intensity"),
        Knob.Num("speed", "breathe", SPEED, "\u00d7"),
        Knob.Select("focus", "focus", options = TUNNEL_FOCUS,
            description = "the pupil drifts slowly to the last place its target was seen"),
        Knob.Text(32, "word", "word", false),
        Knob.Text(40, "part", "body part", false),
    ))
    put("double_vision", listOf(
        Knob.Pct("strength", "separation"),
        Knob.Num("speed", "speed", SPEED, "\u00d7"),
        Knob.Pct("opacity", "opacity"),
    ))
    put("word_rain", listOf(
        Knob.Text(32, "word", "word", false),
        Knob.Select("font", "font", null, FONTS),
        Knob.Px("size", "text size", 16f..256f, false),
        Knob.Colour("colour", "colour", false),
        Knob.Num("speed", "speed", SPEED, "\u00d7"),
        Knob.Pct("density", "density"),
    ))
    // bpm spans 20 to 240 in whole steps, with minimum = 1f.
    put("heartbeat", listOf(
        Knob.Num("bpm", "bpm", 20f..240f, decimals = 0, minimum = 1f),
        Knob.Pct("zoom", "zoom"),
        Knob.Pct("vignette", "vignette"),
        Knob.Pct("smoothness", "smoothness"),
        Knob.Bool("sound", "thump"),
        Knob.Pct("volume", "volume"),
    ))
    // rate runs from 0.1 to 60 Hz, with minimum = 0.1f.
    put("strobe_clear", listOf(
        Knob.Num("hz", "rate", 0.1f..60f, " Hz", minimum = 0.1f),
        Knob.Bool("top", "clears everything"),
    ))
}

/**
 * Three types get lists built from their current params. When params is null, each of the three
 * falls back to a default: Glitch style, Physics preset, or the non-Flash layout.
 */
fun knobsFor(type: String, params: JsonObject?): List<Knob> = when (type) {
    "labelled_censor" -> labelledCensorKnobs(
        params?.let { LabelledCensorSpec.from(it)?.style } ?: CensorStyle.Glitch,
    )
    "text_dynamics" -> {
        // Physics is the default when params is null.
        val preset = params?.let { TextDynamicsSpec.from(it).preset } ?: DynamicsPreset.Physics
        // getValue throws if FILTER_KNOBS lacks a text_dynamics entry, so that entry must exist.
        val base = FILTER_KNOBS.getValue("text_dynamics")
        // Only the Physics preset gets the extra floor toggle, appended after the base knobs.
        if (preset == DynamicsPreset.Physics) base + Knob.Bool("floor", "Invisible floor") else base
    }
    "text_replacement" -> {
        val spec = params?.let { TextReplacementSpec.from(it) }
        // A null params, or a spec whose mode is not Flash, leaves flashMode false. That case
        // gives only the font and amount knobs.
        val flashMode = spec?.mode == ReplacementMode.Flash
        buildList {
            // The replacement text leads the list only in Flash mode.
            if (flashMode) add(Knob.Text(256, "replacement", "Replace with", false))
            add(Knob.Select("font", "Font", null, ReplacementFont.entries.map { it.id to it.label }))
            if (flashMode) {
                // Both intervals range from 0.05 s to an hour, while visible_for is capped at 60
                // s.
                add(Knob.Seconds("min_interval", "Min interval (s)", 0.05f..3600f))
                add(Knob.Seconds("max_interval", "Max interval (s)", 0.05f..3600f))
                add(Knob.Seconds("visible_for", "Visible for (s)", 0.05f..60f))
            }
            add(Knob.Pct("amount", "Amount"))
        }
    }
    // A "black_bar" is edited with the "censor_bar" knobs.
    else -> KNOBS[if (type == "black_bar") "censor_bar" else type] ?: emptyList()
}

/**
 * Builds the value map the knobs read. It keeps the params' key order and appends the overflow
 * sides last.
 */
fun knobBase(file: DropEffectFile): LinkedHashMap<String, JsonElement> {
    val merged = LinkedHashMap<String, JsonElement>()
    // When the file parses to a spec, that spec's toParams output replaces the raw params.
    val params = (file.toSpec()?.toParams()) ?: file.params
    // Fold colour arrays [r, g, b, ...] of 0..1 floats into an opaque hex colour string.
    params.forEach { (key, v) ->
        if (key == "overflow") return@forEach
        // An array with any non-numeric element, or with fewer than three numbers, yields null
        // here, and the original value is kept.
        val fixed = (v as? JsonArray)?.let { arr ->
            val c = arr.map { (it as? JsonPrimitive)?.content?.toFloatOrNull() ?: return@let null }
            if (c.size < 3) return@let null
            // Elements past the third are ignored, so alpha is dropped and the result is always
            // opaque: [1, 0.5, 0] gives 0xFFFF8000.
            val argb = (0xFF shl 24) or
                (c[0].rgbaHexByte() shl 16) or (c[1].rgbaHexByte() shl 8) or c[2].rgbaHexByte()
            JsonPrimitive(HexColor.fromArgb(argb).value)
        } ?: v
        merged[key] = fixed
    }
    // Expose each overflow side as its own key.
    (params["overflow"] as? JsonObject)?.forEach { (side, v) -> merged["overflow_$side"] = v }
    // An overflow entry like {left: 0.1} comes back as overflow_left, the key the image_overlay
    // knobs use. An overflow value that is not an object is dropped.
    return merged
}

/**
 * Clamps to 0..1, scales to 0..255 and rounds half up: 0.5 gives 128, 1.2 gives 255 and -0.1 gives
 * 0.
 */
internal fun Float.rgbaHexByte(): Int = (coerceIn(0f, 1f) * 255f + 0.5f).toInt()

/**
 * Tells whether two knob values match, letting numbers differ by less than 0.0001.
 */
fun sameKnob(a: JsonElement?, b: JsonElement?): Boolean {
    // Structural equality covers identical elements and two nulls.
    if (a == b) return true
    // floatOrNull parses the primitive's content, so the string "0.5" and the number 0.5 compare
    // equal. Objects, arrays, JSON null and non-numeric primitives make the result false.
    val na = (a as? JsonPrimitive)?.floatOrNull ?: return false
    val nb = (b as? JsonPrimitive)?.floatOrNull ?: return false
    return abs(na - nb) < 0.0001f
}
