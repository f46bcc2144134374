/*
 * Carries one of four behaviours, picked by classId, behind a single one-argument function type.
 * Branch 0 paints a black-bar effect into a DrawScope. Branches 1 and 2 write effect settings into
 * a RuntimeShader as uniforms. Every other classId turns a Rect and amount into an IntOffset. The
 * type that target and p1 must have depends on classId, and a mismatch fails at the cast with
 * ClassCastException.
 */
package com.ixlaren.drop.effects

import android.graphics.RuntimeShader
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import com.ixlaren.drop.core.model.EffectSpec
import kotlin.math.roundToInt

class EffectRenderersLambda13(
    val target: Any?,
    val amount: Float,
    val classId: Int,
) : (Any) -> Any {
    override fun invoke(p1: Any): Any {
        when (classId) {
            0 -> {
                // Fills the whole draw area with the value toColorOr returns for effect.colour,
                // with Color.Black passed as the alternative.
                val effect = target as EffectSpec.BlackBar
                val scope = p1 as DrawScope
                scope.drawRect(
                    toColorOr(
                        Color.Black,
                        effect.colour
                    )
                )

                // amount is the border thickness in pixels, so zero or negative draws no border.
                if (amount > 0f) {
                    // Cap the border so opposite edges never overlap.
                    val thick = run {
                        // Half the shorter side is the thickest border that fits; for a 100x40
                        // area maxT is 20, so an amount of 30 becomes 20.
                        val maxT = minOf(scope.size.width, scope.size.height) / 2f
                        if (amount > maxT) maxT else amount
                    }
                    // A stroke is centred on its path, so the rectangle is inset by half the
                    // thickness and shrunk by the full thickness; with thick 20 on 100x40 that
                    // gives topLeft (10,10) and size 80x20, and the outer edge lands exactly on
                    // the bounds.
                    scope.drawRect(
                        color = toColorOr(
                            Color.White,
                            effect.borderColour
                        ),
                        topLeft = Offset(thick / 2f, thick / 2f),
                        size = Size(
                            scope.size.width - thick, scope.size.height - thick
                        ),
                        style = Stroke(
                            width = thick
                        )
                    )
                }
            }

            1 -> {
                val effect = target as EffectSpec.Heartbeat
                val shader = p1 as RuntimeShader
                // bpm is held at 1 or more, and zoom, vignette and smoothness are clamped to 0..1,
                // while anchor takes amount unchanged.
                shader.setFloatUniform("bpm", ((effect.bpm)).coerceAtLeast(1.0f))
                shader.setFloatUniform("zoomK", effect.zoom.coerceIn(0f, 1f))
                shader.setFloatUniform("vigK", effect.vignette.coerceIn(0f, 1f))
                shader.setFloatUniform("smoothness", effect.smoothness.coerceIn(0f, 1f))
                shader.setFloatUniform("anchor", amount)
            }

            2 -> {
                val effect = target as EffectSpec.Scramble
                val shader = p1 as RuntimeShader
                // Block size is clamped to 2..256; speed is amount, unclamped.
                shader.setFloatUniform("block", effect.blockSize.coerceIn(2f, 256f))
                shader.setFloatUniform("speed", amount)
            }

            else -> {
                // x is the rect's left edge rounded and y is amount rounded, so left 12.6 with
                // amount 3.4 gives IntOffset(13, 3).
                val r = target as Rect
                p1 as Density
                return IntOffset(
                    r.left.roundToInt(),
                    ((amount)).roundToInt()
                )
            }
        }
        // The drawing and uniform branches have no value of their own and return Unit.
        return Unit
    }
}
