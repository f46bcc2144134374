/*
 * Draws each label once, bold and centered, into a 320×120 bitmap filled with its background
 * color. It then turns the paint's text bounds into bitmap-space rects for the padded word and for
 * each visible glyph. These rects, the bitmap and the colors are wrapped into a TextPreviewSample
 * that effects can be previewed against.
 */
package com.ixlaren.drop.ui.effects

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface

import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.engine.MatchedText
import com.ixlaren.drop.core.engine.TextWord
import com.ixlaren.drop.core.model.DropRect

/** Rendered text samples with their word and glyph rects, for previewing text effects. */
object TextPreviewFixture {

    /**
     * Both samples are built when the object first loads, one light-on-dark and one dark-on-light,
     * so their bitmaps stay in memory for as long as the object does.
     */
    val samples: List<TextPreviewSample> = listOf(
        sample("Such a", bg = 0xFF1A181F.toInt(), text = 0xFFEFEBF5.toInt()),
        sample("good toy", bg = 0xFFEEEAF1.toInt(), text = 0xFF26222E.toInt()),
    )

    fun sample(label: String, bg: Int, text: Int): TextPreviewSample {
        val (w, h) = 320 to 120
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(bg)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = text
            textSize = 38f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        // Centers the text across the bitmap: startX = (320 − measured width) / 2.
        val startX = (w - paint.measureText(label)) / 2f
        // Ascent is negative, so this centers the text box vertically. For example, ascent −36 and
        // descent 10 give (120 + 26) / 2 = 73.
        val baseline = (h - (paint.fontMetrics.ascent + paint.fontMetrics.descent)) / 2f
        val bounds = Rect()
        paint.getTextBounds(label, 0, label.length, bounds)
        canvas.drawText(label, startX, baseline, paint)

        // Bitmap-space rects: the word's (+pad), and each non-space glyph's.
        val padPx = 3f
        // getTextBounds measures from an origin at (0, 0) on the baseline, so startX and baseline
        // move the bounds into bitmap space.
        val left = bounds.left + startX - padPx
        val top = bounds.top + baseline - padPx
        val right = bounds.right + startX + padPx
        val bottom = bounds.bottom + baseline + padPx
        // Whitespace is skipped, so the glyph list can be shorter than the label: "Such a" yields
        // 5 rects, not 6.
        val chars = label.indices.filter { !label[it].isWhitespace() }.map { i ->
            val r = Rect(); paint.getTextBounds(label, i, i + 1, r)
            // The advance of the preceding characters places glyph i; its own bounds are relative
            // to that origin.
            val adv = paint.measureText(label, 0, i)
            DropRect(startX + adv + r.left, baseline + r.top, r.width().toFloat(), r.height().toFloat())
        }
        // Selection and the single word share one padded rect, passed as DropRect's width and
        // height rather than its right and bottom edges.
        val sample = MatchedText(
            text = label,
            selection = DropRect(left, top, right - left, bottom - top),
            words = listOf(TextWord(label, DropRect(left, top, right - left, bottom - top))),
            glyphs = chars,
            inkColor = text,
        )
        return TextPreviewSample(
            DetectionFrame(bmp, 1f, w, h),
            androidx.compose.ui.geometry.Rect(left, top, right, bottom), // selection rect
            sample,
            bg,
        )
    }
}
