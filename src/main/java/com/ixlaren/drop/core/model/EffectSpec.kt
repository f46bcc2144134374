package com.ixlaren.drop.core.model

import kotlinx.serialization.json.JsonObject

/**
 * The canvas effects that can sit on top of a title card. A separate axis to
 * [TemplateSpec].
 *
 * [Hypno*] values produce the shared optic-illusion pattern. [Diagonal] /
 * [Gradient] values are built generically.
 *
 * Typed payload for one effect cue. [Passive] carries any other effect type
 * together with its raw parameters.
 *
 * The overlay effect currently pointed at the window. Colours are carried as
 * [HexColor] values.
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

    /** Noise overlay. */
    data class ScreenNoise(
        val intensity: Float = 0.5f,
        val opacity: Float = 1.0f,
        val scale: Float = 5.0f,
    ) : EffectSpec

    /** Strobe at [hz]; [top] selects the top-only variant. */
    data class StrobeClear(
        val hz: Float = 2.0f,
        val top: Boolean = false,
    ) : EffectSpec

    /** A labelled redaction bar. */
    data class RedactedBar(val label: String = "[REDACTED]") : EffectSpec

    /** Passthrough for a passive effect type with its raw parameters. */
    data class Passive(
        val type: String,
        val rawParams: JsonObject = JsonObject(emptyMap()),
    ) : EffectSpec

    /** Pixelation with [blockPx]-sized blocks. */
    data class Pixelate(val blockPx: Float = 24f) : EffectSpec

    /** Scrambled blocks of [blockSize], moving at [speed]. */
    data class Scramble(val blockSize: Float = 32f, val speed: Float = 1f) : EffectSpec

    /** Text overlay; [anchor] is one of [ANCHORS]. */
    data class OnScreenDisplay(
        val text: String = "{timer}",
        val font: String = "sans",
        val size: Float = 48f,
        val textColour: HexColor = HexColor("#ffffff"),
        val anchor: String = "top_right",
        val margin: Float = 24f,
        val backdrop: Boolean = true,
    ) : EffectSpec {
        /**
         * The companion holds the allowed values for anchor, which is a plain String. Keeping the
         * list here leaves every instance, including the default "top_right", a member of it.
         */
        companion object {
            /**
             * The nine anchors form a 3×3 grid in row-major order, top row first and left to
             * right. Index equals row × 3 + column. For example, "centre" is 1 × 3 + 1 = 4 and
             * "bottom_right" is 2 × 3 + 2 = 8. Reordering entries changes every index-based
             * position, and the spellings ("centre", underscores) must match anchor strings
             * exactly.
             */
            val ANCHORS = listOf(
                "top_left", "top", "top_right",
                "left", "centre", "right",
                "bottom_left", "bottom", "bottom_right",
            )
        }
    }

    /** An image asset overlaid on the screen. */
    data class ImageOverlay(
        val asset: String = "",
        val tiling: Boolean = false,
        val scale: Float = 1.0f,
        val fadeEdges: Boolean = false,
        val opacity: Float = 1.0f,
        /** How the image fills the area. */
        val fit: String = "cover",
        /** How far the image may extend past the overlay, per edge. */
        val overflow: Overflow = Overflow(),
    ) : EffectSpec {
        /** `tiling` with a `cover` fit means `tile`. */
        val effectiveFit: String get() = if (tiling && fit == "cover") "tile" else fit
    }

    /** Per-edge bleed past the overlay area. */
    data class Overflow(
        val left: Float = 0f,
        val right: Float = 0f,
        val top: Float = 0f,
        val bottom: Float = 0f,
    )

    /** A "not permitted" facade. */
    data class Locked(
        val label: String = "Not permitted",
        val iconAsset: String? = null,
        val blurUnder: Boolean = true,
        val textShadow: Boolean = true,
        val textColour: HexColor = HexColor("#ffffff"),
    ) : EffectSpec

    /** Screen block showing [message]; lifts after [unblockSeconds] seconds. */
    data class ScreenShutdown(
        val message: String = "You are not behaving, your access to this computer has been paused.",
        val unblockSeconds: Int = 10,
    ) : EffectSpec

    /**
     * Variants are data classes, so specs with equal fields compare equal, and copy() can change
     * one setting while keeping the rest.
     */
    data class Clear(
        val feather: Float = 0f,
    ) : EffectSpec

    /**
     * With the defaults, borderColour is white but borderPx is 0f.
     */
    data class BlackBar(
        val colour: HexColor = HexColor("#000000"),
        val borderColour: HexColor = HexColor("#ffffff"),
        val borderPx: Float = 0f,
    ) : EffectSpec

    data class Blur(
        val radiusPx: Float = 24f,
    ) : EffectSpec

    /** A pulsing heart overlay: a beat-driven zoom, an edge vignette and an
     *  optional heartbeat sound at the given volume. */
    data class Heartbeat(
        val bpm: Float = 60f,
        val zoom: Float = 0.5f,
        val vignette: Float = 0.5f,
        val smoothness: Float = 0f,
        val sound: Boolean = true,
        val volume: Float = 0.4f,
    ) : EffectSpec

    data class Glitch(
        val intensity: Float = 0.6f,
        val speed: Float = 1.0f,
    ) : EffectSpec

    data class ChromaticAberration(
        val strength: Float = 0.5f,
        val speed: Float = 1.0f,
    ) : EffectSpec

    data class DoubleVision(
        val strength: Float = 0.5f,
        val speed: Float = 1.0f,
        val opacity: Float = 0.6f,
    ) : EffectSpec

    /** A bouncing "DVD video" style logo; `word` is the text that is drawn. */
    data class DvdVideo(
        val word: String = "DVD",
        val font: String = "sans",
        val size: Float = 96f,
        val colour: HexColor = HexColor("#ffffff"),
        val speed: Float = 1.0f,
    ) : EffectSpec

    /** A full-bleed solid colour with a short word flashed on it for
     *  [durationMs]. A `null` [textColor] leaves the text colour unset. */
    data class FlashCard(
        val bg: HexColor = HexColor("#000000"),
        val word: String = "SLEEP",
        val durationMs: Long = 400L,
        val phrases: List<String> = emptyList(),
        val font: String = "sans",
        val size: Float = 80f,
        val textColor: HexColor? = null,
    ) : EffectSpec

    /**
     * As a data object, Gated is a single instance with no settings; it prints as "Gated" and is
     * equal only to itself.
     */
    data object Gated : EffectSpec

    data class Countdown(
        val label: String = "Take a break",
        /** Whether what is behind the countdown is blurred. */
        val blurUnder: Boolean = true,
        val textColour: HexColor = HexColor("#ffffff"),
    ) : EffectSpec

    /** A cover shown while answering; implemented by its concrete variants. */
    sealed interface AnswerCover : EffectSpec {
        /**
         * AnswerCover is sealed, yet its implementations can be declared outside this file,
         * while an exhaustive when over EffectSpec still needs only one AnswerCover branch.
         */
        val colour: HexColor
        val phrases: List<String>
        val font: String
        val blur: Float
        val textColour: HexColor
    }

    /**
     * Both values have defaults, so Vhs() builds a spec with no arguments.
     */
    data class Vhs(
        val intensity: Float = 0.5f,
        val scanlines: Float = 0.35f
    ) : EffectSpec

    /**
     * Every field has a default, so TunnelVision() builds a usable spec with no arguments.
     */
    data class TunnelVision(
        val intensity: Float = 0.6f,
        val speed: Float = 1f,
        val focus: String = "centre",
        val word: String = "",
        val part: String = "*"
    ) : EffectSpec

    /**
     * All six fields have defaults, so WordRain() yields a complete spec.
     */
    data class WordRain(
        val word: String = "obey",
        val font: String = "sans",
        val size: Float = 32f,
        val colour: HexColor = HexColor("#00ff46"),
        val speed: Float = 1f,
        val density: Float = 0.7f
    ) : EffectSpec

    /**
     * Unlike the other effects here, asset and opacity have no defaults and must be supplied.
     */
    data class VideoOverlay(
        val asset: String,
        val opacity: Float
    ) : EffectSpec

    /**
     * Defaults give a single phrase, with caseMatch and retry both off unless set.
     */
    data class TypeToUnlock(
        override val phrases: List<String> = listOf("i will behave"),
        override val colour: HexColor = HexColor("#0a081099"),
        override val blur: Float = 24f,
        override val textColour: HexColor = HexColor("#ffffff"),
        override val font: String = "pixel",
        val caseMatch: Boolean = false,
        val retry: Boolean = false
    ) : EffectSpec.AnswerCover

    /**
     * No defaults; the constructor accepts any string for pick and retry without checking it.
     */
    data class WriteLines(
        override val font: String,
        override val phrases: List<String>,
        val pick: String,              // "line" | "task"
        val times: Int,
        val caseMatch: Boolean,
        val retry: String,             // "off" | "line" | "all"
        override val colour: HexColor,
        override val blur: Float,
        override val textColour: HexColor
    ) : EffectSpec.AnswerCover {
        /**
         * These list the values pick and retry are meant to hold.
         */
        companion object {
            val PICKS = listOf("line", "task")
            val RETRIES = listOf("off", "line", "all")
        }
    }
}
