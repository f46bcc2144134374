package com.ixlaren.drop.effects

import android.graphics.RuntimeShader
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Sets the shader's uniforms and fills the area with [brush]. When [animate]
 * is `false`, the time uniform stays at zero.
 */
class EffectRenderersLambda35(
    val shader: RuntimeShader,
    val animate: Boolean,
    val timeState: State<Number>,
    val colour1: Int,
    val colour2: Int,
    val extra: (RuntimeShader) -> Unit,
    val brush: FixedShaderBrush,
    val alpha: Float,
) : (Any) -> Unit {
    override fun invoke(p1: Any) {
        p1 as DrawScope
        // Resolution follows the current draw size, so a resize takes effect on the next draw.
        shader.setFloatUniform("resolution", p1.size.width, p1.size.height)
        shader.setFloatUniform(
            "time", if (animate) timeState.value.toFloat() else 0f
        )
        shader.setColorUniform("colour1", colour1)
        shader.setColorUniform("colour2", colour2)
        // extra runs after the standard uniforms, so it can add further uniforms or override
        // these.
        extra(shader)
        p1.drawRect(
            brush = brush,
            blendMode = DrawScope.DefaultBlendMode,
            alpha = alpha.coerceIn(0f, 1f)
        )
    }
}
