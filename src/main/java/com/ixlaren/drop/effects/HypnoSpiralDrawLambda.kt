/*
 * Paints the hypno spiral on each draw pass. Every spiral setting is clamped into the shader's
 * range and written to the runtime shader's uniforms. Only after that is the draw area filled
 * through the brush. The shader is mutated on every call, so the uniform values always reflect the
 * latest spiral and phase.
 */
package com.ixlaren.drop.effects

import androidx.compose.ui.graphics.drawscope.DrawScope
import com.ixlaren.drop.core.model.EffectSpec.HypnoSpiral
import kotlin.math.max
import kotlin.math.min

/**
 * `drawBehind` block of the hypno spiral: feeds the spiral settings into the runtime shader's
 * uniforms and fills the draw area with it through [brush].
 */
internal class HypnoSpiralDrawLambda(
    private val shader: android.graphics.RuntimeShader,
    private val animate: Boolean,
    private val phase: androidx.compose.runtime.State<Number>,
    private val colour1: Int,
    private val colour2: Int,
    private val spiral: HypnoSpiral,
    private val brush: FixedShaderBrush,
) : Function1<androidx.compose.ui.graphics.drawscope.DrawScope, Unit> {
    override fun invoke(it: DrawScope) {
        val w = it.size.width; val h = it.size.height
                shader.setFloatUniform("resolution", w, h)
                // When not animating the shader is drawn at time 0.
                shader.setFloatUniform("time", if (animate) phase.value.toFloat() else 0f)
                shader.setColorUniform("colour1", colour1)
                shader.setColorUniform("colour2", colour2)
                shader.setFloatUniform("thickness", spiral.thickness.coerceIn(0.02f, 0.98f))
                shader.setFloatUniform("speed", spiral.speed)
                // Rings mode sends 0 arms. Otherwise arms is clamped to 1..8, and its sign is
                // positive only when anticlockwise equals inward. For example, 3 arms,
                // anticlockwise and not inward gives -3.
                val armsF = if (spiral.rings) 0f
                            else spiral.arms.coerceIn(1, 8)
                                .let { a -> if (spiral.anticlockwise == spiral.inward) a.toFloat() else -a.toFloat() }
                shader.setFloatUniform("arms", armsF)
                // Twist 0..1 is doubled to 0..2.
                shader.setFloatUniform("twist", spiral.twist.coerceIn(0f, 1f) * 2f)
                shader.setFloatUniform("flow", if (spiral.inward) -1f else 1f)
                val splitOn = spiral.aberration.coerceIn(0f, 1f)
                shader.setFloatUniform("aberration", splitOn)
                // Only "angle" selects mode 1; "point" and any other value give 0.
                shader.setFloatUniform("abMode", if (spiral.aberrationFrom == "angle") 1f else 0f)
                shader.setFloatUniform("abAngle", Math.toRadians(spiral.aberrationAngle.toDouble()).toFloat())
                val pt = spiral.aberrationFrom == "point"
                // The shorter side is the unit length, floored at 1 so an empty area can't divide
                // by zero.
                val norm = max(min(w, h), 1f)
                // The point is centred and scaled by the shorter side. On a 1080x1920 area, x=1
                // gives 0.5 and y=0 gives about -0.889.
                shader.setFloatUniform("abPoint",
                    if (pt) (spiral.aberrationX.coerceIn(0f, 1f) - 0.5f) * w / norm else 0f,
                    if (pt) (spiral.aberrationY.coerceIn(0f, 1f) - 0.5f) * h / norm else 0f)
                // Orbit applies only in point mode.
                shader.setFloatUniform("abOrbit", if (pt) spiral.aberrationOrbit.coerceIn(0f, 2f) else 0f)
                shader.setFloatUniform("abPulse", spiral.aberrationPulse.coerceIn(0f, 2f))
                // Blur 0..1 is scaled into the shader's blur range.
                shader.setFloatUniform("blurInner", spiral.blurInner.coerceIn(0f, 1f) * 0.26666665f)
                shader.setFloatUniform("blurOuter", spiral.blurOuter.coerceIn(0f, 1f) * 0.26666665f)
                // Composite through the overlay `opacity`.
                it.drawRect(brush = brush, alpha = spiral.opacity.coerceIn(0f, 1f))
    }
}
