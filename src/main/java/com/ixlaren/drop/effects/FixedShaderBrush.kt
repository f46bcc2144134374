package com.ixlaren.drop.effects

import android.graphics.Shader
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ShaderBrush

/**
 * A shader-backed Brush that returns the same shader regardless of the requested size.
 */
internal class FixedShaderBrush(
    private val shader: android.graphics.Shader,
) : ShaderBrush() {
    /**
     * The size is ignored; callers set the shader's resolution uniform themselves before drawing.
     */
    override fun createShader(size: Size) = shader
}
