/*
 * Draws one image overlay into a Compose DrawScope over a rectangle that can reach past the layer
 * bounds, then optionally fades the edges. One of three paths is taken: a shader brush when given,
 * tiling the animated drawable when fit is tile, or else a single image placed by stretch, contain
 * or cover. It reads the tick that ImageOverlayCallback bumps, so every drawable frame redraws the
 * layer, and sets the shared placingTiles flag while tiling so its own draws do not bump that
 * tick.
 */
package com.ixlaren.drop.effects

import android.graphics.drawable.AnimatedImageDrawable

import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import com.ixlaren.drop.core.model.EffectSpec

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.hypot
import kotlin.math.floor
import kotlin.math.roundToInt

class ImageOverlayDrawer(
    private val drawable: AnimatedImageDrawable?,
    private val state: ParcelableSnapshotMutableIntState,
    private val overlay: EffectSpec.ImageOverlay,
    private val brush: FixedShaderBrush?,
    private val fit: String,
    private val image: OverlayImage,
    private val scale: Float,
    private val alpha: Float,
    private val placingTiles: AtomicBoolean,
    private val cache: ImageBitmapCache
) : Function1<DrawScope, Unit> {
    override fun invoke(drawScope: DrawScope) {
        // Reading the tick redraws this layer on every animation frame.
        if (drawable != null) state.intValue
        // The rectangle reaches past the bounds by the overflow fractions.
        val left = overlay.overflow.left * -1f * drawScope.size.width
        // Example: width 200 with left and right overflow 0.1 gives left -20 and right 220, so w
        // is 240.
        val top = overlay.overflow.top * -1f * drawScope.size.height
        val right = (overlay.overflow.right + 1f) * drawScope.size.width
        val bottom = (overlay.overflow.bottom + 1f) * drawScope.size.height
        val w = right - left
        // Negative overflows can shrink the rectangle below a pixel; bailing out avoids empty
        // sizes and the divisions in the fit factors.
        if (w < 1f) return
        val h = bottom - top
        if (h < 1f) return

        drawScope.clipRect(left, top, right, bottom) {
            if (brush != null) {
                // Shader path: paint the brush over the rectangle from its
                // top-left corner.
                drawScope.translate(left, top) {
                    drawScope.drawRect(
                        brush = brush,
                        size = Size(w, h),
                        alpha = alpha,
                    )
                }
            } else if (fit == "tile" && drawable != null) {
                // Tile the animated drawable over the visible part of the
                // rectangle.
                val anim = image as OverlayImage.Anim
                // Tiles are at least one pixel wide and high, so the loops always advance even
                // when scale is zero or negative.
                val tw = maxOf(1f, anim.width * scale)
                val th = maxOf(1f, anim.height * scale)
                drawable.alpha = (alpha * 255f).roundToInt()
                // Skips whole tiles left of the canvas while keeping the grid anchored at left:
                // left -25 with tw 10 gives floor(2.5)=2 and starts at -5. When left is not
                // negative, it starts at left.
                val startX = left + floor((maxOf(left, 0f) - left) / tw) * tw
                // Tiles past the canvas or the rectangle are never drawn, bounding the loop to
                // what can be seen.
                val endX = minOf(right, drawScope.size.width)
                val endY = minOf(bottom, drawScope.size.height)
                // Frame invalidations raised by our own tiling are not real
                // progress; the callback ignores them while this flag is set.
                placingTiles.set(true)
                try {
                    val canvas = drawScope.drawContext.canvas
                    // Same skip as startX, for rows above the canvas.
                    var y = top + floor((maxOf(top, 0f) - top) / th) * th
                    while (y < endY) {
                        var x = startX
                        while (x < endX) {
                            drawable.setBounds(
                                x.roundToInt(), y.roundToInt(),
                                (x + tw).roundToInt(), (y + th).roundToInt(),
                            )
                            drawable.draw(canvas.nativeCanvas)
                            x += tw
                        }
                        y += th
                    }
                } finally {
                    // Cleared in finally, so a throwing draw cannot leave the callback dropping
                    // every later frame.
                    placingTiles.set(false)
                }
            } else {
                // Bitmap path. Fit rectangle, in canvas coordinates.
                var frame = Rect(left, top, right, bottom)
                val iw = image.width
                val ih = image.height
                // Any other fit, including tile without a drawable, acts as cover. Example: a
                // 300x100 rectangle with a 150x150 image gives contain min(2, 0.67)=0.67, a
                // centred 100x100 frame, while cover gives 2, a 300x300 frame whose overflow the
                // clip cuts.
                val factor = when (fit) {
                    "stretch" -> null
                    "contain" -> minOf(w / iw, h / ih)
                    else -> maxOf(w / iw, h / ih)  // cover
                }
                if (factor != null) {
                    val dw = iw * factor
                    val dh = ih * factor
                    frame = Rect(
                        left + (w - dw) / 2f,
                        top + (h - dh) / 2f,
                        left + (w - dw) / 2f + dw,
                        top + (h - dh) / 2f + dh,
                    )
                }
                val fl = frame.left
                val ft = frame.top
                val fr = frame.right
                val fb = frame.bottom

                when (image) {
                    is OverlayImage.Anim -> {
                        // Alpha is scaled from 0..1 to the drawable's 0..255 range.
                        image.drawable.alpha = (alpha * 255f).roundToInt()
                        image.drawable.setBounds(
                            fl.roundToInt(), ft.roundToInt(),
                            fr.roundToInt(), fb.roundToInt(),
                        )
                        image.drawable.draw(drawScope.drawContext.canvas.nativeCanvas)
                    }
                    is OverlayImage.Still -> {
                        // The still bitmap is passed through the cache to get the image type
                        // drawImage takes.
                        val bitmap = cache.of(image.bitmap)
                        // Sizes are coerced to at least one pixel so a tiny frame still draws.
                        drawScope.drawImage(
                            bitmap,
                            dstOffset = IntOffset(
                                fl.roundToInt(),
                                ft.roundToInt(),
                            ),
                            dstSize = IntSize(
                                (fr - fl).roundToInt().coerceAtLeast(1),
                                (fb - ft).roundToInt().coerceAtLeast(1),
                            ),
                            alpha = alpha,
                        )
                    }
                }
            }
        }

        // Fade the edges: keep only what lies under a radial gradient that
        // turns transparent towards the corners.
        if (overlay.fadeEdges) {
            val w = drawScope.size.width
            val h = drawScope.size.height
            // The gradient covers the layer, not the overflow rectangle; its radius is half the
            // diagonal, so it reaches transparency at the corners and stays opaque to 55% of it.
            // For 200x100 the radius is about 111.8, fully kept within about 61.5 of the centre.
            drawScope.drawRect(
                brush = Brush.radialGradient(
                    colorStops = *arrayOf(
                        0.55f to Color.White,
                        1f to Color.Transparent,
                    ),
                    center = Offset(w / 2f, h / 2f),
                    radius = hypot(w, h) * 0.5f,
                ),
                blendMode = BlendMode.DstIn,
            )
        }
    }
}
