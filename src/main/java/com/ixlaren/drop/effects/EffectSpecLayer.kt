package com.ixlaren.drop.effects

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Rect
import com.ixlaren.drop.core.capture.DetectionFrame
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.EffectSpec.AnswerCover
import com.ixlaren.drop.core.model.EffectSpec.BlackBar
import com.ixlaren.drop.core.model.EffectSpec.Blur
import com.ixlaren.drop.core.model.EffectSpec.ChromaticAberration
import com.ixlaren.drop.core.model.EffectSpec.Clear
import com.ixlaren.drop.core.model.EffectSpec.Countdown
import com.ixlaren.drop.core.model.EffectSpec.DoubleVision
import com.ixlaren.drop.core.model.EffectSpec.DvdVideo
import com.ixlaren.drop.core.model.EffectSpec.FlashCard
import com.ixlaren.drop.core.model.EffectSpec.Gated
import com.ixlaren.drop.core.model.EffectSpec.Glitch
import com.ixlaren.drop.core.model.EffectSpec.Heartbeat
import com.ixlaren.drop.core.model.EffectSpec.HypnoPinwheel
import com.ixlaren.drop.core.model.EffectSpec.HypnoRings
import com.ixlaren.drop.core.model.EffectSpec.HypnoSpiral
import com.ixlaren.drop.core.model.EffectSpec.HypnoVortex
import com.ixlaren.drop.core.model.EffectSpec.ImageOverlay
import com.ixlaren.drop.core.model.EffectSpec.Locked
import com.ixlaren.drop.core.model.EffectSpec.OnScreenDisplay
import com.ixlaren.drop.core.model.EffectSpec.Passive
import com.ixlaren.drop.core.model.EffectSpec.Pixelate
import com.ixlaren.drop.core.model.EffectSpec.RedactedBar
import com.ixlaren.drop.core.model.EffectSpec.Scramble
import com.ixlaren.drop.core.model.EffectSpec.ScreenNoise
import com.ixlaren.drop.core.model.EffectSpec.ScreenShutdown
import com.ixlaren.drop.core.model.EffectSpec.StrobeClear
import com.ixlaren.drop.core.model.EffectSpec.TunnelVision
import com.ixlaren.drop.core.model.EffectSpec.Vhs
import com.ixlaren.drop.core.model.EffectSpec.VideoOverlay
import com.ixlaren.drop.core.model.EffectSpec.WordRain
import com.ixlaren.drop.core.model.FilterSpec
import com.ixlaren.drop.core.model.GlitchImageSpec
import com.ixlaren.drop.core.model.LabelledCensorSpec

/** Renders one [EffectSpec] layer. */
@Composable
fun EffectSpecLayer(
    spec: EffectSpec,
    content: (() -> Rect?)?,
    frame: () -> DetectionFrame?,
    timeSec: State<Float>,
    resolveAsset: suspend (String) -> Bitmap?,
) {
    // Arms are tested top to bottom, and the first match wins. A spec that implements `FilterSpec`
    // or `LabelledCensorSpec` is routed there even if it also matches a later arm.
    when (spec) {
        is FilterSpec -> FilterLayer(spec, content, frame, timeSec)

        // The censor takes its motion setting from the ambient effect environment.
        is LabelledCensorSpec -> LabelledCensorLayer(spec, LocalEffectMotion.current) {
            LabelledCensorContent(spec, content, frame, it)
        }

        is BlackBar -> SolidBarLayer(spec)
        is RedactedBar -> RedactedBarLayer(spec.label)

        is FlashCard -> {
            // The pick is rolled once when the card first appears (keyed on the spec,
            // so each reveal rolls afresh) and held, so it doesn't flicker per
            // recomposition. With no pool, the word is played as is; an empty pick
            // falls back to the word too.
            val displayText = remember(spec) {
                // The `takeIf` guard also keeps the modulo below from dividing by zero, which
                // would throw on an empty pool.
                spec.word.takeIf { spec.phrases.isNotEmpty() }?.let { word ->
                    // Xorshift step seeded from the clock picks one phrase.
                    val seed = System.currentTimeMillis() or 1L
                    // The seed is forced odd by `or 1L`, so it is never zero; a zero state would
                    // stay zero through every xorshift step and always pick index 0.
                    val shifted = seed xor (seed shl 13)
                    // `ushr` shifts in zeros rather than copying the sign bit, so negative states
                    // mix the same way as positive ones.
                    val mixed = shifted xor (shifted ushr 7)
                    // `mixed` can be negative, and a signed `%` would give a negative index; read
                    // as unsigned, it always lands in 0 until size. With 3 phrases the index is 0,
                    // 1 or 2.
                    val index = ((mixed xor (mixed shl 17)).toULong() % spec.phrases.size.toULong()).toInt()
                    // Trimming makes a whitespace-only phrase empty, so it falls back to the word
                    // on the next line.
                    val pick = spec.phrases[index].trim()
                    pick.ifEmpty { word }
                } ?: spec.word
            }
            FlashCardLayer(spec.bg, displayText, spec.font, spec.size, spec.textColor)
        }

        // Shader overlays.
        is HypnoSpiral -> HypnoSpiralLayer(spec, timeSec)
        is ScreenNoise -> ScreenNoiseLayer(spec.intensity, spec.opacity, spec.scale, timeSec)
        // A video overlay draws as fixed-intensity screen noise at its own opacity.
        is VideoOverlay -> ScreenNoiseLayer(0.5f, spec.opacity, 5.0f, timeSec)

        // Full-frame shaders.
        is Glitch -> GlitchLayer(spec, content, frame, timeSec)
        is Pixelate -> PixelateLayer(spec, content, frame)
        is Blur -> BlurLayer(spec, content, frame)

        // Image layers resolve their assets through `resolveAsset`.
        is GlitchImageSpec -> GlitchImageLayer(spec, resolveAsset)
        is ImageOverlay -> ImageOverlayLayer(spec, resolveAsset)

        // A clear layer gets a no-op finish callback.
        is Clear -> ClearLayer(spec, remember { { 1f } })

        is Locked -> LockedLayer(spec, content, frame, resolveAsset)

        // Heavy-shader group.
        is ChromaticAberration -> ChromaticAberrationLayer(spec, content, frame, timeSec)
        is Vhs -> VhsLayer(spec, content, frame, timeSec)
        is Scramble -> ScrambleLayer(spec, content, frame, timeSec)

        // The hypno-fixation arms.
        is HypnoRings -> HypnoRingsLayer(spec, timeSec)
        is HypnoVortex -> HypnoVortexLayer(spec, timeSec)
        is HypnoPinwheel -> HypnoPinwheelLayer(spec, timeSec)

        is Countdown -> CountdownLayer(spec, content, frame)

        is AnswerCover -> AnswerCoverLayer(spec, content, frame)

        is OnScreenDisplay -> OsdLayer(spec)

        // Ambient arms.
        is DvdVideo -> DvdVideoLayer(spec, timeSec)
        is TunnelVision -> TunnelVisionLayer(spec, timeSec)
        is DoubleVision -> DoubleVisionLayer(spec, content, frame, timeSec)
        is WordRain -> WordRainLayer(spec, timeSec)
        is Heartbeat -> HeartbeatLayer(spec, content, frame, timeSec)

        // Terminal takeover arms.
        is StrobeClear -> StrobeClearLayer(spec, remember { { 1f } }, timeSec)
        is ScreenShutdown -> ScreenShutdownLayer(spec)

        // The two passive specs draw nothing; the dispatch stays exhaustive rather
        // than leaning on an `else`.
        is Passive, is Gated, EffectSpec.None, EffectSpec.Diagonal, EffectSpec.Gradient -> {}
    }
}
