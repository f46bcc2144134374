package com.ixlaren.drop.effects

import android.graphics.Bitmap
import android.graphics.RuntimeShader
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.model.CensorStyle
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.LabelledCensorSpec
import uniffi.drop_ffi.FfiAnswerOutcome
import kotlin.math.max

/** Colour of the mistake message under a type-to-unlock field. */
val MISTAKE = Color(0xFFFF6B6B)

/** Deterministic hash of ([seed], [n]) in [0,1). */
fun hash01(seed: Int, n: Int): Float = dialogHash(seed * 31 + n)

/** Draws a black bar: the spec's colour, with its border inset when [borderPx] is positive. */
fun barLayerDrawer(spec: EffectSpec.BlackBar, borderPx: Float): DrawScope.() -> Unit {
    val fill = spec.colour.toColorOr(Color.Black)
    val border = spec.borderColour.toColorOr(Color.White)
    return {
        drawRect(fill)
        if (borderPx > 0f) {
            drawRect(border, topLeft = androidx.compose.ui.geometry.Offset(borderPx / 2f, borderPx / 2f),
                size = androidx.compose.ui.geometry.Size(size.width - borderPx, size.height - borderPx), style = Stroke(borderPx))
        }
    }
}

/** Whether the strobe is in its clear half: the first half of each 1/[hz] period since [start]. */
fun eraserLayersAlpha(timeSec: State<Float>, start: Float, hz: Float): Boolean =
    ((timeSec.value - start) * hz) % 1f < 0.5f

/**
 * Erases what lies beneath (DstOut) by [alpha] while [clear] says so; with [clocked] off the
 * strobe never closes.
 */
internal fun eraserLayersDraw(
    clocked: Boolean,
    clear: State<Boolean>,
    shader: RuntimeShader,
    alpha: () -> Float,
    brush: FixedShaderBrush,
): DrawScope.() -> Unit = {
    val gated = clocked && !clear.value
    shader.setFloatUniform("size", size.width, size.height)
    shader.setFloatUniform("feather", 0f)
    shader.setFloatUniform("strength", if (gated) 0f else alpha().coerceIn(0f, 1f))
    drawRect(brush, blendMode = androidx.compose.ui.graphics.BlendMode.DstOut)
}

/** The small bitmap a frame is shrunk into, one pixel per mosaic block; reused while sizes hold. */
class MosaicCache {
    var small: Bitmap? = null
    val canvas = android.graphics.Canvas()
    val paint = android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG)

    fun shrink(source: Bitmap, region: androidx.compose.ui.unit.IntRect, columns: Int, rows: Int): Bitmap {
        val target = small?.takeIf { it.width == columns && it.height == rows }
            ?: Bitmap.createBitmap(columns, rows, Bitmap.Config.ARGB_8888).also { small = it }
        canvas.setBitmap(target)
        canvas.drawBitmap(source, android.graphics.Rect(region.left, region.top, region.right, region.bottom),
            android.graphics.Rect(0, 0, columns, rows), paint)
        canvas.setBitmap(null)
        return target
    }
}

/** Draws the frame under the layer as blocks of the spec's size, each one colour. */
fun DrawScope.drawPixelated(
    frame: () -> DetectionFrame?,
    mosaic: MosaicCache,
    content: (() -> Rect?)?,
    spec: EffectSpec.Pixelate,
    cache: ImageBitmapCache,
) {
    val captured = frame() ?: return
    val region = contentRect(content, captured)?.let { captured.bitmapRectFor(it) } ?: return
    val block = spec.blockPx.coerceIn(2f, 512f)
    val columns = max(1, (size.width / block).toInt())
    val rows = max(1, (size.height / block).toInt())
    val small = mosaic.shrink(captured.bitmap, region, columns, rows)
    // Nearest filtering keeps each block one flat colour when scaled back up.
    drawImage(cache.of(small), IntOffset.Zero, IntSize(columns, rows), dstSize = IntSize(size.width.toInt(), size.height.toInt()),
        filterQuality = FilterQuality.None)
}

/** VHS tape look over the captured content: scanlines, colour bleed and a rolling noise band. */
@Composable
fun VhsLayer(spec: EffectSpec.Vhs, content: (() -> Rect?)?, frame: () -> DetectionFrame?, timeSec: State<Float>) {
    val uniforms = remember(spec) {
        { shader: RuntimeShader ->
            shader.setFloatUniform("intensity", spec.intensity.coerceIn(0f, 1f))
            shader.setFloatUniform("scanlines", spec.scanlines.coerceIn(0f, 1f))
        }
    }
    ContentShaderLayer(VHS_AGSL, content, frame, { timeSec.value }, setUniforms = uniforms)
}

private const val VHS_AGSL = """
uniform shader content;
uniform float2 size;
uniform float time;
uniform float intensity;
uniform float scanlines;

float noise(float2 p) { return fract(sin(dot(p, float2(12.9898, 78.233))) * 43758.5453); }

half4 main(float2 fragCoord) {
    float band = fract(time * 0.15);
    float inBand = 1.0 - smoothstep(0.0, 0.04, abs(fragCoord.y / size.y - band));
    float wobble = (noise(float2(floor(fragCoord.y * 0.5), floor(time * 30.0))) - 0.5) * 6.0 * intensity * (0.3 + inBand);
    float2 p = clamp(fragCoord + float2(wobble, 0.0), float2(0.0), size - 1.0);
    float bleed = 3.0 * intensity;
    half r = content.eval(clamp(p + float2(bleed, 0.0), float2(0.0), size - 1.0)).r;
    half g = content.eval(p).g;
    half b = content.eval(clamp(p - float2(bleed, 0.0), float2(0.0), size - 1.0)).b;
    float line = 1.0 - scanlines * 0.5 * (0.5 + 0.5 * sin(fragCoord.y * 3.14159));
    float grain = (noise(fragCoord + time) - 0.5) * 0.25 * intensity;
    half3 rgb = half3(r, g, b) * half(line) + half(grain + inBand * 0.12 * intensity);
    return half4(rgb, 1.0);
}
"""

/** Darkens the screen towards its edges, leaving a pulsing clear circle around the focus. */
@Composable
fun TunnelVisionLayer(spec: EffectSpec.TunnelVision, timeSec: State<Float>) {
    val shader = remember { RuntimeShader(TUNNEL_AGSL) }
    val brush = remember(shader) { FixedShaderBrush(shader) }
    val animate = usesClock(spec)
    Box(Modifier.fillMaxSize().drawBehind {
        shader.setFloatUniform("resolution", size.width, size.height)
        shader.setFloatUniform("time", if (animate) timeSec.value else 0f)
        shader.setFloatUniform("intensity", spec.intensity.coerceIn(0f, 1f))
        shader.setFloatUniform("speed", spec.speed.coerceIn(0f, 8f))
        // The focus is the centre of the layer.
        shader.setFloatUniform("focus", size.width / 2f, size.height / 2f)
        drawRect(brush)
    })
}

private const val TUNNEL_AGSL = """
uniform float2 resolution;
uniform float time;
uniform float intensity;
uniform float speed;
uniform float2 focus;

half4 main(float2 fragCoord) {
    float d = length(fragCoord - focus) / max(min(resolution.x, resolution.y), 1.0);
    float breathe = 0.5 + 0.5 * sin(time * speed * 1.3);
    float radius = mix(0.55, 0.18, intensity) + 0.05 * breathe;
    float a = smoothstep(radius, radius + 0.25, d) * (0.6 + 0.4 * intensity);
    return half4(0.0, 0.0, 0.0, half(clamp(a, 0.0, 1.0)));
}
"""

/** What a labelled censor shows of the screen beneath for the sampling styles. */
@Composable
fun LabelledCensorContent(spec: LabelledCensorSpec, content: (() -> Rect?)?, frame: () -> DetectionFrame?, progress: MutableFloatState) {
    when (spec.style) {
        CensorStyle.Blur -> BlurredBackdrop(content, frame, spec.blur)
        CensorStyle.Glitch -> GlitchLayer(EffectSpec.Glitch(0.6f, spec.speed), content, frame, progress)
        else -> {
            BlurredBackdrop(content, frame, spec.blur)
            ScreenNoiseLayer(0.6f, 0.85f, spec.scale / 6f, progress)
        }
    }
}

/** A cover with an answer card: type the phrase the set number of times to uncover. */
@Composable
fun AnswerCoverLayer(spec: EffectSpec.AnswerCover, content: (() -> Rect?)?, frame: () -> DetectionFrame?) {
    Box(Modifier.fillMaxSize()) {
        BlurredBackdrop(content, frame, spec.blur)
        Box(Modifier.fillMaxSize().background(spec.colour.toColorOr(Color(0x990A0810))))
        val input = LocalUnlockInput.current
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            if (input != null) AnswerCard(spec, input, constraints.maxWidth, constraints.maxHeight)
        }
    }
}

/**
 * The phrase to type, how many lines are done, the field and the mistake message. Each change of
 * the field goes through the [AnswerCover][EffectSpec.AnswerCover]'s answer box; when it reports
 * DONE, [input]'s `view` uncovers.
 */
@Composable
fun AnswerCard(spec: EffectSpec.AnswerCover, input: UnlockInput, maxWidth: Int, maxHeight: Int) {
    val box = remember(spec) { answerBox(spec, spec.phrases, System.currentTimeMillis()) }
    DisposableEffect(box) { onDispose { box.close() } }
    val answer = remember(box) { mutableStateOf(box.view()) }
    val textColour = spec.textColour.toColorOr(Color.White)
    val density = LocalDensity.current
    val fontPx = (minOf(maxWidth, maxHeight) * 0.05f).coerceIn(14f, 64f)
    val style = TextStyle(color = textColour, fontSize = with(density) { fontPx.toSp() },
        fontFamily = fontFamilyFor(spec.font), textAlign = TextAlign.Center)
    fun outcome(result: FfiAnswerOutcome) {
        answer.value = box.view()
        if (result == FfiAnswerOutcome.DONE) input.view()
    }
    Column(
        Modifier.fillMaxWidth(0.86f).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val view = answer.value
        BasicText(view.phrase, style = style)
        BasicText("${view.done} / ${view.times}", style = style.copy(color = textColour.copy(alpha = 0.7f)))
        BasicTextField(
            value = view.typed,
            onValueChange = { if (input.editable) { input.onType(it); outcome(box.setText(it)) } },
            modifier = Modifier.fillMaxWidth().testTag("answer")
                .background(Color.White.copy(alpha = 0.12f)).padding(10.dp),
            textStyle = style,
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { outcome(box.enter()); input.onSubmit() }),
        )
        val mistake = view.mistake
        if (mistake != null) BasicText(mistake, style = style.copy(color = MISTAKE))
    }
}

/** An image for the image overlay: a still bitmap or an animated drawable. */
sealed interface OverlayImage {
    class Still(val bitmap: Bitmap) : OverlayImage
    class Anim(val drawable: android.graphics.drawable.AnimatedImageDrawable) : OverlayImage
}
