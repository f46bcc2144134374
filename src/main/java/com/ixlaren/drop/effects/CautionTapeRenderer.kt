package com.ixlaren.drop.effects

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RuntimeShader
import android.graphics.Typeface
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.LayoutDirection
import com.ixlaren.drop.core.model.CensorStyle
import com.ixlaren.drop.core.model.LabelledCensorSpec
import kotlin.math.floor

/** A pattern style's shader and the brush that draws it. */
internal class PatternShader(val shader: RuntimeShader, val brush: FixedShaderBrush)

/**
 * Paints and measures for drawing [layout]'s strips as caution tape: a yellow body carrying the
 * spec's phrases in black, a soft shadow per crumple step and a lift shade at the tip.
 */
class CautionTapeRenderer(style: LabelledCensorSpec, val layout: CautionTapeLayout) {
    /** Tape thickness, the unit the strip geometry is measured in. */
    val t = layout.tape
    val speed = style.speed
    /** Half the tape thickness. */
    val hw = t / 2f
    val path = Path()
    val body = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFD21F.toInt() }
    val lift = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
    /** Six shadow paints, darker as the strip crumples. */
    val shadows: Array<Paint>? = Array(6) { i ->
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(40 + i * 14, 0, 0, 0) }
    }
    val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        typeface = Typeface.create(labelledTypeface(style.font), Typeface.BOLD)
        textSize = t * 0.46f
    }
    val phrases: List<String> = style.phrases
    val widths = FloatArray(phrases.size) { ink.measureText(phrases[it]) }
    /** Space each side of a phrase. */
    val pad = t * 0.3f
    /** Gap unit between repeats of a phrase. */
    val box = t
    /** Baseline that centres the ink on the tape's axis. */
    val baseline = -(ink.ascent() + ink.descent()) / 2f

    companion object {
        /** How far the torn edge is cut back at [y] across the tape, with teeth every [fold]. */
        fun outlineTorn(fold: Float, tooth: Float, y: Float): Float =
            if (Math.floorMod(floor(y / fold).toInt(), 2) == 0) tooth else 0f
    }
}

/**
 * Sixteen 5x7 glyphs side by side (80x7), drawn in the alpha channel, that the matrix pattern
 * samples; each glyph's pixels come from a fixed hash, so the rain reads as code.
 */
val labelledGlyphAtlas: Bitmap by lazy {
    val atlas = Bitmap.createBitmap(80, 7, Bitmap.Config.ARGB_8888)
    for (glyph in 0 until 16) for (x in 0 until 5) for (y in 0 until 7) {
        if (dialogHash(glyph * 97 + y * 7 + x) > 0.55f) atlas.setPixel(glyph * 5 + x, y, Color.WHITE)
    }
    atlas
}

/** Window outline of a dialog style: a rounded rect whose corner grows with the dialog scale. */
fun censorWindowsShape(spec: LabelledCensorSpec): androidx.compose.ui.graphics.Path.(Size, LayoutDirection) -> Unit = { size, _ ->
    // The Macos style uses a slightly tighter corner than the other styles.
    val baseRadius = if (spec.style == CensorStyle.Macos) 10.0f else 12.0f
    val radius = dialogScale(size.width, size.height) * baseRadius
    addRoundRect(RoundRect(0.0f, 0.0f, size.width, size.height, CornerRadius(radius, radius)))
}
