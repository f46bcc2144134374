/*
 * Stores every argument of one HypnoShaderLayer call, the extra shader hook included, so that
 * calling it with a composer runs the same call again. The Int argument is cast but not otherwise
 * read.
 */
package com.ixlaren.drop.effects

import android.graphics.RuntimeShader
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.State

class EffectRenderersLambda36(
    val first: String,
    val second: String,
    val third: String,
    val amount: Float,
    val state: State<Number>,
    val animate: Boolean,
    val extra: (RuntimeShader) -> Unit,
    val changedFlags: Int,
) : (Any, Any) -> Unit {
    override fun invoke(p1: Any, p2: Any) {
        val `$composer` = p1 as ComposerImpl
        p2 as Int
        // Sets the lowest bit of the stored flags, then passes the result through
        // updateChangedFlags before the call.
        val tmp0 = changedFlags or 1
        HypnoShaderLayer(
            first,
            second,
            third,
            amount,
            state,
            animate,
            extra,
            `$composer`,
            AnchoredGroupPath.updateChangedFlags(tmp0),
        )
    }
}
