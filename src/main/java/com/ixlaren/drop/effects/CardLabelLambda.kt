/*
 * Keeps one card label's arguments and, when invoked in composition, calls CardLabel with them.
 */
package com.ixlaren.drop.effects

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

/**
 * Recompose block for [CardLabel]: re-invokes it with the captured arguments.
 */
internal class CardLabelLambda(
    private val text: String,
    private val color: Long,
    private val fontSize: Float,
    private val bold: Boolean,
    private val fontFamily: FontFamily,
) {
    @Composable
    operator fun invoke() {
        // The Long colour is reinterpreted as Color's packed ULong value; bold becomes the shadow
        // flag and fontSize becomes sizePx.
        CardLabel(
            text = text,
            color = Color(color.toULong()),
            sizePx = fontSize,
            shadow = bold,
            fontFamily = fontFamily,
        )
    }
}
