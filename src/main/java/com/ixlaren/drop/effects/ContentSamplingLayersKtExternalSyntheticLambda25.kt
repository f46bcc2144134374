/*
 * Draw callback that fills the draw area with the content shader. Each call reads the current
 * DetectionFrame and content rect, and asks ContentShaderInput to bind the cropped bitmap. It then
 * sets the size and time uniforms, lets programUniforms set the effect's own uniforms, and draws
 * with the shader brush.
 */
package com.ixlaren.drop.effects

import android.graphics.RuntimeShader

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

import com.ixlaren.drop.core.capture.DetectionFrame

internal class `ContentSamplingLayersKt$$ExternalSyntheticLambda25`(
    val frameSource: () -> Any?,
    val input: ContentShaderInput,
    val rectSource: (() -> androidx.compose.ui.geometry.Rect?)?,
    val alpha: Float,
    val shader: RuntimeShader,
    val timeSource: () -> Any?,
    val programUniforms: (RuntimeShader) -> Any?,
    val brush: FixedShaderBrush,
) : (DrawScope) -> Unit {

    override fun invoke(scope: DrawScope) {
        val frame = frameSource() as DetectionFrame?
        val rect = contentRect(rectSource, frame)
        // bind returns false when the frame or rect is null or no usable crop exists.
        if (!input.bind(frame, rect, scope.size.width, scope.size.height)) {
            // Nothing to sample: paint black instead.
            scope.drawRect(Color.Black, alpha = alpha)
        } else {
            // These uniforms are set before drawRect so the brush draws with this frame's size and
            // time.
            shader.setFloatUniform("size", scope.size.width, scope.size.height)
            shader.setFloatUniform("time", (timeSource() as Number).toFloat())
            programUniforms(shader)
            scope.drawRect(brush, alpha = alpha)
        }
    }
}
