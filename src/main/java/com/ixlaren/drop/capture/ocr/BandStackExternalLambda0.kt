/*
 * Applies the captured float to the argument in the way the class id selects. It can shift a rect
 * down, format an index range as scaled bounds, compute an edge-fade colour, set blur, scale,
 * slide or rotation on a graphics layer, or replace the settings opacity or threshold.
 * Graphics-layer bodies return Unit.
 */
package com.ixlaren.drop.capture.ocr

import android.graphics.RenderEffect
import android.graphics.Shader
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import com.google.android.gms.common.api.Api
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.DropRect
import com.ixlaren.drop.effects.alpha
import kotlin.math.abs

/** Shared one-argument lambda; [classId] picks the body that runs with the captured [value]. */
class BandStackExternalLambda0(val value: Float, val classId: Int) : Function1<Any?, Any?> {

    /**
     * Always selects body 1, the range formatter.
     */
    constructor(tracking: OcrTracking, value: Float) : this(value, 1)

    public override fun invoke(obj: Any?): Any? {
        when (classId) {
            0 -> {
                val rect = obj as DropRect
                return rect.copy(y = rect.y + value)
            }
            1 -> {
                val range = obj as IntRange
                // The range end is inclusive, so one is added to get the exclusive bound. For
                // example, 2..4 with value 10 formats 20 and 50.
                return "${OcrTracking.fmt(range.first * value)}-${OcrTracking.fmt((range.last + 1) * value)}"
            }
            2 -> {
                val position = obj as Float
                // Maps position to its distance from the centre (0.5 gives 0, either end gives 1),
                // then rescales so the fade starts only past value. With value 0.5, position 0.9
                // gives 0.6.
                val edge = ((abs(position * 2 - 1) - value) / (1f - value)).coerceIn(0f, 1f)
                // Inverted smoothstep, black at up to 34% alpha
                return alpha((1 - (3 - 2 * edge) * (edge * edge)) * 0.34f, -16777216)
            }
            3 -> {
                val scope = obj as GraphicsLayerScope
                scope.clip = true
                val effect = RenderEffect.createBlurEffect(value, value, Shader.TileMode.CLAMP)
                scope.renderEffect = Api(effect)
                return Unit
            }
            4 -> {
                val scope = obj as GraphicsLayerScope
                scope.scaleX = value
                scope.scaleY = value
                // Scales from the top-left corner rather than the centre.
                scope.transformOrigin = TransformOrigin(0f, 0f)
                return Unit
            }
            5 -> {
                val scope = obj as GraphicsLayerScope
                // Value 0 places the layer 36 density units up, and value 1 places it 20 units
                // down.
                scope.translationY = scope.density * 56 * value - scope.density * 36
                scope.alpha = if (value > 1f) 1f else value
                return Unit
            }
            6 -> {
                val scope = obj as GraphicsLayerScope
                scope.rotationZ = value * 270f
                return Unit
            }
            7 -> {
                val settings = obj as SettingsRepository.Settings
                return settings.copy(opacity = value)
            }
            else -> {
                val settings = obj as SettingsRepository.Settings
                return settings.copy(threshold = value)
            }
        }
    }
}
