/*
 * Draw lambda that first writes the time, intensity and scale uniforms and then fills the whole
 * draw area with brush. It must write the uniforms before drawRect so that this fill uses them.
 */
package com.ixlaren.drop.effects

import android.graphics.RuntimeShader
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.drawscope.DrawScope

class EffectRenderersLambda32(
    val shader: RuntimeShader,
    val timeState: State<Number>,
    val intensity: Float,
    val scale: Float,
    val brush: FixedShaderBrush,
    val alpha: Float,
) : (Any) -> Unit {
    override fun invoke(p1: Any) {
        p1 as DrawScope
        // timeState is read at draw time, so each draw uses its current value.
        val time = timeState.value.toFloat()
        shader.setFloatUniform("time", time)
        shader.setFloatUniform("intensity", intensity.coerceIn(0f, 1f))
        // Scale is clamped to 1..64 and alpha to 0..1.
        shader.setFloatUniform("scale", scale.coerceIn(1f, 64f))
        p1.drawRect(
            brush = brush,
            blendMode = DrawScope.DefaultBlendMode,
            alpha = alpha.coerceIn(0f, 1f)
        )
    }
}
