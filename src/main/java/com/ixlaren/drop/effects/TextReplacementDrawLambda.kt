/*
 * Draws a composable's content and, when the replacement is visible, progress is positive and a
 * match exists, overlays a runtime-shader effect on a patch of the canvas. The matched words'
 * extent inside the selection gives a normalized replacement rectangle. The text is drawn white
 * into a bitmap that is cached in graph.rasters by text, font and pixel size, with its memory
 * reserved through ReplacementRasterBudget. After the capture is bound to the detection frame,
 * uniforms are set on graph.shader, and the content is re-recorded into the GraphicsLayer and
 * drawn back at the patch origin with that shader as its render effect.
 */
package com.ixlaren.drop.effects

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.IntSize
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.engine.MatchedText
import com.ixlaren.drop.core.model.DropRect
import com.ixlaren.drop.core.model.ReplacementMode
import com.ixlaren.drop.core.model.TextReplacementSpec
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/** Draws the content, then overlays the replacement text raster through the graph's runtime shader. */
internal class TextReplacementDrawLambda(
    private val bounds: (() -> androidx.compose.ui.geometry.Rect?)?,
    private val currentProgress: () -> Float,
    private val visible: androidx.compose.runtime.State<kotlin.Boolean>,
    private val graph: TextReplacementGraph,
    private val spec: TextReplacementSpec,
    private val currentMatch: () -> com.ixlaren.drop.core.engine.MatchedText?,
    private val currentFrame: () -> com.ixlaren.drop.core.capture.DetectionFrame?,
    private val layer: GraphicsLayer
) : Function1<ContentDrawScope, Unit> {
    override fun invoke(scope: ContentDrawScope) {
        // Content is drawn before any check, so every early return below still leaves the plain
        // content on screen.
        scope.drawContent()
        val rect = bounds?.invoke()
        // A non-finite progress (NaN or infinity) becomes 0, which the next check treats as
        // hidden, and finite values are clamped, so 1.7 becomes 1.
        val progress = currentProgress()
            .takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
        if (!visible.value || progress <= 0f || rect == null) return
        val left = rect.left
        val top = rect.top
        val right = rect.right
        val bottom = rect.bottom
        val width = right - left
        val height = bottom - top
        // A rect with zero or negative extent, or with any non-finite edge, adds nothing over the
        // content.
        if (width <= 0f || height <= 0f || !listOf(left, top, right, bottom)
                .all { it.isFinite() }
        ) return
        val canvasSize = scope.size
        // The patch from boundedPatch over the rect and the canvas size is the region that is
        // re-recorded and filtered below, and an empty patch stops here.
        val patch = boundedPatch(rect, canvasSize.width, canvasSize.height)
        val patchLeft = patch.left
        val patchTop = patch.top
        val patchRight = patch.right
        val patchBottom = patch.bottom
        if (patch.isEmpty) return
        val matched = currentMatch()
        val detectionFrame = currentFrame()
        val shader = graph.shader
        if (matched == null) return
        val inkColor = matched.inkColor
        var text = matched.text
        val selection = matched.selection
        // Bounds of the words relative to the selection, in 0..1.
        val replacementRect = run {
            // Blank text, or text over 4096 UTF-8 bytes, yields no rectangle and so returns before
            // any raster work.
            if (text.isBlank() || text.toByteArray(Charsets.UTF_8).size > 4096) return@run null
            // With no word regions the selection itself is the extent, which gives the full
            // 0,0,1,1 rectangle.
            val word = matched.words.map { it.region }.ifEmpty { listOf(selection) }
            // Any region with a non-finite coordinate or a non-positive size rejects the match,
            // and this also keeps the divisions by selection.w and selection.h away from zero.
            if ((word + selection).any {
                    listOf(
                        it.x, it.y, it.w, it.h
                    ).any { value -> !value.isFinite() }
                        || it.w <= 0f || it.h <= 0f
                }) return@run null
            // Example: for a selection with x 100 and w 200 and words spanning x 150..250, startX
            // is 0.25 and endX is 0.75.
            val startX = ((word.minOf { it.x } - selection.x) / selection.w).coerceIn(0f, 1f)
            val startY = ((word.minOf { it.y } - selection.y) / selection.h).coerceIn(0f, 1f)
            // Each end is clamped to at least its start, so words lying wholly outside the
            // selection collapse to a zero span and give null.
            val endX = ((word.maxOf { it.x + it.w } - selection.x) / selection.w).coerceIn(startX, 1f)
            val endY = ((word.maxOf { it.y + it.h } - selection.y) / selection.h).coerceIn(startY, 1f)
            if (endX > startX && endY > startY) {
                DropRect(startX, startY, endX - startX, endY - startY)
            } else {
                null
            }
        } ?: return
        // In every mode except Font, the drawn string is the spec's trimmed replacement, while
        // Font mode redraws the matched text in spec.font.
        if (spec.mode != ReplacementMode.Font) {
            text = spec.replacement.trim().toString()
        }
        val rasters = graph.rasters
        val font = spec.font
        // The raster size is the word span in selection units, so a selection w of 200 times a
        // span w of 0.5 gives 100.
        val rasterWidth = selection.w * replacementRect.w
        val rasterHeight = selection.h * replacementRect.h
        val bitmap = (if (text.isBlank() || text.toByteArray(Charsets.UTF_8).size > 4096
            || !rasterWidth.isFinite() || !rasterHeight.isFinite()
            || rasterWidth <= 0f || rasterHeight <= 0f
        ) {
            null
        } else {
            // Fit the raster within 2048 x 256 pixels without upscaling.
            val scale = min(1f, min(2048f / rasterWidth, 256f / rasterHeight))
            // Example: a 4000 x 300 raster gives scale min(1, 0.512, 0.853) = 0.512, which yields
            // 2048 x 154 pixels.
            val pixelWidth = (rasterWidth * scale).roundToInt().coerceAtLeast(1)
            val pixelHeight = (rasterHeight * scale).roundToInt().coerceAtLeast(1)
            val key = TextReplacementRasterCache.Key(text, font, pixelWidth, pixelHeight)
            // A hit returns whatever was stored for this key, including null when the budget
            // refused it, so a refused key is not retried until the key changes.
            if (key == rasters.key) {
                rasters.image
            } else {
                rasters.key = key
                // ARGB_8888 uses 4 bytes a pixel, so 2048 x 154 needs 1,261,568 bytes.
                val byteCount = pixelWidth * pixelHeight * 4
                // The reservation moves from the previous byte count to the new one, and on
                // refusal the old reservation is released to zero and the cached image is dropped.
                if (!ReplacementRasterBudget.resize(rasters.reserved, byteCount)) {
                    ReplacementRasterBudget.resize(rasters.reserved, 0)
                    rasters.reserved = 0
                    rasters.image = null
                    null
                } else {
                    rasters.reserved = byteCount
                    // Line breaks and tabs become spaces so the single-line layout holds the whole
                    // string.
                    val line = text.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ')
                    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
                    // Text is laid out at 128 px and only afterwards scaled to fit the raster.
                    paint.textSize = 128f
                    paint.typeface = Typeface.create(font.family, Typeface.NORMAL)
                    paint.color = Color.WHITE
                    val desiredWidth = Layout.getDesiredWidth(line, paint).coerceAtLeast(1f)
                    // The layout width is the desired width plus 4 px, rounded up, so the one line
                    // does not wrap.
                    val layout = StaticLayout.Builder.obtain(
                        line, 0, line.length, paint,
                        ceil(desiredWidth + 4f).toInt()
                    )
                        .setIncludePad(false)
                        .setMaxLines(1)
                        .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
                        .build()
                    val textBounds = android.graphics.Rect()
                    paint.getTextBounds(line, 0, line.length, textBounds)
                    // The ink height comes from the text bounds and is at least 1, which keeps the
                    // fit division finite.
                    val textHeight = textBounds.height().coerceAtLeast(1).toFloat()
                    // Fit is one uniform scale leaving a 1 px margin on each side, and it may
                    // enlarge as well as shrink: a 500 x 90 text in a 200 x 40 raster gives
                    // min(198/500, 38/90) = 0.396.
                    val fit = min(
                        (pixelWidth - 2f).coerceAtLeast(1f) / desiredWidth,
                        (pixelHeight - 2f).coerceAtLeast(1f) / textHeight
                    )
                    val image = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(image)
                    // The translation centres the scaled text, where the baseline plus
                    // textBounds.top is the ink top in layout coordinates and is shifted to the
                    // centred position.
                    canvas.translate(
                        (pixelWidth - desiredWidth * fit) * 0.5f,
                        (pixelHeight - textHeight * fit) * 0.5f
                            - (layout.getLineBaseline(0) + textBounds.top) * fit
                    )
                    canvas.scale(fit, fit)
                    layout.draw(canvas)
                    rasters.image = image
                    image
                }
            }
        }) ?: return
        val contentRect = contentRect(null, detectionFrame)
        // If the capture cannot be bound to the detection frame and content rect, nothing is
        // overlaid.
        if (!graph.capture.bind(
                detectionFrame, contentRect, canvasSize.width, canvasSize.height
            )
        ) return
        // The input shader is rebuilt only when the bitmap object differs by identity, so cache
        // hits keep the bound input, and DECAL tiling leaves pixels outside the bitmap
        // transparent.
        if (bitmap !== graph.image) {
            shader.setInputShader(
                "replacementInk",
                BitmapShader(
                    bitmap, Shader.TileMode.DECAL,
                    Shader.TileMode.DECAL
                )
            )
            graph.image = bitmap
        }
        // Uniforms are in canvas pixels: rect is the selection bounds, outputRect is the patch,
        // and replacementRect maps the normalized span into the canvas, so left 10, width 400 and
        // x 0.25 give 110.
        shader.setFloatUniform("rect", left, top, width, height)
        shader.setFloatUniform("viewport", canvasSize.width, canvasSize.height)
        shader.setFloatUniform("layerOrigin", patchLeft, patchTop)
        shader.setFloatUniform(
            "outputRect", patchLeft.toFloat(),
            patchTop.toFloat(), patchRight.minus(patchLeft).toFloat(),
            patchBottom.minus(patchTop).toFloat()
        )
        shader.setFloatUniform(
            "replacementRect", left + width * replacementRect.x,
            top + height * replacementRect.y,
            width * replacementRect.w, height * replacementRect.h
        )
        shader.setFloatUniform(
            "rasterSize",
            bitmap.width.toFloat(),
            bitmap.height.toFloat()
        )
        shader.setFloatUniform(
            "envelope",
            progress * spec.bounded().amount
        )
        // When no ink color was matched the flag is 0 and white fills the color uniform.
        shader.setFloatUniform(
            "hasInkColor",
            if (inkColor == null) 0f else 1f
        )
        shader.setColorUniform("inkColor", inkColor ?: Color.WHITE)
        // The shader's "layers" input receives the content recorded into this layer.
        layer.renderEffect = RenderEffect.createRuntimeShaderEffect(
            shader,
            "layers"
        ).asComposeRenderEffect()
        // Offscreen compositing and clipping keep the effect confined to the patch-sized layer.
        layer.compositingStrategy =
            CompositingStrategy.Offscreen
        layer.clip = true
        with(scope) {
            // The layer is sized to the patch and records content shifted by the patch origin, so
            // the patch's top-left becomes the layer origin. It is then drawn back at that origin,
            // which lines its pixels up with the plain content drawn first.
            layer.record(
                IntSize(
                    patchRight.minus(patchLeft).roundToInt(),
                    patchBottom.minus(patchTop).roundToInt()
                )
            ) {
                translate(-patch.left, -patch.top) {
                    scope.drawContent()
                }
            }
            translate(patchLeft, patchTop) {
                drawLayer(layer)
            }
        }
    }
}
