/*
 * Draws a layout node's content shifted so the given rect's top-left lands at the draw origin.
 */
package com.ixlaren.drop.effects

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.node.LayoutNodeDrawScope

internal class TextDynamicsLayerDrawLambda(
    private val rect: Rect, private val nodeScope: LayoutNodeDrawScope
) : Function1<DrawScope, Unit> {
    override fun invoke(drawScope: DrawScope) {
        val left = -rect.left;
        val top = -rect.top
        drawScope.drawContext.transform.translate(left, top)
        try {
            nodeScope.drawContent()
        } finally {
            // The finally block undoes the translation even if drawContent throws, so later
            // drawing is not left offset.
            drawScope.drawContext.transform.translate(-left, -top)
        }
        drawScope.drawRect(Color.Transparent)
    }
}
