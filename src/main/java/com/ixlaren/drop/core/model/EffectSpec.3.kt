package com.ixlaren.drop.core.model

/**
 * The overlay effect currently pointed at the window. Colours are carried as
 * [HexColor] values.
 */
sealed interface EffectSpec {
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
    interface AnswerCover : EffectSpec {
        /**
         * AnswerCover is not sealed, so its implementations can be declared outside this file,
         * while an exhaustive when over EffectSpec still needs only one AnswerCover branch.
         */
        val colour: HexColor
        val phrases: List<String>
        val font: String
        val blur: Float
        val textColour: HexColor
    }
}
