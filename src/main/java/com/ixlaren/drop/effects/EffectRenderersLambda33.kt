/*
 * Stores the arguments of one ScreenNoiseLayer call so that calling it with a composer runs the
 * same call again. The Int argument is cast but not otherwise read.
 */
package com.ixlaren.drop.effects

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.State

class EffectRenderersLambda33(
    val first: Float,
    val second: Float,
    val third: Float,
    val state: State<Float>,
    val changedFlags: Int,
) : (Any, Any) -> Unit {
    override fun invoke(p1: Any, p2: Any) {
        val `$composer` = p1 as ComposerImpl
        p2 as Int
        // Sets the lowest bit of the stored flags before updateChangedFlags.
        val tmp0 = changedFlags or 1
        ScreenNoiseLayer(
            first,
            second,
            third,
            state,
            `$composer`,
            AnchoredGroupPath.updateChangedFlags(tmp0),
        )
    }
}
