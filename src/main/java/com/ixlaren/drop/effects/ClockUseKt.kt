/*
 * Draws full-screen effect layers: a shader-driven vortex, an image overlay, a locked screen and a
 * vector padlock. The vortex layer builds a setter for its own uniforms and hands the shader
 * source, colours, opacity and motion state to HypnoShaderLayer. The image overlay loads its
 * bitmap on the IO dispatcher, shows a black bar if nothing can be loaded, and draws the image
 * tiled, contain-fitted or as an animated drawable. The locked layer stacks a blurred or black
 * backdrop, a dim veil and a centred icon, falling back to the padlock glyph until an icon bitmap
 * arrives.
 */
package com.ixlaren.drop.effects

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Matrix
import android.graphics.RuntimeShader
import android.graphics.Shader
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.geometry.Rect
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.model.EffectSpec
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun HypnoVortexLayer(vortex: EffectSpec.HypnoVortex, motion: State<Float>) {
    val c1 = vortex.colour1; val c2 = vortex.colour2; val op = vortex.opacity
    val animated = usesClock(vortex)
    // Per-vortex uniforms on top of the shared ones the shader layer sets.
    val vortUniforms = remember(vortex) {
        { shader: RuntimeShader ->
            shader.setFloatUniform("thickness", vortex.thickness)
            // The shader clamps arms to at least 1, so zero or negative counts still draw one arm.
            shader.setFloatUniform("arms", vortex.arms.toFloat())
            shader.setFloatUniform("speed", vortex.speed)
            // The flag is passed as 0 or 1 because the shader turns it into a direction with mix:
            // 1 gives dir = +1, 0 gives dir = -1.
            shader.setFloatUniform("inward", if (vortex.inward) 1f else 0f)
        }
    }
    // Each pixel's phase grows with angle (times arms), with radius and with time; fract makes it
    // repeat, and pixels whose fraction is below thickness take colour1, with a 0.03 soft edge
    // against colour2.
    HypnoShaderLayer("""
uniform float2 resolution;
uniform float time;
layout(color) uniform half4 colour1;
layout(color) uniform half4 colour2;
uniform float thickness;
uniform float arms;
uniform float speed;
uniform float inward;

half4 main(float2 fragCoord) {
    float2 uv = (fragCoord - 0.5 * resolution) / min(resolution.x, resolution.y);
    float r = length(uv);
    float angle = atan(uv.y, uv.x);
    float dir = mix(-1.0, 1.0, inward);
    // Archimedean: phase is linear in r (constant pitch), unlike the spiral's log.
    float phase = angle * 0.15915494 * max(arms, 1.0) + r * 4.0 + dir * time * speed * 0.5;
    float f = fract(phase);
    float aa = 0.03;
    float m = 1.0 - smoothstep(thickness - aa, thickness + aa, f);
    half4 c = mix(colour2, colour1, half4(half(m)));
    return half4(c.rgb, 1.0);
}
""", c1, c2, op, motion, animated, vortUniforms)
}

@Composable
fun ImageOverlayLayer(spec: EffectSpec.ImageOverlay, resolveAsset: suspend (String) -> Bitmap?) {
    val localBmp = LocalInstanceImage.current
    val fit = spec.effectiveFit
    // Supersample: load above the screen's long edge by the overflow extent so the moving
    // transform stays sharp. Tiled images get no target size.
    val longEdgePx = if (fit == "tile") 0 else {
        val oo = spec.overflow
        val rasterScale = kotlin.math.max(1f, kotlin.math.max(oo.left + 1f + oo.right,
            oo.top + 1f + oo.bottom)).takeIf { it.isFinite() } ?: 1f
        (screenLongEdgePx() * rasterScale).roundToInt()
    }
    // Keyed like the load below, so a new asset or size resets the flag; it tells "still loading"
    // apart from "loaded nothing".
    val load = remember(spec.asset, longEdgePx) { mutableStateOf(false) }
    val instant = localBmp?.let { OverlayImage.Still(it) }
    // A bitmap from LocalInstanceImage is shown at once as the initial value and also wins inside
    // the producer, so the asset resolver runs only when there is none.
    val img = produceState<OverlayImage?>(instant, spec.asset, longEdgePx, localBmp) {
        value = localBmp?.let { OverlayImage.Still(it) }
            ?: withContext(Dispatchers.IO) { resolveAsset(spec.asset)?.let { OverlayImage.Still(it) } }
        load.value = true
    }.value
    val cache = remember { ImageBitmapCache() }
    val motion = LocalEffectMotion.current

    // The black bar appears only after a failed load or for a blank asset name; while a load is
    // pending, the next line returns and draws nothing.
    if (localBmp == null && (spec.asset.isBlank() || (load.value && img == null))) { SolidBarLayer(EffectSpec.BlackBar()); return }
    val img2 = img ?: return
    // Clamp config values: opacity to [0, 1]; scale is floored so the tile shader's local matrix
    // never becomes singular.
    val op = spec.opacity.coerceIn(0f, 1f)
    // Opacity is already clamped above to [0, 1].
    val scale = spec.scale.coerceAtLeast(0.01f)

    // Animated images: the AnimatedImageDrawable is drawn onto the canvas; its frame callbacks bump
    // a counter that the draw reads.
    val tickCount = remember { mutableIntStateOf(0) }
    // Shared between composition, which writes it, and the drawable callback, which reads it.
    val suspended = remember { AtomicBoolean(false) }
    val animDrawable = (img2 as? OverlayImage.Anim)?.drawable
    if (animDrawable != null) {
        // Frame callbacks bump the tick only while motion is on.
        SideEffect { suspended.set(!motion) }
        DisposableEffect(animDrawable) {
            // The suspended flag follows the motion setting on each composition. While it is set,
            // frames keep advancing but cause no redraw.
            animDrawable.start(); suspended.set(!motion)
            val cb = object : android.graphics.drawable.Drawable.Callback {
                // Each frame the drawable reports bumps the counter, and the draw block below
                // reads it, which triggers a redraw; scheduling requests are ignored.
                override fun invalidateDrawable(who: android.graphics.drawable.Drawable) { if (!suspended.get()) tickCount.intValue++ }
                override fun scheduleDrawable(who: android.graphics.drawable.Drawable, what: Runnable, `when`: Long) {}
                override fun unscheduleDrawable(who: android.graphics.drawable.Drawable, what: Runnable) {}
            }
            animDrawable.callback = cb
            // The callback is detached before stopping, so late frames cannot touch the counter
            // after disposal.
            onDispose { animDrawable.callback = null; animDrawable.stop() }
        }
    }
    // Tile brush, rebuilt only when the image or scale changes.
    val tileShader = if (fit == "tile" && img2 is OverlayImage.Still) remember(img2, scale) {
        FixedShaderBrush(BitmapShader(img2.bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            .apply { setLocalMatrix(Matrix().apply { setScale(scale, scale) }) })
    } else null

    Box(modifier = Modifier.fillMaxSize().drawBehind {
        // Reading the state here makes the draw phase observe it, so only drawing reruns on each
        // tick, not composition.
        tickCount.intValue  // read so each animation frame redraws
        val a = op
        when (img2) {
            is OverlayImage.Anim -> img2.drawable.let { d ->
                val w = d.intrinsicWidth.coerceAtLeast(1)
                val h = d.intrinsicHeight.coerceAtLeast(1)
                // Contain-fit, then apply the configured scale, centred.
                val s = kotlin.math.min(size.width / w, size.height / h) * scale
                drawContext.canvas.save()
                drawContext.canvas.translate((size.width - w * s) / 2f, (size.height - h * s) / 2f)
                drawContext.canvas.scale(s, s)
                d.setBounds(0, 0, w, h)
                // Opacity maps to the drawable's 0–255 alpha, for example 0.5 becomes 127.
                d.alpha = (a * 255).toInt().coerceIn(0, 255)
                d.draw(drawContext.canvas.nativeCanvas)
                drawContext.canvas.restore()
            }
            is OverlayImage.Still -> if (fit == "tile" && tileShader != null) {
                drawRect(tileShader, alpha = a)
            } else {
                val image = cache.of(img2.bitmap)
                val s = kotlin.math.min(size.width / image.width, size.height / image.height) * scale
                // Sizes and offsets are truncated to whole pixels, so centring can be off by up to
                // one pixel.
                val w = (image.width * s).toInt()
                val h = (image.height * s).toInt()
                drawImage(image, dstOffset = IntOffset(((size.width - w) / 2f).toInt(), ((size.height - h) / 2f).toInt()),
                    dstSize = IntSize(w, h), alpha = a)
            }
        }
    })
}

@Composable
fun LockedLayer(locked: EffectSpec.Locked, content: (() -> Rect?)?, frame: () -> DetectionFrame?, resolveAsset: suspend (String) -> Bitmap?) {
    val blur = locked.blurUnder
    // Used only as a key, so a change in screen size reloads the icon.
    val longEdgePx = screenLongEdgePx()
    val iconBitmap = produceState<Bitmap?>(
        initialValue = null, locked.iconAsset, longEdgePx
    ) {
        // With no iconAsset, or a failed resolve, the value stays null and the padlock glyph is
        // drawn.
        value = withContext(Dispatchers.IO) { locked.iconAsset?.let { resolveAsset(it) } }
    }
    val iconCache = remember { ImageBitmapCache() }
    Box(Modifier.fillMaxSize()) {
        // The blur radius passed is 24.
        if (blur) BlurredBackdrop(content, frame, 24f)
        // A backdrop that does not blur is an opaque curtain.
        else Box(Modifier.fillMaxSize().background(Color.Black, RectangleShape))
        // A 35% black veil drawn over either backdrop, beneath the icon.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f), RectangleShape)) // dim
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The icon takes a quarter of the shorter side.
            val iconSize = minOf(maxWidth, maxHeight) * 0.25f
            val icon = iconBitmap.value
            if (icon != null) {
                Image(iconCache.of(icon), null, Modifier.size(iconSize))
            } else {
                // LockGlyph takes pixels and converts back to dp, so the glyph matches the icon
                // size.
                LockGlyph(with(LocalDensity.current) { iconSize.toPx() }, Color.White)
            }
        }
    }
}

@Composable
fun LockGlyph(px: Float, color: Color) {
    Box(Modifier.size(with(LocalDensity.current) { px.toDp() })
        .drawBehind {
            val w = size.width; val h = size.height
            // The body fills 18%–82% of the width and 45%–95% of the height.
            val bodyTop = h * 0.45f
            drawRoundRect(color, topLeft = androidx.compose.ui.geometry.Offset(w * 0.18f, bodyTop),
                size = androidx.compose.ui.geometry.Size(w * 0.64f, h * 0.5f),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(w * 0.08f))
            val bw = w * 0.42f
            // The shackle is a stroked rounded rectangle 42% wide, centred, from 10% to 52% of the
            // height; radius bw / 2 gives it a semicircular top, and its lower part lies over the
            // body in the same colour, so it does not show.
            drawRoundRect(color, topLeft = androidx.compose.ui.geometry.Offset((w - bw) / 2f, h * 0.1f),
                size = androidx.compose.ui.geometry.Size(bw, h * 0.42f),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(bw / 2f),
                style = androidx.compose.ui.graphics.drawscope.Stroke(w * 0.09f))
        })
}
