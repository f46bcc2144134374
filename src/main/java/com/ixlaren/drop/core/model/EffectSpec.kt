package com.ixlaren.drop.core.model

/**
 * The canvas effects that can sit on top of a title card. A separate axis to
 * [TemplateSpec].
 *
 * [Hypno*] values produce the shared optic-illusion pattern. [Diagonal] /
 * [Gradient] values are built generically.
 */
sealed interface EffectSpec {

    /** Flat single-colour backing. The "off" state. */
    data object None : EffectSpec

    /** Faint diagonal texture over the backing. */
    data object Diagonal : EffectSpec

    /** Fade between Colour 1 and Colour 2. */
    data object Gradient : EffectSpec

    /**
     * "Hypno Vortex" — spiral arms that spin toward the centre. Defaults:
     * purple on near-black, three arms, inward.
     */
    data class HypnoVortex(
        val colour1: HexColor = HexColor("#b48cf0"),
        val colour2: HexColor = HexColor("#0a0a0a"),
        val opacity: Float = 1f,
        val thickness: Float = 0.4f,
        /** Number of spiral arms. */
        val arms: Float = 3f,
        /** Spin speed. */
        val speed: Float = 1f,
        /** Whether the motion runs toward the centre. */
        val inward: Boolean = true,
    ) : EffectSpec

    /**
     * "Hypno Pinwheel" — spinning spokes. Defaults: teal on near-black, six
     * blades.
     */
    data class HypnoPinwheel(
        val colour1: HexColor = HexColor("#7de8d8"),
        val colour2: HexColor = HexColor("#0a0a0a"),
        val opacity: Float = 1f,
        val thickness: Float = 0.4f,
        /** Blade count. */
        val blades: Float = 6f,
        /** Spoke sharpness. */
        val curve: Float = 0.5f,
        /** Spin speed. */
        val speed: Float = 1f,
    ) : EffectSpec

    /**
     * "Hypno Rings" — concentric rings sweeping toward (or from) the centre.
     * Defaults: pink on near-black, outward.
     */
    data class HypnoRings(
        val colour1: HexColor = HexColor("#f0a6d8"),
        val colour2: HexColor = HexColor("#0a0a0a"),
        val opacity: Float = 1f,
        val thickness: Float = 0.5f,
        /** Sweep speed. */
        val speed: Float = 1f,
        val inward: Boolean = false,
    ) : EffectSpec

    /**
     * "Hypno Spiral" — spiral illusion with optional chromatic aberration.
     * Defaults: magenta on black, two arms, clockwise, outward; aberration
     * origin "centre" and pulse disabled.
     */
    data class HypnoSpiral(
        val colour1: HexColor = HexColor("#ff00aa"),
        val colour2: HexColor = HexColor("#000000"),
        val opacity: Float = 1f,
        val thickness: Float = 0.4f,
        /** Spin speed. */
        val speed: Float = 1.2f,
        /** Number of spiral arms. */
        val arms: Int = 2,
        val rings: Boolean = false,
        /** Spiral twist. */
        val twist: Float = 0.5f,
        val inward: Boolean = false,
        val anticlockwise: Boolean = false,
        /** Chromatic aberration strength (0 = off). */
        val aberration: Float = 0f,
        /** Aberration origin, "centre" by default. */
        val aberrationFrom: String = "centre",
        /** Custom origin in normalised image coords. */
        val aberrationX: Float = 0.5f,
        val aberrationY: Float = 0.5f,
        val aberrationOrbit: Float = 0f,
        val aberrationAngle: Float = 0f,
        /** Pulsing of the aberration strength (0 = steady). */
        val aberrationPulse: Float = 0f,
        /** Inner edge feather. */
        val blurInner: Float = 0.15f,
        /** Outer edge feather. */
        val blurOuter: Float = 0.15f,
    ) : EffectSpec
}
