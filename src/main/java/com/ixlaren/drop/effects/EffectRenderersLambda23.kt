/*
 * Auto-sizes one word inside a box and draws it on one line, sized from the box's pixel
 * constraints. The font's weight is Black, and its family comes from fontFamilyFor(fontName).
 */
package com.ixlaren.drop.effects

import androidx.compose.foundation.layout.BoxWithConstraintsScopeImpl
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

/** Auto-sizes one word to the available width, capped at 30 % of the height and by an optional maximum. */
class EffectRenderersLambda23(
    val text: String,
    val maxSize: Float?,
    val fontName: String,
    val color: Color,
) : (Any, Any, Any) -> Unit {
    override fun invoke(p1: Any, p2: Any, p3: Any) {
        val scope = p1 as BoxWithConstraintsScopeImpl
        val `$composer` = p2 as ComposerImpl
        var `$changed` = p3 as Int
        val constraints = scope.constraints
        // If the scope's bits are unset, store 4 when the composer sees the scope as changed,
        // otherwise 2.
        if ((`$changed` and 6) == 0) {
            `$changed` = `$changed` or if (`$composer`.changed(scope)) 4 else 2
        }
        if (`$composer`.shouldExecute((`$changed` and 19) != 18, `$changed` and 1)) {
            val max = constraints.maxWidth.toFloat()
            val maxH = constraints.maxHeight.toFloat()
            // Empty text counts as one character so the width division stays finite.
            val chars = text.length.coerceAtLeast(1)
            // Example: width 310 with 5 characters gives 96; with height 200 the 30 % cap is 60,
            // so sizePx is 60.
            val wide = (max * 1.55f) / chars
            var sizePx = minOf(wide, maxH * 0.30f)
            // The cap is raised to at least 1 and only ever lowers the size: a cap of 40 turns 60
            // into 40, while a cap of 80 leaves 60.
            maxSize?.let { cap ->
                val f = cap.coerceAtLeast(1f)
                if (!(f > sizePx)) sizePx = f
            }
            // Letter spacing is 5 % of the font size, converted through the same density as the
            // size.
            BasicText(
                text = text,
                style = TextStyle(
                    color = color,
                    fontSize = with(LocalDensity.current) { sizePx.toSp() },
                    fontWeight = FontWeight.Black,
                    fontFamily = fontFamilyFor(fontName),
                    letterSpacing = with(LocalDensity.current) { (sizePx * 0.05f).toSp() },
                    textAlign = TextAlign.Center,
                ),
                maxLines = 1,
                softWrap = false,
            )
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
