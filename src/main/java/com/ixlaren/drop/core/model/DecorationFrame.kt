/*
 * Holds one frame's drawing parameters as an immutable value; the defaults give no offset,
 * rotation or fill, scale 1 and a fully opaque foreground.
 */
package com.ixlaren.drop.core.model

/**
 * Both lists default to four entries: palette colours of 0xFFFFFFFF, which toInt turns into -1,
 * and default shadows. Nothing here enforces that size.
 */
data class DecorationFrame(
    val x: Float = 0f,
    val y: Float = 0f,
    val rotation: Float = 0f,
    val shear: Float = 0f,
    val pattern: FillPattern = FillPattern.Gradient,
    val morphology: Float = 0f,
    val scale: Float = 1f,
    val foregroundOpacity: Float = 1f,
    val foregroundBlur: Float = 0f,
    val fillAmount: Float = 0f,
    val palette: List<Int> = List(4) { 0xFFFFFFFF.toInt() },
    val fillPhase: Float = 0f,
    val shadows: List<DecorationShadow> = List(4) { DecorationShadow() },
)
