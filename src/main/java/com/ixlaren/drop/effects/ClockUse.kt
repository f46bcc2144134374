@file:JvmMultifileClass
@file:JvmName("ClockUseKt")

package com.ixlaren.drop.effects

import android.graphics.RuntimeShader
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.model.EffectSpec

val JITTER_STARTS = intArrayOf(0, 350, 650, 1150, 1500, 2250, 2750, 3100, 3650, 4200, 4750)

/** Shows [word] centred, sized to fit the box, never larger than [maxSizePx] when one is given. */
@Composable
fun AutoSizeWord(word: String, color: Color, sample: String, maxSizePx: Float?) {
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Fit the longer of the word and the sample across the available width.
        val chars = maxOf(word.length, sample.length, 1)
        // For a 300 px wide box whose longest text has 7 characters, this gives about 42.9 px,
        // unless the height is smaller.
        val fitPx = with(LocalDensity.current) { minOf(maxWidth.toPx() / chars, maxHeight.toPx()) }
        // The given maximum only lowers the fitted size and never raises it.
        CardLabel(word, color, maxSizePx?.let { minOf(it, fitPx) } ?: fitPx, true)
    }
}

/** Draws the current [frame] blurred by the spec's radius, clamped to 0.5..250 px. */
@Composable
fun BlurLayer(spec: EffectSpec.Blur, content: (() -> Rect?)?, frame: () -> DetectionFrame?) {
    val cache = remember { ImageBitmapCache() }
    val radius = spec.radiusPx.coerceIn(0.5f, 250f)
    // The layer block is rebuilt only when the clamped radius changes.
    val blur: androidx.compose.ui.graphics.GraphicsLayerScope.() -> Unit = remember(radius) {
        { renderEffect = BlurEffect(radius, radius) }
    }
    val draw: androidx.compose.ui.graphics.drawscope.DrawScope.() -> Unit = remember(frame, content, cache) {
        {
            val captured = frame()
            val region = contentRect(content, captured)?.let { captured?.bitmapRectFor(it) }
            if (captured != null && region != null) {
                // The frame's part under the layer is stretched to the layout size, truncated to
                // whole pixels.
                drawImage(
                    cache.of(captured.bitmap),
                    srcOffset = IntOffset(region.left, region.top),
                    srcSize = IntSize(region.width, region.height),
                    dstSize = IntSize(size.width.toInt(), size.height.toInt()),
                )
            }
        }
    }
    Box(Modifier.fillMaxSize().graphicsLayer(blur).drawBehind(draw))
}

/** A blurred copy of the [frame]; draws nothing when [radiusPx] isn't positive. */
@Composable
fun BlurredBackdrop(content: (() -> Rect?)?, frame: () -> DetectionFrame?, radiusPx: Float) {
    if (radiusPx <= 0f) return
    BlurLayer(EffectSpec.Blur(radiusPx), content, frame)
}

/** Single-line bold label sized in pixels, with an optional soft drop shadow. */
@Composable
fun CardLabel(
    text: String,
    color: Color,
    sizePx: Float,
    shadow: Boolean,
    fontFamily: FontFamily = FontFamily.Monospace,
) {
    // This converts through the current density so the glyphs come out at sizePx pixels.
    val fontSize = with(LocalDensity.current) { sizePx.toSp() }
    // The shadow sits 6% of the size below the text with a blur of 12%, which is 6 px and 12 px at
    // size 100.
    BasicText(
        text,
        style = TextStyle(
            color = color,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            fontFamily = fontFamily,
            shadow = if (shadow) Shadow(Color.Black.copy(alpha = 0.8f), Offset(0f, 0.06f * sizePx), sizePx * 0.12f) else null,
            textAlign = TextAlign.Center,
        ),
        softWrap = false,
        maxLines = 1,
    )
}

@Composable
fun ChromaticAberrationLayer(
    aberration: EffectSpec.ChromaticAberration,
    content: (() -> Rect?)?,
    frame: () -> DetectionFrame?,
    timeSec: State<Float>,
) {
    // Time only reaches the shader when the effect uses the clock; otherwise it
    // stays at zero so the output doesn't change from frame to frame.
    val clocked = usesClock(aberration)
    // The state is read inside the lambda, so time is taken at draw time rather than at
    // composition.
    val time = remember(timeSec, clocked) {
        { if (clocked) timeSec.value else 0f }
    }
    val uniforms = remember(aberration) {
        { sh: RuntimeShader ->
            sh.setFloatUniform("strength", aberration.strength)
            sh.setFloatUniform("speed", aberration.speed)
        }
    }
    ContentShaderLayer(AberrationShader, content, frame, time, setUniforms = uniforms)
}

/**
 * Masks whatever is drawn beneath it with the edge-feathered alpha from the
 * eraser shader, applied as DstIn through a shader brush.
 */
@Composable
fun ClearLayer(clear: EffectSpec.Clear, alpha: () -> Float) {
    val shader = remember { RuntimeShader(EraserShader) }
    val brush = remember(shader) { FixedShaderBrush(shader) }
    val draw: androidx.compose.ui.graphics.drawscope.DrawScope.() -> Unit = remember(clear, shader, alpha, brush) {
        {
            // Size and strength are set on every draw, so resizes and alpha changes reach the
            // shader without rebuilding it.
            shader.setFloatUniform("size", size.width, size.height)
            shader.setFloatUniform("feather", clear.feather)
            shader.setFloatUniform("strength", alpha())
            // DstIn multiplies what is already drawn by the shader's alpha, so 1 keeps it and 0
            // erases it. A strength of 0 clears the whole layer.
            drawRect(brush, blendMode = BlendMode.DstIn)
        }
    }
    Box(Modifier.fillMaxSize().drawBehind(draw))
}

/**
 * Redraws the [frame] through the AGSL [shader], which samples it as `content`, cropped to the
 * [content] rect. [timeSource] feeds the shader's `time` uniform, [setUniforms] sets the rest, and
 * [alpha] is the result's opacity.
 */
@Composable
fun ContentShaderLayer(
    shader: String,
    content: (() -> Rect?)?,
    frame: () -> DetectionFrame?,
    timeSource: () -> Float,
    alpha: Float = 1f,
    setUniforms: (RuntimeShader) -> Unit,
) {
    val program = remember { RuntimeShader(shader) }
    val brush = remember(program) { FixedShaderBrush(program) }
    val input = remember(program) { ContentShaderInput(program) }
    val draw = remember(frame, input, content, alpha, program, timeSource, setUniforms, brush) {
        `ContentSamplingLayersKt$$ExternalSyntheticLambda25`(frame, input, content, alpha, program, timeSource, setUniforms, brush)
    }
    Box(Modifier.fillMaxSize().drawBehind(draw))
}

/**
 * Red is sampled outward and blue inward from each pixel, both clamped inside the image, and alpha
 * is forced to 1. The offset is the centre distance over the shorter side, times strength, pulse
 * and 6% of that side. At 1000x500 with strength 1 and speed 0, the right edge shifts by 30 px.
 */
private const val AberrationShader =
    "\nuniform shader content;\nuniform float2 size;\nuniform float time;\nuniform float strength;\nuniform float speed;\n\nhalf4 main(float2 fragCoord) {\n    float2 centre = size * 0.5;\n    float2 d = (fragCoord - centre) / max(min(size.x, size.y), 1.0);\n    // Pulse rides on top of a steady base so speed 0 still fringes.\n    float pulse = mix(1.0, 0.65 + 0.35 * sin(time * speed * 3.14159), step(0.001, speed));\n    float2 off = d * strength * pulse * min(size.x, size.y) * 0.06;\n    float2 pr = clamp(fragCoord + off, float2(0.0), size - 1.0);\n    float2 pb = clamp(fragCoord - off, float2(0.0), size - 1.0);\n    half r = content.eval(pr).r;\n    half g = content.eval(fragCoord).g;\n    half b = content.eval(pb).b;\n    return half4(r, g, b, 1.0);\n}\n"

/**
 * Alpha falls from 1 inside to 0 at the borders over the feather width. Feather is capped at half
 * the shorter side, and a feather of zero or less keeps full alpha everywhere.
 */
private const val EraserShader =
    "\nuniform float2 size;\nuniform float feather;\nuniform float strength;\n\nhalf4 main(float2 fragCoord) {\n    float f = clamp(feather, 0.0, max(min(size.x, size.y) * 0.5, 0.0));\n    float dx = min(fragCoord.x, size.x - fragCoord.x);\n    float dy = min(fragCoord.y, size.y - fragCoord.y);\n    float d = min(dx, dy);\n    float a = f <= 0.0 ? 1.0 : clamp(d / f, 0.0, 1.0);\n    a *= clamp(strength, 0.0, 1.0);\n    half h = half(a);\n    return half4(h, h, h, h);\n}\n"
