/*
 * Builds a banner image from a two-stop diagonal gradient and up to three faint white logo glyphs.
 * The sheet keeps the two colours and the ordered glyph picks as remembered state. Each change
 * recomposes the preview Canvas, which draws through drawBannerArt. Apply sends the same state
 * through drawBannerArt into an off-screen 1280x320 bitmap, encodes it as PNG, and passes the
 * bytes to onDone before onDismiss. SwatchRow is a stateless picker that reports taps through
 * onPick.
 */
package com.ixlaren.drop.ui.account

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostSheet
import com.ixlaren.drop.ui.components.insetRing
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius
import com.ixlaren.drop.ui.theme.FrostSize
import java.io.ByteArrayOutputStream

/** The default banner gradient. */
val DEFAULT_C1 = Color(0xFF3B2A63)
/**
 * Both defaults also appear in BannerSwatches, as the first and last entries. So on first open
 * each swatch row already shows a ringed selection.
 */
val DEFAULT_C2 = Color(0xFF120D1F)

/** The gradient stops the user can pick from. */
val BannerSwatches: List<Color> =
    listOf(
        Color(0xFF3B2A63),
        Color(0xFF33203C),
        Color(0xFF3A2A17),
        Color(0xFF173A44),
        Color(0xFFF0A6D8),
        Color(0xFF120D1F),
    )

/** Logo glyphs available as up to three watermarks. */
val BannerGlyphs: List<Pair<String, ImageVector>> =
    listOf(
        "spiral" to FrostIcons.spin,
        "heart" to FrostIcons.heart,
        "star" to FrostIcons.star,
        "sparkle" to FrostIcons.sparkle,
        "bolt" to FrostIcons.bolt,
        "eye" to FrostIcons.eye,
        "lock" to FrostIcons.lock,
        "flash" to FrostIcons.flash,
        "wave" to FrostIcons.wave,
        "fire" to FrostIcons.fire,
        "key" to FrostIcons.key,
        "mic" to FrostIcons.mic,
    )

/**
 * Make a banner: pick a two-stop gradient and up to three logo glyphs, see a live preview, and
 * hand the result to [onDone] as PNG bytes.
 */
@Composable
fun BannerMakerSheet(
    onDone: (ByteArray) -> Unit,
    onDismiss: () -> Unit,
) {
    // c1 is the gradient's top-left colour and c2 its bottom-right colour, because drawBannerArt
    // uses linearGradient's default diagonal.
    var c1 by remember { mutableStateOf(DEFAULT_C1) }
    var c2 by remember { mutableStateOf(DEFAULT_C2) }
    // Indices into BannerGlyphs in selection order; at most three, the oldest goes first
    var picks by remember { mutableStateOf(listOf<Int>()) }
    // A painter is remembered for all twelve glyphs on every composition, whatever is picked. This
    // keeps the rememberVectorPainter calls in the same order each time and lets picks index
    // straight into the list.
    val painters = BannerGlyphs.map { rememberVectorPainter(it.second) }
    // The painters follow selection order, not list order, so the first glyph picked is drawn
    // leftmost.
    val glyphPainters = picks.map { painters[it] }

    FrostSheet(onDismiss = onDismiss, title = "Make a banner") {
        // The preview is full width by 110dp, not fixed at 4:1. drawBannerArt sizes everything
        // from the height, so glyph size matches the export but their horizontal place may differ.
        Canvas(Modifier.fillMaxWidth().height(110.dp).clip(FrostRadius.Rs)) {
            drawBannerArt(this, c1, c2, glyphPainters)
        }

        // The first row sets the start colour and the second the end colour. Choosing the same
        // swatch in both gives a flat fill.
        SwatchRow(selected = c1, onPick = { c1 = it })
        SwatchRow(selected = c2, onPick = { c2 = it })

        Row(verticalAlignment = Alignment.Top) {
            BannerGlyphs.forEachIndexed { i, (desc, glyph) ->
                val on = i in picks
                // Tapping a picked glyph removes it. Tapping an unpicked one appends it, and when
                // three are already held the oldest is dropped first. For example, picks [2, 5, 7]
                // plus a tap on 0 gives [5, 7, 0]. An index is only added when absent, so no
                // duplicates arise.
                Image(
                    imageVector = glyph,
                    contentDescription = desc,
                    colorFilter = ColorFilter.tint(if (on) DropColors.Acc else Color.Gray),
                    modifier =
                        Modifier.size(FrostSize.touch).toggleable(
                            value = on,
                            role = Role.Switch,
                            onValueChange = {
                                picks = if (on) picks - i else if (picks.size >= 3) picks.drop(1) + i else picks + i
                            },
                        ).padding(9.dp),
                )
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Cancel only closes the sheet and discards the current choices.
            BasicText("Cancel", Modifier.clickable(onClick = onDismiss).padding(12.dp))
            BasicText(
                "Apply",
                Modifier.clickable {
                    // Density(1f) makes one drawing unit equal one bitmap pixel, so the art is
                    // laid out on exactly 1280x320. The same colours and painters as the preview
                    // are used.
                    val bmp =
                        ImageBitmap(1280, 320)
                            .also { b ->
                                CanvasDrawScope()
                                    .draw(
                                        Density(1f),
                                        LayoutDirection.Ltr,
                                        androidx.compose.ui.graphics.Canvas(b),
                                        Size(1280f, 320f),
                                    ) { drawBannerArt(this, c1, c2, glyphPainters) }
                            }
                    // PNG is lossless, and Android ignores the quality argument of 100 for this
                    // format.
                    val bytes =
                        ByteArrayOutputStream()
                            .also { out -> bmp.asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, out) }
                            .toByteArray()
                    // The bytes are delivered before the sheet is dismissed.
                    onDone(bytes)
                    onDismiss()
                }.padding(12.dp),
            )
        }
    }
}

/** One row of gradient swatches, the chosen one wears an accent ring. */
@Composable
fun SwatchRow(
    selected: Color,
    onPick: (Color) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A swatch is marked selected by Color equality with the given value. A colour not in
    // BannerSwatches rings nothing.
    Row(modifier, verticalAlignment = Alignment.Top) {
        BannerSwatches.forEach { c ->
            Box(
                Modifier.size(FrostSize.touch).selectable(
                    selected = c == selected,
                    role = Role.RadioButton,
                    onClick = { onPick(c) },
                ),
                contentAlignment = Alignment.Center,
            ) {
                // The 26dp tile sits centred in a touch-sized hit box. The chosen tile gets an
                // accent ring, and the others get a faint translucent white one.
                Box(
                    Modifier
                        .size(26.dp)
                        .clip(FrostRadius.Rs)
                        .background(c)
                        .insetRing(
                            color = if (c == selected) DropColors.Acc else Color(0x1FFFFFFF),
                            shape = FrostRadius.Rs,
                            width = 1.5.dp,
                        ),
                )
            }
        }
    }
}

/**
 * Compose the banner art into [scope]: a diagonal gradient and the watermark glyphs, lined up
 * towards the right edge and vertically centred. Shared by the live sheet preview and the
 * off-screen PNG export.
 */
fun drawBannerArt(
    scope: DrawScope,
    c1: Color,
    c2: Color,
    glyphs: List<Painter>
) {
    // drawRect with no size fills the whole scope with the diagonal gradient.
    scope.drawRect(brush = Brush.linearGradient(listOf(c1, c2)))
    if (glyphs.isNotEmpty()) {
        // For the 320-pixel export with three glyphs, the values work out as follows. s = 147.2
        // and gap = 61.824, so span = 565.248. The right margin is 89.6, so x starts at 1280 −
        // 89.6 − 565.248 = 625.152, and y = 86.4.
        val s = scope.size.height * 0.46f // glyph edge
        val gap = s * 0.42f
        val span = s * glyphs.size + gap * (glyphs.size - 1)
        // Right margin is proportional to the banner height
        var x = scope.size.width - scope.size.height * 0.28f - span
        val y = (scope.size.height - s) / 2f
        // Each painter draws at its own origin, so translate moves it into its s-by-s box. The
        // glyph is tinted white at 22% alpha as a watermark.
        glyphs.forEach { painter ->
            with(painter) { scope.translate(x, y) { draw(Size(s, s), alpha = 0.22f, colorFilter = ColorFilter.tint(Color.White)) } }
            // Step right by one glyph edge plus the gap for the next glyph.
            x += s + gap
        }
    }
}
