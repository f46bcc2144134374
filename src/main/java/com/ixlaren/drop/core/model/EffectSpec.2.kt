package com.ixlaren.drop.core.model

import kotlinx.serialization.json.JsonObject

/**
 * Typed payload for one effect cue. [Passive] carries any other effect type
 * together with its raw parameters.
 */
sealed interface EffectSpec {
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
}
