/*
 * Provides the drawing pieces for full-screen effect layers in Compose. A bind function checks
 * strength, content and bounds before it configures a filter shader, and it reports whether
 * anything should be drawn. A flash-card layer fills the screen with one colour and a centred
 * word. The image layer loads asset bitmaps asynchronously. A coroutine loop then picks a random
 * image, shows it for a random time while feeding elapsed seconds to an AGSL shader, and hides it
 * again. The content glitch layer runs a second AGSL shader over captured content on a stepped
 * clock.
 */
package com.ixlaren.drop.effects

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.RuntimeShader
import android.graphics.Shader
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.FilterSpec
import com.ixlaren.drop.core.model.GlitchImageSpec
import com.ixlaren.drop.core.model.HexColor
import com.ixlaren.drop.core.model.neutral
import kotlin.random.Random
import kotlinx.coroutines.delay

/** Binds the filter shader for one draw; false when there is nothing to draw. */
fun `FilterLayer$bind`(
    amount: () -> Float,
    spec: FilterSpec,
    frame: () -> DetectionFrame?,
    input: ContentShaderInput,
    boundsRect: (() -> Rect?)?,
    shader: RuntimeShader,
    timeSec: State<Float>,
    seed: Long,
    width: Float,
    height: Float,
): Boolean {
    // A non-finite strength counts as off.
    val strength = amount().takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
    // Neutral specs and zero strength return before any binding, so the shader is never configured
    // for a pass that would not show.
    if (spec.neutral || strength <= 0f) return false
    val current = frame()
    // Content is bound before the bounds are checked, and a false from input.bind ends the draw.
    if (!input.bind(current, contentRect(null, current), width, height)) return false
    // With no bounds provider, or one that returns null, the filter covers the whole width by
    // height area.
    val rect = boundsRect?.invoke() ?: Rect(0f, 0f, width, height)
    // Zero or negative extent fails here, but NaN passes this comparison, so the finite check
    // below is still needed.
    if (rect.width <= 0f || rect.height <= 0f) return false
    if (!listOf(rect.left, rect.top, rect.right, rect.bottom).all { it.isFinite() }) return false
    // Reached only when strength is in (0, 1] and the rect is finite with positive size.
    shader.configureFilter(spec, rect, width, height, timeSec.value, strength, seed)
    return true
}

/** Single-colour solid screen carrying one word. The word switches between black and white
 * against the field so it stays legible, unless an explicit word colour is given. */
@Composable
fun FlashCardLayer(bg: HexColor, word: String, fontFamily: String = "sans", fontSizeCap: Float? = null, wordColor: HexColor? = null) {
    // Start from legibility against the field, then let an explicit word colour override.
    // Malformed hex falls back instead of failing.
    val field = bg.toColorOr(Color.Black)
    // A field with luminance above 0.5, such as white at 1.0, gets black text, and darker fields
    // such as navy get white.
    val fallback = if (field.luminance() > 0.5f) {
        Color.Black
    } else {
        Color.White
    }
    // An unparsable word colour falls back to the legibility colour, not to black.
    val textColor = if (wordColor != null) wordColor.toColorOr(fallback) else fallback
    Box(
        modifier = Modifier.fillMaxSize().background(field, RectangleShape),
        contentAlignment = Alignment.Center,
    ) {
        // A blank word leaves only the coloured field.
        if (word.isNotBlank()) AutoSizeWord(word, textColor, fontFamily, fontSizeCap)
    }
}

/** Shows the spec's images one at a time through a glitch shader that tears horizontal bands
 * and splits the colour channels apart. */
@Composable
fun GlitchImageLayer(spec: GlitchImageSpec, resolveAsset: suspend (String) -> Bitmap?) {
    // Computed once per spec, and its asset list, timings, intensity and fit drive everything
    // below.
    val bitmaps = remember(spec) { spec.validated() }
    val context = LocalContext.current
    // The list starts empty and fills once every asset has resolved. Assets that resolve to null
    // are dropped, so indices refer to the resolved list only.
    val source = produceState(emptyList<Bitmap>(), bitmaps.assets) {
        value = bitmaps.assets.mapNotNull { asset -> resolveAsset(asset) }
    }
    val tSec = LocalEffectMotion.current
    // Without motion, hold the first image.
    val choice = remember(source.value, tSec) {
        // Resets whenever the resolved list or the motion flag changes, and null means no image is
        // shown.
        mutableStateOf(
            if (!tSec && source.value.indices.any()) 0 else null,
        )
    }
    // Holds the seconds the current image has been visible and becomes the shader's time. It stays
    // 0 without motion, which freezes the glitch pattern.
    val last = remember { mutableFloatStateOf(0f) }
    // A change to the images, the motion flag or any timing bound cancels the running cycle and
    // starts a new one.
    LaunchedEffect(source.value, tSec, bitmaps.minWait, bitmaps.maxWait, bitmaps.minVisible, bitmaps.maxVisible) {
        if (!tSec || source.value.isEmpty()) return@LaunchedEffect
        // Wait, show a random image for a while, hide it again.
        while (true) {
            // Seconds become milliseconds, and the +1 makes the upper bound inclusive, so minWait
            // 0.5 and maxWait 2 give 500..2000 ms. nextLong throws if the max is below the min.
            delay(Random.nextLong((bitmaps.minWait * 1000).toLong(), (bitmaps.maxWait * 1000).toLong() + 1))
            choice.value = source.value.indices.random()
            val visibleMs = Random.nextLong((bitmaps.minVisible * 1000).toLong(), (bitmaps.maxVisible * 1000).toLong() + 1)
            // Elapsed time is measured from frame timestamps, not from wall-clock time.
            val start = withFrameMillis { it }
            var elapsed = 0L
            while (elapsed < visibleMs) {
                // Each pass waits for one frame, so last changes once per frame, and the draw
                // block that reads it redraws.
                elapsed = withFrameMillis { it } - start
                last.floatValue = elapsed / 1000f
            }
            // Setting null makes the composable return early and draw nothing until the next pick.
            choice.value = null
        }
    }
    val myIdx = choice.value ?: return
    // Guards against an index left over from an earlier, longer list.
    val mite = source.value.getOrNull(myIdx) ?: return
    val shader = remember(mite) {
        // A fit above 2.5 tiles the bitmap at its native size. Below 1.5 the bitmap scales
        // uniformly, by the larger ratio for cover (0) and the smaller for contain (1), and
        // stretch (2) maps the rect straight to uv. Outside [0,1] the result is transparent: a
        // 500×500 image in a 1000×500 rect under contain gets s = 1 and 250 px empty on each side.
        RuntimeShader(
            """
uniform shader image;
uniform float2 texSize;
uniform float2 rectSize;
uniform float time;
uniform float strength;
uniform float fit;
half4 main(float2 xy) {
    float2 local = xy / max(rectSize, float2(1));
    float2 uv = local;
    float2 scale = float2(1);
    if (fit > 2.5) { uv = fract(xy / texSize); scale = rectSize / texSize; }
    else if (fit < 1.5) {
        float2 size = rectSize / texSize;
        float s = fit < .5 ? max(size.x, size.y) : min(size.x, size.y);
        uv = (xy - (rectSize - texSize * s) * .5) / (texSize * s);
        scale = rectSize / (texSize * s);
    }
    if (any(lessThan(uv, float2(0))) || any(greaterThan(uv, float2(1)))) return half4(0);
    float tick = floor(time * 24);
    float noise = fract(sin(floor(local.y * 17) * 127.1 + tick * 311.7) * 43758.5453);
    float tear = (noise > .7 ? (noise - .5) * .16 : 0) * strength;
    float split = strength * (.008 + .012 * fract(sin(tick * 12.7) * 4192));
    half4 r = image.eval(clamp(uv + float2((tear + split) * scale.x, 0), 0, 1) * texSize);
    half4 g = image.eval(clamp(uv + float2(tear * scale.x, 0), 0, 1) * texSize);
    half4 b = image.eval(clamp(uv + float2((tear - split) * scale.x, 0), 0, 1) * texSize);
    half alpha = max(r.a, max(g.a, b.a));
    return half4(half3(r.r / max(r.a, .0001), g.g / max(g.a, .0001), b.b / max(b.a, .0001)) * alpha, alpha);
}
""",
        ).apply {
            // CLAMP, together with the shader's own uv clamp, makes shifted samples repeat edge
            // pixels.
            setInputShader("image", BitmapShader(mite, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP))
            setFloatUniform("texSize", mite.width.toFloat(), mite.height.toFloat())
        }
    }
    val glitchBrush = remember(shader) { ShaderBrush(shader) }
    Box(
        Modifier.fillMaxSize().drawBehind {
            // The size is set on every draw because it is known only in the draw scope.
            shader.setFloatUniform("rectSize", size.width, size.height)
            // The shader steps this time 24 times a second and splits the rect into 17 bands.
            // Bands whose noise exceeds 0.7 tear by up to 0.08 of the width at strength 1, and red
            // and blue sample 0.008 to 0.02 of the width on either side of green.
            shader.setFloatUniform("time", last.floatValue)
            shader.setFloatUniform("strength", bitmaps.intensity)
            // Maps fit to 0..3; an unknown name gives -1, which the shader treats like cover.
            shader.setFloatUniform("fit", listOf("cover", "contain", "stretch", "tile").indexOf(bitmaps.fit).toFloat())
            drawRect(glitchBrush)
        },
    )
}

/** Datamosh over the captured content: horizontal slices shift on a stepped clock while the
 * colour channels are split apart. */
@Composable
fun GlitchLayer(spec: EffectSpec.Glitch, boundsRect: (() -> Rect?)?, frame: () -> DetectionFrame?, timeSec: State<Float>) {
    // The clock only ticks for specs that read it.
    val live = usesClock(spec)
    // The rate matches the shader's 4 + 12·speed ticks, so speed 0.5 gives 10 ticks a second;
    // specs that are not live pass 0.
    val renderTime = rememberTickedTime(timeSec, if (live) spec.speed * 12f + 4f else 0f)
    // Rows are max(height/24, 4) tall, so 2400 px gives 24 rows of 100 px and 60 px gives 4 px
    // rows. A row shifts only when h2 ≥ 1 − 0.35·intensity, and it reaches ±12.5% of the width at
    // intensity 1. The split is 2 px plus 1% of the width times intensity, or 12.8 px at width
    // 1080, and alpha is forced to 1.
    val frag = """
uniform shader content;
uniform float2 size;
uniform float time;
uniform float intensity;
uniform float speed;

float gh(float2 p) {
    return fract(sin(dot(p, float2(127.1, 311.7))) * 43758.5453123);
}

half4 main(float2 fragCoord) {
    float tick = floor(time * (4.0 + 12.0 * speed));
    float rowH = max(size.y / 24.0, 4.0);
    float row = floor(fragCoord.y / rowH);
    float h1 = gh(float2(row, tick));
    float h2 = gh(float2(row + 57.0, tick));
    // Only a fraction of the slices shift each tick; intensity widens both count and reach.
    float shift = (h1 - 0.5) * size.x * 0.25 * intensity * step(1.0 - 0.35 * intensity, h2);
    float x = clamp(fragCoord.x + shift, 0.0, size.x - 1.0);
    float split = 2.0 + size.x * 0.01 * intensity;
    half r = content.eval(float2(clamp(x + split, 0.0, size.x - 1.0), fragCoord.y)).r;
    half g = content.eval(float2(x, fragCoord.y)).g;
    half b = content.eval(float2(clamp(x - split, 0.0, size.x - 1.0), fragCoord.y)).b;
    return half4(r, g, b, 1.0);
}
"""
    ContentShaderLayer(
        frag,
        boundsRect,
        frame,
        renderTime,
    ) { shader ->
        shader.setFloatUniform("intensity", spec.intensity)
        // Speed also sets the shader's tick rate, so it must stay consistent with the rate given
        // to rememberTickedTime above.
        shader.setFloatUniform("speed", spec.speed)
    }
}
