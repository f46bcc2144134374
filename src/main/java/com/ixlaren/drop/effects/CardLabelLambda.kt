package com.ixlaren.drop.effects

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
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
    private val changed: Int,
    private val defaultsMask: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // Setting bit 1 forces the restarted call to run instead of skipping. defaultsMask passes
        // through unchanged, so defaulted parameters keep their defaults.
        CardLabel(
            text = text,
            color = color,
            fontSize = fontSize,
            bold = bold,
            fontFamily = fontFamily,
            composer = p1,
            changed = updateChangedFlags(changed or 1),
            defaultsMask = defaultsMask,
        )
    }
}
