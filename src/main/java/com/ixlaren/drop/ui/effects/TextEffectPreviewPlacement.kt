/*
 * Centres scaled preview content in its layout box by placing it with a layer scaled from its
 * top-left corner.
 */
package com.ixlaren.drop.ui.effects

import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.Placeable

import kotlin.math.roundToInt

/** Places [placeable] scaled by [scale] and centred in a [width] x [height] box. */
class TextEffectPreviewPlacement(
    private val placeable: Placeable,
    private val width: Int,
    private val contentWidth: Int,
    private val scale: Float,
    private val height: Int,
    private val contentHeight: Int,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        // This is half the space left after scaling: width 300, content 200 and scale 0.5 give
        // (300 - 100) / 2 = 100.
        val x = ((width - contentWidth * scale) / 2f).roundToInt()
        val y = ((height - contentHeight * scale) / 2f).roundToInt()
        with(scope) {
            placeable.placeWithLayer(x, y) {
                scaleX = scale
                scaleY = scale
                // Scaling from the top-left keeps the content's corner at (x, y).
                transformOrigin = TransformOrigin(0f, 0f)
            }
        }
    }
}
