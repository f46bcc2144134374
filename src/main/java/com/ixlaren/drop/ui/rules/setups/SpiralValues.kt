package com.ixlaren.drop.ui.rules.setups

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Values for [SetupId.Spirals]. [mode] decides whether [pctAlways] or
 *  [pctTriggered] is the opacity that applies; [customSpeed], when set,
 *  replaces the mode's default speed. */
data class SpiralValues(
    val mode: SpiralMode = SpiralMode.Always,
    val words: List<String> = emptyList(),
    val parts: Set<String>,
    val pctAlways: Int = 5,
    val pctTriggered: Int = 25,
    val look: SpiralLook = SpiralLook(
        false, 2, null, null, null, null, 0.0, "centre", 0.5, 0.5, 0.0, 0.0, 0.0, null, 0.5,
        false, false, 0.15, 0.15,
    ),
    val customSpeed: Double? = null,
) : SetupValues {
    /**
     * The id is fixed, so every SpiralValues reports SetupId.Spirals whatever its fields hold.
     */
    override val id = SetupId.Spirals

    /** Effect style: `opacity` is the mode's percentage as a 0..1 fraction;
     *  `speed` is [customSpeed] when set, else 0.15 (Always) / 0.3 (otherwise).
     *  Look fields follow, each written only when it differs from its default. */
    fun style(): JsonObject = buildJsonObject {
        // Integer percent divided by 100.0 gives a fraction, e.g. pctAlways 5 gives 0.05 and
        // pctTriggered 25 gives 0.25.
        put("opacity",
            (if (mode == SpiralMode.Always) pctAlways else pctTriggered) / 100.0)
        // Only null falls back to the mode default; a customSpeed of 0.0 is written as 0.0.
        put("speed", customSpeed ?: if (mode == SpiralMode.Always) 0.15 else 0.30)
        val rings = look.rings
        // Arms, twist and direction are only written for non-ring spirals.
        if (rings) put("rings", JsonPrimitive(true))
        // Comparisons are exact, so any value other than the default, however close, is written.
        if (!rings && look.arms != 2) put("arms", JsonPrimitive(look.arms))
        if (!rings && look.twist != 0.5) put("twist", JsonPrimitive(look.twist))
        // Inward, unlike arms, twist and direction, is written for ring spirals too.
        if (look.inward) put("inward", JsonPrimitive(true))
        if (!rings && look.anticlockwise) put("anticlockwise", JsonPrimitive(true))
        // Blur is written whether or not the spiral uses rings.
        if (look.blurInner != 0.15) put("blur_inner", JsonPrimitive(look.blurInner))
        if (look.blurOuter != 0.15) put("blur_outer", JsonPrimitive(look.blurOuter))
        // Each nullable look field is written only when non-null, and opacities and thickness are
        // written as doubles.
        look.colour1?.let { put("colour1", JsonPrimitive(it)) }
        look.colour1Opacity?.let { put("colour1_opacity", JsonPrimitive(it.toDouble())) }
        look.colour2?.let { put("colour2", JsonPrimitive(it)) }
        look.colour2Opacity?.let { put("colour2_opacity", JsonPrimitive(it.toDouble())) }
        look.thickness?.let { put("thickness", JsonPrimitive(it.toDouble())) }
        // Aberration sub-fields are only written when an aberration amount is set.
        if (look.aberration != 0.0) {
            put("aberration", JsonPrimitive(look.aberration))
            // Any origin other than "centre" is written as given, including strings that are
            // neither "point" nor "angle".
            if (look.from != "centre") put("aberration_from", JsonPrimitive(look.from))
            if (look.pulse != 0.0) put("aberration_pulse", JsonPrimitive(look.pulse))
            if (look.from == "point") {
                if (look.pointX != 0.5) put("aberration_x", JsonPrimitive(look.pointX))
                if (look.pointY != 0.5) put("aberration_y", JsonPrimitive(look.pointY))
                // The orbit only applies when aberration comes from a point.
                if (look.orbit != 0.0) put("aberration_orbit", JsonPrimitive(look.orbit))
            }
            // An angle is written only for the "angle" origin and only when nonzero.
            if (look.from == "angle" && look.angle != 0.0)
                put("aberration_angle", JsonPrimitive(look.angle))
        }
    }
}
