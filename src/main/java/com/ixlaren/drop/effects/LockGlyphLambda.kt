package com.ixlaren.drop.effects

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Recompose block for [LockGlyph]: re-invokes it with the captured size and colour.
 */
internal class LockGlyphLambda(private val size: Float, unused: Int, private val color: Long) {
    @Composable
    operator fun invoke() {
        LockGlyph(size, Color(color.toULong()))
    }
}
