/*
 * Lays out text and draws dialog-frame pieces (boxes, rules, beveled panels, labels) onto an
 * Android Canvas. Colors, sizes and alignment come from the spec's style. Title and caption
 * layouts are built at construction, using text sized in device pixels. Label drawing then scales
 * the canvas by 1/resolution so those layouts land in dp coordinates. Box, rule and bevel drawing
 * all share one Paint, and each call overwrites its color and stroke width.
 */
package com.ixlaren.drop.effects

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import androidx.compose.ui.geometry.Rect

import com.ixlaren.drop.core.model.CensorStyle
import com.ixlaren.drop.core.model.LabelledCensorSpec

/** Procedural chrome renderer; sizes are in dp and scaled by [resolution]. */
internal class DialogChrome(val config: LabelledCensorSpec, val icons: List<android.graphics.Bitmap>, val resolution: Float) {
    val win = config.style == CensorStyle.Windows
    val mac = config.style == CensorStyle.Macos
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val chromeFace = Typeface.create("sans-serif", Typeface.NORMAL)
    val titles = buildList {
        // At least one title is built even when there are no phrases, so titles is never empty.
        val count = config.phrases.size.coerceAtLeast(1)
        repeat(count) { index ->
            val title = if (config.titles.size == 1) config.titles[0] else config.titles.getOrNull(index).orEmpty()
            // Windows titles are left-aligned in a 278-wide box at size 12. Other styles are
            // centered in 220 at size 13, dark grey for Macos and white (-1) otherwise.
            add(text(title, if (win) 278f else 220f, 24f, if (mac) 0xFF4B4B4B.toInt() else -1, if (win) 12f else 13f, if (win) Layout.Alignment.ALIGN_NORMAL else Layout.Alignment.ALIGN_CENTER))
        }
    }
    /**
     * One caption layout per button, fitted to an 80 by 23 box.
     */
    val captions = config.buttons.map { text(it, 80f, 23f, if (win || mac) 0xFF171717.toInt() else -1, if (win) 12f else 13f) }
    val headGradient = LinearGradient(0f, 0f, 0f, if (mac) 28f else 40f, if (mac) 0xFFF5F5F5.toInt() else 0xFF424242.toInt(), if (mac) 0xFFDEDEDE.toInt() else 0xFF373737.toInt(), Shader.TileMode.CLAMP)
    var titleGradient: LinearGradient? = null
    var titleGradientWidth = -1f
    val messages = hashMapOf<Int, StaticLayout>()
    var messageKey: Rect? = null

    fun text(value: String, width: Float, height: Float, color: Int, size: Float, align: Layout.Alignment = Layout.Alignment.ALIGN_CENTER, typeface: Typeface = chromeFace, shadow: Boolean = false): StaticLayout {
        val tp = TextPaint(Paint.ANTI_ALIAS_FLAG)
        tp.color = color
        tp.textSize = size * resolution
        tp.typeface = typeface
        if (shadow) tp.setShadowLayer(1.5f * resolution, 0f, 1f * resolution, Color.BLACK)
        // Shrink the text until it fits the available height or gets too small.
        var laid = buildText(value, width, tp, align)
        // Each pass shrinks the size by 0.85. With resolution 2 and size 12: 24px, then 20.4, then
        // 17.34, until the layout fits height*resolution. The loop also stops at 4px, so the
        // layout can still overflow.
        while (laid.height > height * resolution && tp.textSize > 2f * resolution) {
            tp.textSize *= .85f
            laid = buildText(value, width, tp, align)
        }
        return laid
    }

    /**
     * Width becomes pixels, clamped to at least 1. Without padding, the height counts only the
     * text lines.
     */
    private fun buildText(value: String, width: Float, paint: TextPaint, align: Layout.Alignment): StaticLayout = StaticLayout.Builder.obtain(value, 0, value.length, paint, (width * resolution).toInt().coerceAtLeast(1))
        .setAlignment(align).setIncludePad(false).build()

    /**
     * Takes an origin plus a size and converts them to right and bottom edges.
     */
    private fun Canvas.rect(ox: Float, oy: Float, w: Float, h: Float, color: Int, radius: Float) {
        paint.color = color
        drawRoundRect(ox, oy, w + ox, h + oy, radius, radius, paint)
    }

    private fun Canvas.line(ox: Float, oy: Float, x2: Float, y2: Float, color: Int, width: Float) {
        paint.color = color
        paint.strokeWidth = width
        drawLine(ox, oy, x2, y2, paint)
    }

    /**
     * Fills the face, draws white top and left edges, then dark right and bottom edges with a grey
     * line one pixel inside. The later lines overwrite the shared corners.
     */
    private fun Canvas.bevel(ox: Float, oy: Float, w: Float, h: Float) {
        rect(ox, oy, w, h, 0xFFD4D0C8.toInt(), 0f)
        val right = ox + w
        line(ox, oy, right, oy, -1, 1f)
        val bottom = oy + h
        line(ox, oy, ox, bottom, -1, 1f)
        line(right - 1f, oy, right - 1f, bottom, 0xFF404040.toInt(), 1f)
        line(ox, bottom - 1f, right, bottom - 1f, 0xFF404040.toInt(), 1f)
        val innerRight = right - 2f
        val innerBottom = bottom - 2f
        line(innerRight, oy + 1f, innerRight, innerBottom, 0xFF808080.toInt(), 1f)
        line(ox + 1f, innerBottom, innerRight, innerBottom, 0xFF808080.toInt(), 1f)
    }

    /** Draws a layout built at device resolution into dp space. */
    private fun Canvas.label(laid: StaticLayout, x: Float, y: Float) {
        // Save and restore keep the translate and scale from leaking into later draws.
        save()
        translate(x, y)
        val factor = 1f / resolution
        scale(factor, factor)
        laid.draw(this)
        restore()
    }

    /**
     * Public wrappers expose the private Canvas extensions.
     */
    fun drawBox(c: Canvas, ox: Float, oy: Float, w: Float, h: Float, color: Int, radius: Float) = c.rect(ox, oy, w, h, color, radius)
    fun drawRule(c: Canvas, ox: Float, oy: Float, x2: Float, y2: Float, color: Int, width: Float) = c.line(ox, oy, x2, y2, color, width)
    fun drawBevel(c: Canvas, ox: Float, oy: Float, w: Float, h: Float) = c.bevel(ox, oy, w, h)
    fun drawLabel(c: Canvas, laid: StaticLayout, x: Float, y: Float) = c.label(laid, x, y)
}
