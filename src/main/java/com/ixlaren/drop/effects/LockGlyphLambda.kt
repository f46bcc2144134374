package com.ixlaren.drop.effects

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

/**
 * Recompose block for [LockGlyph]: re-invokes it with the captured size and colour.
 */
internal class LockGlyphLambda(private val size: Float, unused: Int, private val color: Long) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // Only the force bit is passed, so no argument is treated as known-unchanged.
        LockGlyph(size, color, p1, updateChangedFlags(1))
    }
}
