/*
 * Converts effect specs to and from a wrapper made of a `type` tag and a `params` JSON object, and
 * merges sparse knob edits into stored params. typeName and toParams write a spec. toSpec reads
 * one back, filling a default for each missing key, clamping some ranges, and returning null for
 * an unknown tag or a missing asset. The JsonObject helpers take alias keys in priority order and
 * return the first primitive they find. withKnobs edits raw params before toSpec parses them,
 * using KNOB_ALIASES and OVERFLOW_KNOBS so that an edited key is not shadowed by an older alias or
 * left out of the nested overflow object.
 */
package com.ixlaren.drop.core.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlin.math.roundToInt

/** Per-type alias groups: a knob from a group replaces every sibling key of that group in the params. */
val KNOB_ALIASES: Map<String, List<Set<String>>> = mapOf(
    "censor_bar" to listOf(setOf("color", "colour"), setOf("border_color", "border_colour")),
    "black_bar" to listOf(setOf("color", "colour"), setOf("border_color", "border_colour")),
    "pixelate" to listOf(setOf("pixel_size", "block_px")),
    "blur" to listOf(setOf("radius", "radius_px")),
    "screen_noise" to listOf(setOf("amount", "intensity")),
    "on_screen_display" to listOf(setOf("text_color", "text_colour")),
    "write_lines" to listOf(setOf("text_color", "text_colour")),
)

/** Knob keys that set one side of an image overlay's `overflow` object. */
val OVERFLOW_KNOBS: Map<String, String> = mapOf(
    "overflow_left" to "left",
    "overflow_right" to "right",
    "overflow_top" to "top",
    "overflow_bottom" to "bottom",
)

/** Whether this effect lets the underlying content show through. */
val EffectSpec.revealsContent: Boolean
    get() = when (this) {
        is LabelledCensorSpec -> style == CensorStyle.Blur
        is EffectSpec.Pixelate, is EffectSpec.Blur, is EffectSpec.ChromaticAberration, is EffectSpec.Vhs,
        is EffectSpec.Clear, is EffectSpec.TunnelVision, is EffectSpec.DoubleVision, is EffectSpec.Heartbeat,
        is EffectSpec.StrobeClear, is EffectSpec.Passive, is EffectSpec.Gated, is FilterSpec,
        is EffectSpec.OnScreenDisplay -> true
        else -> false
    }

/** The wrapper's `type` tag for [spec]. */
fun typeName(spec: EffectSpec): String = when (spec) {
    is GlitchImageSpec -> "glitch_image"
    is LabelledCensorSpec -> "labelled_censor"
    is EffectSpec.HypnoSpiral -> "hypno_spiral"
    is EffectSpec.ImageOverlay -> "image_overlay"
    is EffectSpec.FlashCard -> "flash_card"
    is EffectSpec.BlackBar -> "censor_bar"
    is EffectSpec.RedactedBar -> "redacted_bar"
    is EffectSpec.Pixelate -> "pixelate"
    is EffectSpec.Blur -> "blur"
    is EffectSpec.Glitch -> "glitch"
    is EffectSpec.ScreenNoise -> "screen_noise"
    is EffectSpec.Clear -> "clear"
    is EffectSpec.Locked -> "locked"
    is EffectSpec.ChromaticAberration -> "chromatic_aberration"
    is EffectSpec.Vhs -> "vhs"
    is EffectSpec.Scramble -> "scramble"
    is EffectSpec.HypnoRings -> "hypno_rings"
    is EffectSpec.HypnoVortex -> "hypno_vortex"
    is EffectSpec.HypnoPinwheel -> "hypno_pinwheel"
    is EffectSpec.Countdown -> "countdown"
    is EffectSpec.TypeToUnlock -> "type_to_unlock"
    is EffectSpec.WriteLines -> "write_lines"
    is EffectSpec.OnScreenDisplay -> "on_screen_display"
    is EffectSpec.DvdVideo -> "dvd_video"
    is EffectSpec.VideoOverlay -> "video_overlay"
    is EffectSpec.TunnelVision -> "tunnel_vision"
    is EffectSpec.DoubleVision -> "double_vision"
    is EffectSpec.WordRain -> "word_rain"
    is EffectSpec.Heartbeat -> "heartbeat"
    is EffectSpec.StrobeClear -> "strobe_clear"
    is EffectSpec.ScreenShutdown -> "screen_shutdown"
    is FilterSpec -> spec.type
    is EffectSpec.Passive -> spec.type
    is EffectSpec.Gated -> "gated"
    // These three cases are objects, so they match by equality instead of `is`, and toParams
    // writes an empty params object for each of them.
    EffectSpec.None -> "none"
    EffectSpec.Diagonal -> "diagonal"
    EffectSpec.Gradient -> "gradient"
}

/** The wrapper's `params` JSON for this spec. */
fun EffectSpec.toParams(): JsonObject = when (this) {
    is GlitchImageSpec -> params()
    is LabelledCensorSpec -> LabelledParamsJson.encodeToJsonElement(LabelledCensorSpec.serializer(), this).jsonObject
    // Only non-default values beyond the colours and basic motion are written.
    is EffectSpec.HypnoSpiral -> buildJsonObject {
        // Colours are written as their `value` string, which toSpec reads back through colour().
        put("colour1", JsonPrimitive(colour1.value))
        put("colour2", JsonPrimitive(colour2.value))
        put("opacity", opacity)
        put("thickness", thickness)
        put("speed", speed)
        // Each guard compares against the same default toSpec uses when the key is absent, so
        // omitting the key reads back as the same value. Changing a default on one side needs the
        // same change on the other.
        if (arms != 2) put("arms", JsonPrimitive(arms))
        if (rings) put("rings", true)
        if (twist != 0.5f) put("twist", twist)
        if (inward) put("inward", true)
        if (anticlockwise) put("anticlockwise", true)
        if (aberration != 0f) put("aberration", aberration)
        if (aberrationFrom != "centre") put("aberration_from", JsonPrimitive(aberrationFrom))
        if (aberrationX != 0.5f) put("aberration_x", aberrationX)
        if (aberrationY != 0.5f) put("aberration_y", aberrationY)
        if (aberrationOrbit != 0f) put("aberration_orbit", aberrationOrbit)
        if (aberrationAngle != 0f) put("aberration_angle", aberrationAngle)
        if (aberrationPulse != 0f) put("aberration_pulse", aberrationPulse)
        if (blurInner != 0.15f) put("blur_inner", blurInner)
        if (blurOuter != 0.15f) put("blur_outer", blurOuter)
    }
    is EffectSpec.ImageOverlay -> buildJsonObject {
        // The asset is required, and toSpec returns null for an image_overlay whose params lack a
        // string `asset`.
        put("asset", asset)
        put("tiling", tiling)
        put("scale", scale)
        put("fade_edges", fadeEdges)
        put("opacity", opacity)
        put("fit", fit)
        // All four sides are always written. withKnobs later merges per-side knobs into this
        // nested object instead of replacing it.
        put("overflow", buildJsonObject {
            put("left", overflow.left)
            put("right", overflow.right)
            put("top", overflow.top)
            put("bottom", overflow.bottom)
        })
    }
    is EffectSpec.FlashCard -> buildJsonObject {
        put("bg", bg.value)
        put("word", word)
        put("duration_ms", durationMs)
        // An empty list is omitted because toSpec turns a missing `phrases` into an empty list
        // anyway.
        if (phrases.isNotEmpty()) put("phrases", JsonArray(phrases.map { JsonPrimitive(it) }))
        put("font", font)
        put("size", size)
        // The key is written only when a text colour is set, so an absent key reads back as null.
        textColor?.let { put("text_color", JsonPrimitive(it.value)) }
    }
    is EffectSpec.BlackBar -> buildJsonObject {
        // Writes the `color` spelling, which toSpec checks before `colour`. typeName tags this
        // spec `censor_bar`, while toSpec also accepts `black_bar`.
        put("color", colour.value)
        put("border_color", borderColour.value)
        put("border_px", borderPx)
    }
    is EffectSpec.RedactedBar -> buildJsonObject { put("label", label) }
    is EffectSpec.Pixelate -> buildJsonObject { put("pixel_size", blockPx) }
    is EffectSpec.Blur -> buildJsonObject { put("radius", radiusPx) }
    is EffectSpec.Glitch -> buildJsonObject {
        put("intensity", intensity)
        put("speed", speed)
    }
    is EffectSpec.ScreenNoise -> buildJsonObject {
        // The intensity goes under `amount`, the first key toSpec tries. The constructor there
        // takes its arguments positionally as amount, opacity, scale.
        put("amount", intensity)
        put("scale", scale)
        put("opacity", opacity)
    }
    is EffectSpec.Clear -> buildJsonObject { put("feather", feather) }
    is EffectSpec.Locked -> buildJsonObject {
        put("label", label)
        // When there is no icon, the key is left out so that it reads back as null.
        iconAsset?.let { put("icon_asset", JsonPrimitive(it)) }
        put("blur_under", blurUnder)
        put("text_shadow", textShadow)
        // Written as an [r, g, b, a] array of 0..1 floats. rgbaColour reads it back, and a colour
        // whose argb() fails is written as opaque white.
        put("text_color", textColour.toRgbaArray())
    }
    is EffectSpec.ChromaticAberration -> buildJsonObject {
        put("strength", strength)
        put("speed", speed)
    }
    is EffectSpec.Vhs -> buildJsonObject {
        put("intensity", intensity)
        put("scanlines", scanlines)
    }
    is EffectSpec.Scramble -> buildJsonObject {
        put("block_size", blockSize)
        put("speed", speed)
    }
    is EffectSpec.HypnoRings -> buildJsonObject {
        // Unlike the spiral, every field is written here, whatever its value.
        put("colour1", JsonPrimitive(colour1.value))
        put("colour2", JsonPrimitive(colour2.value))
        put("opacity", JsonPrimitive(opacity))
        put("thickness", JsonPrimitive(thickness))
        put("speed", JsonPrimitive(speed))
        put("inward", JsonPrimitive(inward))
    }
    is EffectSpec.HypnoVortex -> buildJsonObject {
        put("colour1", JsonPrimitive(colour1.value))
        put("colour2", JsonPrimitive(colour2.value))
        put("opacity", JsonPrimitive(opacity))
        put("thickness", JsonPrimitive(thickness))
        // Arms is a float here: toSpec reads it with flt, defaults it to 3, and applies no
        // rounding or clamping, unlike the spiral's integer arms.
        put("arms", JsonPrimitive(arms))
        put("speed", JsonPrimitive(speed))
        put("inward", JsonPrimitive(inward))
    }
    is EffectSpec.HypnoPinwheel -> buildJsonObject {
        put("colour1", JsonPrimitive(colour1.value))
        put("colour2", JsonPrimitive(colour2.value))
        put("opacity", JsonPrimitive(opacity))
        put("thickness", JsonPrimitive(thickness))
        put("blades", JsonPrimitive(blades))
        put("curve", JsonPrimitive(curve))
        put("speed", JsonPrimitive(speed))
    }
    is EffectSpec.Countdown -> buildJsonObject {
        put("label", label)
        put("blur_under", blurUnder)
        put("text_color", textColour.toRgbaArray())
    }
    is EffectSpec.TypeToUnlock -> buildJsonObject {
        put("font", font)
        put("phrases", JsonArray(phrases.map { JsonPrimitive(it) }))
        put("colour", JsonPrimitive(colour.value))
        put("blur", JsonPrimitive(blur))
        put("text_color", textColour.toRgbaArray())
        // Both flags are written only when true, because toSpec treats a missing key as false.
        if (caseMatch) put("case_match", JsonPrimitive(true))
        if (retry) put("retry", JsonPrimitive(true))
    }
    is EffectSpec.WriteLines -> buildJsonObject {
        put("font", font)
        put("phrases", JsonArray(phrases.map { JsonPrimitive(it) }))
        put("pick", JsonPrimitive(pick))
        put("times", JsonPrimitive(times))
        put("case_match", JsonPrimitive(caseMatch))
        // Here retry is a string limited to EffectSpec.WriteLines.RETRIES, defaulting to "off". In
        // type_to_unlock it is a boolean.
        put("retry", JsonPrimitive(retry))
        // No `colour_opacity` is written. Any opacity that toSpec folded into the colour's alpha
        // travels inside this value.
        put("colour", JsonPrimitive(colour.value))
        put("blur", JsonPrimitive(blur))
        put("text_color", textColour.toRgbaArray())
    }
    is EffectSpec.OnScreenDisplay -> buildJsonObject {
        put("text", JsonPrimitive(text))
        put("font", JsonPrimitive(font))
        put("size", JsonPrimitive(size))
        // Written as a colour string instead of an RGBA array. rgbaColour falls back to the string
        // form, so it still reads back.
        put("text_color", JsonPrimitive(textColour.value))
        put("anchor", JsonPrimitive(anchor))
        put("margin", JsonPrimitive(margin))
        put("backdrop", JsonPrimitive(backdrop))
    }
    is EffectSpec.DvdVideo -> buildJsonObject {
        put("word", word)
        put("font", font)
        put("size", size)
        put("colour", colour.value)
        put("speed", speed)
    }
    is EffectSpec.VideoOverlay -> buildJsonObject {
        put("asset", asset)
        put("opacity", opacity)
    }
    is EffectSpec.TunnelVision -> buildJsonObject {
        put("intensity", JsonPrimitive(intensity))
        put("speed", JsonPrimitive(speed))
        put("focus", JsonPrimitive(focus))
        put("word", JsonPrimitive(word))
        // The `part` default on read is "*", and `focus` defaults to "centre".
        put("part", JsonPrimitive(part))
    }
    is EffectSpec.DoubleVision -> buildJsonObject {
        put("strength", strength)
        put("speed", speed)
        put("opacity", opacity)
    }
    is EffectSpec.WordRain -> buildJsonObject {
        put("word", JsonPrimitive(word))
        put("font", JsonPrimitive(font))
        put("size", JsonPrimitive(size))
        put("colour", JsonPrimitive(colour.value))
        put("speed", JsonPrimitive(speed))
        put("density", JsonPrimitive(density))
    }
    is EffectSpec.Heartbeat -> buildJsonObject {
        put("bpm", bpm)
        put("zoom", zoom)
        put("vignette", vignette)
        put("smoothness", smoothness)
        put("sound", sound)
        put("volume", volume)
    }
    is EffectSpec.StrobeClear -> buildJsonObject {
        put("hz", hz)
        put("top", top)
    }
    is EffectSpec.ScreenShutdown -> buildJsonObject {
        // The message is written as stored. Sanitising happens only when toSpec reads it.
        put("message", JsonPrimitive(message))
        put("unblock_seconds", JsonPrimitive(unblockSeconds))
    }
    is FilterSpec -> params()
    is EffectSpec.Passive -> rawParams
    is EffectSpec.Gated, EffectSpec.None, EffectSpec.Diagonal, EffectSpec.Gradient -> JsonObject(emptyMap())
}

/** An image overlay's placement modes. */
val IMAGE_FITS = setOf("cover", "contain", "stretch", "tile")

/** Translate a decoded wrapper into an [EffectSpec], or null for an unknown type or a missing required asset. */
fun DropEffectFile.toSpec(): EffectSpec? {
    // Each key falls back to a fixed default when it is missing or has the wrong shape, so partial
    // params still give a full spec. Numeric strings also count as numbers, because flt parses the
    // primitive's text.
    val json = params
    // `return null` inside an argument (a missing image or video asset) leaves the whole function.
    // Clamping works like this: spiral arms rounds and then clamps, so 2.6 becomes 3 and 12
    // becomes 8. Write_lines times turns 150 into 100. Unblock_seconds turns 12.4 into 12 before
    // the final clamp into SCREEN_SHUTDOWN_SECONDS. Passive types keep their params untouched, and
    // FilterSpec.types is checked only after every named tag.
    return when (type) {
        "glitch_image" -> GlitchImageSpec.from(json)
        "labelled_censor" -> LabelledCensorSpec.from(json)
        "hypno_spiral" -> EffectSpec.HypnoSpiral(
            json.colour("colour1") ?: HexColor("#ff00aa"),
            json.colour("colour2") ?: HexColor("#000000"),
            opacity = json.flt("opacity") ?: 1.0f,
            thickness = json.flt("thickness") ?: 0.4f,
            speed = json.flt("speed") ?: 1.2f,
            arms = json.flt("arms")?.let { it.roundToInt().coerceIn(1, 8) } ?: 2,
            rings = json.bool("rings") ?: false,
            twist = json.flt("twist")?.coerceIn(0f, 1f) ?: 0.5f,
            inward = json.bool("inward") ?: false,
            anticlockwise = json.bool("anticlockwise") ?: false,
            aberration = json.flt("aberration")?.coerceIn(0f, 1f) ?: 0f,
            aberrationFrom = json.str("aberration_from")
                ?.takeIf { it in SPIRAL_AB_FROMS } ?: "centre",
            aberrationX = json.flt("aberration_x")?.coerceIn(0f, 1f) ?: 0.5f,
            aberrationY = json.flt("aberration_y")?.coerceIn(0f, 1f) ?: 0.5f,
            aberrationOrbit = json.flt("aberration_orbit")?.coerceIn(0f, 2f) ?: 0f,
            aberrationAngle = json.flt("aberration_angle")?.coerceIn(0f, 360f) ?: 0f,
            aberrationPulse = json.flt("aberration_pulse")?.coerceIn(0f, 2f) ?: 0f,
            blurInner = json.flt("blur_inner")?.coerceIn(0f, 1f) ?: 0.15f,
            blurOuter = json.flt("blur_outer")?.coerceIn(0f, 1f) ?: 0.15f,
        )
        "image_overlay" -> EffectSpec.ImageOverlay(
            asset = json.str("asset") ?: return null,
            tiling = json.bool("tiling") ?: false,
            scale = json.flt("scale") ?: 1.0f,
            fadeEdges = json.bool("fade_edges") ?: false,
            opacity = json.flt("opacity") ?: 1.0f,
            fit = json.str("fit")?.takeIf { it in IMAGE_FITS } ?: "cover",
            overflow = (json["overflow"] as? JsonObject)?.let { o ->
                EffectSpec.Overflow(
                    left = o.flt("left") ?: 0f,
                    right = o.flt("right") ?: 0f,
                    top = o.flt("top") ?: 0f,
                    bottom = o.flt("bottom") ?: 0f,
                )
            } ?: EffectSpec.Overflow(),
        )
        "flash_card" -> EffectSpec.FlashCard(
            bg = json.colour("bg") ?: HexColor("#000000"),
            word = json.str("word") ?: "",
            durationMs = json.prim("duration_ms")?.longOrNull ?: 400L,
            phrases = json.strings() ?: emptyList(),
            font = json.str("font") ?: "sans",
            size = json.flt("size") ?: 80f,
            textColor = json.colour("text_color"),
        )
        "censor_bar", "black_bar" -> EffectSpec.BlackBar(
            colour = json.colour("color", "colour") ?: HexColor("#000000"),
            borderColour = json.colour("border_color", "border_colour") ?: HexColor("#ffffff"),
            borderPx = json.flt("border_px") ?: 0f,
        )
        "redacted_bar" -> EffectSpec.RedactedBar(json.str("label") ?: "[REDACTED]")
        "pixelate" -> EffectSpec.Pixelate(json.flt("pixel_size", "block_px") ?: 24f)
        "blur" -> EffectSpec.Blur(json.flt("radius", "radius_px") ?: 24f)
        "glitch" -> EffectSpec.Glitch(json.flt("intensity") ?: 0.6f, json.flt("speed") ?: 1.0f)
        "screen_noise" -> EffectSpec.ScreenNoise(
            json.flt("amount", "intensity") ?: 0.5f,
            json.flt("opacity") ?: 1.0f,
            json.flt("scale") ?: 5.0f,
        )
        "clear" -> EffectSpec.Clear(json.flt("feather") ?: 0.0f)
        "locked" -> EffectSpec.Locked(
            label = json.str("label") ?: "Not permitted",
            iconAsset = json.str("icon_asset"),
            blurUnder = json.bool("blur_under") ?: true,
            textShadow = json.bool("text_shadow") ?: true,
            textColour = rgbaColour(json) ?: HexColor("#ffffff"),
        )
        "chromatic_aberration" -> EffectSpec.ChromaticAberration(json.flt("strength") ?: 0.5f, json.flt("speed") ?: 1.0f)
        "vhs" -> EffectSpec.Vhs(json.flt("intensity") ?: 0.5f, json.flt("scanlines") ?: 0.35f)
        "scramble" -> EffectSpec.Scramble(json.flt("block_size") ?: 32f, json.flt("speed") ?: 1.0f)
        "hypno_rings" -> EffectSpec.HypnoRings(
            json.colour("colour1") ?: HexColor("#f0a6d8"),
            json.colour("colour2") ?: HexColor("#0a0a0a"),
            opacity = json.flt("opacity") ?: 1.0f,
            thickness = json.flt("thickness") ?: 0.5f,
            speed = json.flt("speed") ?: 1.0f,
            inward = json.bool("inward") ?: false,
        )
        "hypno_vortex" -> EffectSpec.HypnoVortex(
            json.colour("colour1") ?: HexColor("#b48cf0"),
            json.colour("colour2") ?: HexColor("#0a0a0a"),
            opacity = json.flt("opacity") ?: 1.0f,
            thickness = json.flt("thickness") ?: 0.4f,
            arms = json.flt("arms") ?: 3f,
            speed = json.flt("speed") ?: 1.0f,
            inward = json.bool("inward") ?: true,
        )
        "hypno_pinwheel" -> EffectSpec.HypnoPinwheel(
            json.colour("colour1") ?: HexColor("#7de8d8"),
            json.colour("colour2") ?: HexColor("#0a0a0a"),
            opacity = json.flt("opacity") ?: 1.0f,
            thickness = json.flt("thickness") ?: 0.4f,
            blades = json.flt("blades") ?: 6f,
            curve = json.flt("curve") ?: 0.5f,
            speed = json.flt("speed") ?: 1.0f,
        )
        "countdown" -> EffectSpec.Countdown(
            label = json.str("label") ?: "Take a break",
            blurUnder = json.bool("blur_under") ?: true,
            textColour = rgbaColour(json) ?: HexColor("#ffffff"),
        )
        "type_to_unlock" -> EffectSpec.TypeToUnlock(
            phrases = answerPhrases(json),
            colour = json.colour("colour") ?: HexColor("#0a081099"),
            blur = json.flt("blur") ?: 24f,
            textColour = rgbaColour(json) ?: HexColor("#ffffff"),
            font = json.str("font") ?: "pixel",
            caseMatch = json.bool("case_match") ?: false,
            retry = json.bool("retry") ?: false,
        )
        "write_lines" -> EffectSpec.WriteLines(
            font = json.str("font") ?: "pixel",
            phrases = answerPhrases(json),
            pick = json.str("pick")?.takeIf { it in EffectSpec.WriteLines.PICKS } ?: "task",
            times = json.flt("times")?.roundToInt()?.coerceIn(1, 100) ?: 10,
            caseMatch = json.bool("case_match") ?: false,
            retry = json.str("retry")?.takeIf { it in EffectSpec.WriteLines.RETRIES } ?: "off",
            colour = json.colour("colour")?.let { it.withOpacity(json.flt("colour_opacity")) } ?: HexColor("#0a081099"),
            blur = json.flt("blur") ?: 24f,
            textColour = rgbaColour(json) ?: json.colour("text_colour") ?: HexColor("#ffffff"),
        )
        "on_screen_display" -> EffectSpec.OnScreenDisplay(
            text = json.str("text") ?: "{timer}",
            font = json.str("font") ?: "sans",
            size = json.flt("size") ?: 48.0f,
            textColour = rgbaColour(json) ?: json.colour("text_colour") ?: HexColor("#ffffff"),
            anchor = json.str("anchor")?.takeIf { it in EffectSpec.OnScreenDisplay.ANCHORS } ?: "top_right",
            margin = json.flt("margin") ?: 24.0f,
            backdrop = json.bool("backdrop") ?: true,
        )
        "dvd_video" -> EffectSpec.DvdVideo(
            word = json.str("word") ?: "DVD",
            font = json.str("font") ?: "sans",
            size = json.flt("size") ?: 96.0f,
            colour = json.colour("colour") ?: HexColor("#ffffff"),
            speed = json.flt("speed") ?: 1.0f,
        )
        "video_overlay" -> EffectSpec.VideoOverlay(
            asset = json.str("asset") ?: return null,
            opacity = json.flt("opacity") ?: 1.0f,
        )
        "tunnel_vision" -> EffectSpec.TunnelVision(
            intensity = json.flt("intensity") ?: 0.6f,
            speed = json.flt("speed") ?: 1.0f,
            focus = json.str("focus") ?: "centre",
            word = json.str("word") ?: "",
            part = json.str("part") ?: "*",
        )
        "double_vision" -> EffectSpec.DoubleVision(
            strength = json.flt("strength") ?: 0.5f,
            speed = json.flt("speed") ?: 1.0f,
            opacity = json.flt("opacity") ?: 0.6f,
        )
        "word_rain" -> EffectSpec.WordRain(
            word = json.str("word") ?: "obey",
            font = json.str("font") ?: "sans",
            size = json.flt("size") ?: 32.0f,
            colour = json.colour("colour") ?: HexColor("#00ff46"),
            speed = json.flt("speed") ?: 1.0f,
            density = json.flt("density") ?: 0.7f,
        )
        "heartbeat" -> EffectSpec.Heartbeat(
            bpm = json.flt("bpm") ?: 60.0f,
            zoom = json.flt("zoom") ?: 0.5f,
            vignette = json.flt("vignette") ?: 0.5f,
            smoothness = json.flt("smoothness") ?: 0.0f,
            sound = json.bool("sound") ?: true,
            volume = json.flt("volume") ?: 0.4f,
        )
        "strobe_clear" -> EffectSpec.StrobeClear(
            hz = json.flt("hz") ?: 2.0f,
            top = json.bool("top") ?: false,
        )
        "screen_shutdown" -> EffectSpec.ScreenShutdown(
            message = (json.str("message") ?: "You are not behaving, your access to this computer has been paused.")
                .sanitizeScreenShutdownMessage()
                ?: "You are not behaving, your access to this computer has been paused.",
            unblockSeconds = (json.flt("unblock_seconds")
                ?.takeIf { it.isFinite() }
                ?.let { it.coerceIn(0f, 1000f).roundToInt() }
                ?: 10).coerceIn(SCREEN_SHUTDOWN_SECONDS),
        )
        "audio", "video", "effect_set", "web_browser", "mute_audio", "backlight" -> EffectSpec.Passive(type, json)
        in FilterSpec.types -> FilterSpec.from(type, json)
        else -> null
    }
}

/**
 * Keys are tried in order, and the first one holding a primitive wins. JsonNull is itself a
 * JsonPrimitive, so a key set to null ends the search before later aliases are tried.
 */
fun kotlinx.serialization.json.JsonObject.prim(vararg keys: String): JsonPrimitive? =
    keys.firstNotNullOfOrNull { this[it] as? JsonPrimitive }

/**
 * Only string primitives count. A numeric 5 or a boolean gives null, so the caller's default
 * applies.
 */
fun kotlinx.serialization.json.JsonObject.str(vararg keys: String): String? =
    prim(*keys)?.takeIf { it.isString }?.content

/**
 * Parses the primitive's text, so both 1.5 and "1.5" give 1.5, while true or "abc" give null.
 */
fun kotlinx.serialization.json.JsonObject.flt(vararg keys: String): Float? =
    prim(*keys)?.content?.toFloatOrNull()

/**
 * Yields null for anything that booleanOrNull does not read as a boolean.
 */
fun kotlinx.serialization.json.JsonObject.bool(vararg keys: String): Boolean? =
    prim(*keys)?.booleanOrNull

/**
 * Any string is wrapped without checking it. A value that cannot be parsed shows up later, when
 * argb() returns null.
 */
fun kotlinx.serialization.json.JsonObject.colour(vararg keys: String): HexColor? = str(*keys)?.let { HexColor(it) }

/** The answer phrases: the non-blank entries of `phrases`, or a default phrase when there are none. */
fun answerPhrases(json: kotlinx.serialization.json.JsonObject): List<String> =
    json.strings()?.filter { it.isNotBlank() }?.takeIf { it.isNotEmpty() } ?: listOf("i will behave")

/** The string entries of a `phrases` array param, or null when absent. */
fun kotlinx.serialization.json.JsonObject.strings(): List<String>? =
    (this["phrases"] as? kotlinx.serialization.json.JsonArray)
        ?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }

/** This colour as an `[r, g, b, a]` array of 0..1 floats; an unparsable colour becomes opaque white. */
fun HexColor.toRgbaArray(): kotlinx.serialization.json.JsonArray =
    kotlinx.serialization.json.JsonArray(
        listOf(16, 8, 0, 24).map { s ->
            kotlinx.serialization.json.JsonPrimitive(((argb() ?: -1) ushr s and 0xff) / 255f)
        },
    )

/** `text_color` given as an RGB(A) array of 0..1 floats, or else as a colour string. */
fun rgbaColour(json: kotlinx.serialization.json.JsonObject): HexColor? {
    // A `text_color` that is not an array falls back to the string form, so both encodings written
    // by toParams are accepted.
    val arr = json["text_color"] as? kotlinx.serialization.json.JsonArray
        ?: return json.colour("text_color")
    // Fewer than three entries gives null with no string fallback, so the caller's default colour
    // applies.
    if (arr.size < 3) return null
    val c = arr.mapNotNull { (it as? JsonPrimitive)?.content?.toFloatOrNull() }
    // A single non-numeric entry rejects the whole array, because mapNotNull would otherwise shift
    // the channels.
    if (c.size != arr.size) return null
    // Each channel is clamped and then rounded: 0.5 gives 127.5 + 0.5, which truncates to 128, and
    // 1.7 gives 255.
    fun byte(f: Float) = (f.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
    // A three-entry array is opaque. For example, [1, 0.5, 0] builds 0xFFFF8000.
    val alpha = if (c.size >= 4) byte(c[3]) else 255
    return HexColor.fromArgb((alpha shl 24) or (byte(c[0]) shl 16) or (byte(c[1]) shl 8) or byte(c[2]))
}

/**
 * Checks one knob for a text_replacement effect. Keys not listed pass unchanged. The numeric keys
 * must be JSON numbers with a finite value, so 3 is accepted but "3" is rejected. Selection, mode
 * and font must match a known id.
 */
private fun replacementValid(key: String, value: JsonPrimitive): Boolean =
    when (key) {
        "selection" -> value.isString && value.content in setOf("text", "content")
        "mode" -> value.isString && ReplacementMode.entries.any { mode -> mode.id == value.content }
        "font" -> value.isString && ReplacementFont.entries.any { font -> font.id == value.content }
        "replacement" -> value.isString
        "amount", "visible_for", "min_interval", "max_interval" ->
            !value.isString && value.content.toFloatOrNull()?.isFinite() == true
        else -> true
    }

/** Drops control characters (except newlines) and noncharacters, keeps at most 500 code points; null when blank. */
private fun String.sanitizeScreenShutdownMessage(): String? {
    val out = StringBuilder()
    var count = 0
    var index = 0
    // Only kept code points count toward the 500 limit, so skipped control characters do not use
    // it up.
    while (index < length && count < 500) {
        val code = codePointAt(index)
        // Advances by one or two chars, so a surrogate pair is kept or dropped as one code point.
        index += Character.charCount(code)
        // Only `\n` survives among control characters. Tabs and carriage returns are removed.
        if (code != '\n'.code && Character.isISOControl(code)) continue
        // Of the noncharacters, only U+FFFE and U+FFFF are removed here.
        if (code == 0xFFFE || code == 0xFFFF) continue
        out.appendCodePoint(code)
        count += 1
    }
    // When filtering leaves only whitespace or nothing, the result is null and toSpec uses its
    // default message.
    return out.toString().takeIf { it.isNotBlank() }
}

/** Apply sparse [knobs] onto this file — each key overwrites its param (a key from an alias group drops
 *  its sibling aliases); `enabled` is ignored, as are invalid `text_replacement` knobs. Returns this file
 *  unchanged when knobs is null/empty. */
fun DropEffectFile.withKnobs(knobs: JsonObject?): DropEffectFile {
    // With `enabled` removed, an empty or null knob set returns this same instance, not a copy.
    val filtered = knobs?.filterKeys { it != "enabled" }?.takeIf { it.isNotEmpty() } ?: return this
    // Edits go into a copy, and the original params object is left as it was.
    val merged = params.toMutableMap()
    val aliases = KNOB_ALIASES[type] ?: emptyList()
    // Created once, on the first side knob, from the stored overflow object. Several side knobs
    // then accumulate, and sides with no knob keep their stored values.
    var overflow: MutableMap<String, JsonElement>? = null
    for ((key, value) in filtered) {
        // For text_replacement, knobs that are not primitives (arrays, objects) are also dropped,
        // because the cast fails before validation.
        if (type == "text_replacement" && (value as? JsonPrimitive)?.let { replacementValid(key, it) } != true) continue
        val side = OVERFLOW_KNOBS[key]
        // A side knob on any type other than image_overlay falls through and is stored as a plain
        // top-level key.
        if (side != null && type == "image_overlay") {
            val sides = overflow ?: mutableMapOf<String, JsonElement>().also {
                (params["overflow"] as? JsonObject)?.forEach { (k, v) -> it[k] = v }
                overflow = it
            }
            sides[side] = value
        } else {
            // Needed because the readers prefer the first alias. With params {"color": "#000"} and
            // a knob {"colour": "#f00"}, colour("color", "colour") would still return "#000"
            // unless `color` were removed.
            aliases.firstOrNull { key in it }?.forEach { merged.remove(it) }
            merged[key] = value
        }
    }
    // Applied after the loop, so the merged sides replace any whole `overflow` knob given in the
    // same call.
    overflow?.let { merged["overflow"] = JsonObject(it) }
    // Only params change, and the type and other fields are copied as they are.
    return copy(params = JsonObject(merged))
}

/** This colour with its alpha replaced by [opacity] (an unparsable colour counts as black), or
 *  unchanged when [opacity] is null. */
fun HexColor.withOpacity(opacity: Float?): HexColor {
    opacity ?: return this
    // A colour that cannot be parsed is treated as opaque black before the new alpha is applied.
    val rgba = argb() ?: 0xFF000000.toInt()
    // For example, 0.6 × 255 = 153, which is alpha 0x99, and values outside 0..1 are clamped
    // first.
    val a = (opacity.coerceIn(0f, 1f) * 255f).roundToInt()
    // Keeps the low 24 RGB bits and replaces only the alpha byte.
    return HexColor.fromArgb((rgba and 0x00FFFFFF) or (a shl 24))
}
