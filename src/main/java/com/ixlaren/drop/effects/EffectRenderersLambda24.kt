/*
 * Stores the arguments of one AutoSizeWord call so that calling it with a composer runs the same
 * call again. The Int argument is cast but not otherwise read.
 */
package com.ixlaren.drop.effects

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.graphics.Color

class EffectRenderersLambda24(
    val text: String,
    val color: Color,
    val fontName: String,
    val maxSize: Float?,
    val changedFlags: Int,
) : (Any, Any) -> Unit {
    override fun invoke(p1: Any, p2: Any) {
        val `$composer` = p1 as ComposerImpl
        p2 as Int
        // Sets the lowest bit of the stored flags before updateChangedFlags.
        val tmp0 = changedFlags or 1
        AutoSizeWord(
            text,
            color,
            fontName,
            maxSize,
            `$composer`,
            AnchoredGroupPath.updateChangedFlags(tmp0),
        )
    }
}
