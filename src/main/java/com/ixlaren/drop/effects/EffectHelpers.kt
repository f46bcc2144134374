@file:JvmMultifileClass
@file:JvmName("ClockUseKt")

package com.ixlaren.drop.effects

import android.graphics.LinearGradient
import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.GenericFontFamily
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.FilterSpec
import com.ixlaren.drop.core.model.GlitchImageSpec
import com.ixlaren.drop.core.model.HexColor
import com.ixlaren.drop.core.model.LabelledCensorSpec
import com.ixlaren.drop.core.model.animated
import uniffi.drop_ffi.AnswerBox
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/** Whole seconds left until [deadline], rounded up; without a deadline, whole
 *  seconds elapsed since [startedAt]. Never negative. */
fun countdownSeconds(deadline: Long?, startedAt: Long, now: Long): Long {
    deadline?.let { d -> val ms = (d - now).coerceAtLeast(0L);
        // Rounds up, so 1 ms left shows 1 s, 1001 ms shows 2 s, and an expired deadline shows 0.
        return (ms + 999) / 1000 }
    // Elapsed time rounds down, so 1999 ms counts as 1 s.
    val ms = (now - startedAt).coerceAtLeast(0L); return ms / 1000
}

/** Deterministic hash of [n] in [0,1). */
fun dialogHash(n: Int): Float {
    // Int multiplication and addition wrap on overflow, which the hash relies on.
    val x = n * 1664525 + 1013904223
    // Infix ushr binds looser than *, so the product is shifted right by 8. That leaves 24
    // non-negative bits, and dividing by 2^24 gives a value in [0,1).
    return ((x xor (x ushr 16)) * 73244475 ushr 8) / 16777216f
}

/** Dialog scale for a [width] x [height] screen: shrinks below 1 when a 384x180
 *  dialog does not fit, and grows above 1 as far as a 640x480 fit allows. */
fun dialogScale(width: Float, height: Float): Float {
    val shape = min(width / 384f, height / 180f)
    val type = min(width / 640f, height / 480f)
    // At most one factor leaves 1. On 300x600 the result is 0.78 from the fit factor, and on
    // 1920x1080 it is 2.25 from the growth factor.
    return min(1f, shape) * max(1f, type)
}

/** Clamps [v] to 0..1 and snaps it to a 4096-step grid. */
fun quantizeTo4096(v: Float): Float { val q = 4096f; return (v.coerceIn(0f, 1f) * q).roundToInt() / q }

/** Catalog font-family key -> the closest Compose generic family; unknown keys
 *  fall back to the default sans. */
fun fontFamilyFor(key: String): GenericFontFamily = when (key) {
    "serif" -> FontFamily.Serif
    "mono", "pixel" -> FontFamily.Monospace
    else -> FontFamily.SansSerif
}

/** Build a [LinearGradient] from a sampler over t in 0..1 at [n] evenly spaced
 *  stops. */
fun gradient(x0: Float, y0: Float, x1: Float, y1: Float, n: Int, sample: (Float) -> Int): LinearGradient {
    // Needs n of at least 2 so the last stop lands on 1. With n = 3 the stops are 0, 0.5 and 1.
    val stops = FloatArray(n) { it / (n - 1f) }
    val colors = IntArray(n) { sample(stops[it]) }
    // CLAMP repeats the end colours beyond the gradient line.
    return LinearGradient(x0, y0, x1, y1, colors, stops, Shader.TileMode.CLAMP)
}

/** Pseudo-random value in [0,1) derived from [d], for noise. */
fun hash(d: Double): Float {
    // n minus floor(n) keeps the fraction in [0,1) even when the sine is negative.
    val n = sin(d * 127.1 + 311.7) * 43758.5453; return (n - floor(n)).toFloat()
}

/** Whether [opacity], clamped to 0..1, is full strength. */
fun isFull(opacity: Float): Boolean = opacity.coerceIn(0f, 1f) == 1f

/** Whether [spec] paints a total, gap-proof cover. Colour-class covers (bars,
 *  flash cards) need an opaque fill; opacity-gated ones additionally require
 *  full strength ([isFull]); the answer cover counts only when it blurs. */
fun isOpaqueCover(spec: EffectSpec): Boolean = when (spec) {
    is EffectSpec.BlackBar -> spec.colour.isOpaqueFill()
    is EffectSpec.RedactedBar -> true
    is EffectSpec.FlashCard -> spec.bg.isOpaqueFill()
    is EffectSpec.Locked -> true
    is EffectSpec.AnswerCover -> spec.blur > 0f
    is EffectSpec.ScreenShutdown -> true
    is EffectSpec.HypnoSpiral -> isFull(spec.opacity) &&
        spec.colour1.isOpaqueFill() && spec.colour2.isOpaqueFill()
    is EffectSpec.HypnoRings -> isFull(spec.opacity)
    is EffectSpec.HypnoVortex -> isFull(spec.opacity)
    is EffectSpec.HypnoPinwheel -> isFull(spec.opacity)
    is EffectSpec.ScreenNoise -> isFull(spec.opacity)
    else -> false
}

/** A 0xAARRGGBB fill with no translucency; unparseable fills count as opaque
 *  black. */
fun HexColor.isOpaqueFill(): Boolean =
    (argb() ?: 0xFF000000.toInt()).ushr(24) == 0xFF

/** Samples [time] on a [hz] tick grid, so readers only see a new value when the
 *  tick changes. */
@Composable
fun rememberTickedTime(time: State<Float>, hz: Float): () -> Float {
    // derivedStateOf only notifies readers when the floored tick changes. At hz 10, a time of 1.23
    // gives tick 12.
    val tick = remember(time, hz) { derivedStateOf { floor(time.value * hz) } }
    // The state is read inside the returned lambda, so the caller reads it at call time. With tick
    // 12 and hz 10 the lambda returns 1.2.
    return remember(tick, hz) { { tick.value / hz } }
}

/** Wraps [shader] as a render effect that samples the content as `layers`. */
fun runtime(shader: RuntimeShader): RenderEffect =
    RenderEffect.createRuntimeShaderEffect(shader, "layers")

/** The longer edge of the device's maximum window bounds, in px. */
@Composable
fun screenLongEdgePx(): Int {
    // The maximum window bounds ignore split-screen and insets, and this call needs API 30 or
    // later.
    val bounds = LocalContext.current.getSystemService(WindowManager::class.java)!!
        .maximumWindowMetrics.bounds
    // Taking the longer edge keeps the value the same across rotation.
    return max(bounds.width(), bounds.height())
}

/** This colour as a Compose [Color], or [fallback] when it does not parse. */
fun HexColor.toColorOr(fallback: Color): Color = argb()?.let { Color(it) } ?: fallback

/** Whether [spec] animates over time and so needs the clock. */
fun usesClock(spec: EffectSpec): Boolean = when (spec) {
    is FilterSpec -> spec.animated
    is EffectSpec.HypnoSpiral -> spec.speed != 0f ||
        (spec.aberration > 0f &&
            (spec.aberrationPulse > 0f || (spec.aberrationFrom == "point" && spec.aberrationOrbit > 0f)))
    is EffectSpec.HypnoRings -> spec.speed != 0f
    is EffectSpec.HypnoVortex -> spec.speed != 0f
    is EffectSpec.HypnoPinwheel -> spec.speed != 0f
    is EffectSpec.TunnelVision -> spec.speed.coerceIn(0f, 8f) != 0f
    is EffectSpec.WordRain -> !spec.word.isBlank() && spec.speed.coerceIn(0f, 8f) != 0f
    is EffectSpec.DoubleVision -> spec.speed.coerceIn(0f, 8f) != 0f
    is EffectSpec.ChromaticAberration -> spec.speed.coerceIn(0f, 8f) != 0f
    is EffectSpec.Scramble -> spec.speed.coerceIn(0f, 8f) != 0f
    is EffectSpec.DvdVideo -> spec.speed.coerceIn(0f, 8f) != 0f
    is EffectSpec.StrobeClear -> spec.hz.coerceIn(0f, 30f) != 0f
    is EffectSpec.Glitch -> spec.intensity.coerceIn(0f, 1f) != 0f
    is EffectSpec.ScreenNoise, is EffectSpec.VideoOverlay,
    is EffectSpec.Vhs, is EffectSpec.Heartbeat -> true
    is GlitchImageSpec, is EffectSpec.Countdown, is LabelledCensorSpec,
    is EffectSpec.BlackBar, is EffectSpec.RedactedBar, is EffectSpec.FlashCard,
    is EffectSpec.ImageOverlay, is EffectSpec.Pixelate, is EffectSpec.Blur,
    is EffectSpec.Clear, is EffectSpec.Locked, is EffectSpec.AnswerCover,
    is EffectSpec.OnScreenDisplay, is EffectSpec.ScreenShutdown,
    is EffectSpec.Passive, is EffectSpec.Gated, EffectSpec.None, EffectSpec.Diagonal, EffectSpec.Gradient -> false
}

/** Snapshot of this answer box for the UI. */
fun AnswerBox.view(): AnswerView =
    AnswerView(phrase(), phrases(), typed(), done().toInt(), times().toInt(), mistakeMessage())
