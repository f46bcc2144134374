/*
 * Re-invokes LabeledSlider for classId 0 or ContentShaderLayer otherwise, casting the untyped
 * captured arguments back to the types each takes.
 */
package com.ixlaren.drop.ui.components

import android.graphics.RuntimeShader
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect
import com.ixlaren.drop.core.capture.DetectionFrame
import androidx.compose.ui.Modifier
import com.ixlaren.drop.effects.ContentShaderLayer

/** Recompose callbacks that re-run [LabeledSlider] or [ContentShaderLayer] with the captured arguments. */
@Composable
fun KitLambda17(classId: Int, label: String, value: Float, onChange: ((Float) -> Unit), third: Any?, fourth: Any?, fifth: Any?) {
        when (classId) {
            0 -> {
                LabeledSlider(
                    label,
                    value,
                    onChange,
                    third as ClosedFloatingPointRange<Float>,
                    fourth as Modifier,
                    fifth as ((Float) -> String),
                )
            }

            else -> {
                // The slots are reordered here: label is the first argument, fifth, third and
                // fourth become the rect, frame and float suppliers, and onChange is cast to a
                // shader callback.
                ContentShaderLayer(
                    label,
                    fifth as (() -> Rect?),
                    third as (() -> DetectionFrame?),
                    fourth as (() -> Float),
                    value,
                    onChange as ((RuntimeShader) -> Unit),
                )
            }
        }
}
