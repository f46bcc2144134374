/*
 * Builds two full-size Compose layers that paint through remembered drawBehind lambdas.
 * SolidBarLayer gets its lambda from barLayerDrawer. StrobeClearLayer compiles an edge-feather
 * mask shader, wraps it in FixedShaderBrush, and passes it with a clock-derived strobe weight and
 * the caller's alpha to eraserLayersDraw.
 */
package com.ixlaren.drop.effects

import android.graphics.RuntimeShader
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import com.ixlaren.drop.core.model.EffectSpec

@Composable
fun SolidBarLayer(spec: EffectSpec.BlackBar) {
    val borderPx = spec.borderPx
    val drawBar = remember(spec, borderPx) {
        barLayerDrawer(spec, borderPx)
    }
    Box(modifier = Modifier.fillMaxSize().drawBehind(drawBar))
}

@Composable
fun StrobeClearLayer(
    spec: EffectSpec.StrobeClear,
    alpha: () -> Float,
    timeSec: State<Float>
) {
    // Alpha mask that fades in from the edges over `feather` pixels, scaled by `strength`.
    val render = remember {
        // Feather is capped at half the shorter side. On 200x100 with feather 80, f is 50, so a
        // pixel 10px from an edge gets 10/50 = 0.2, scaled by the clamped strength.
        RuntimeShader("\nuniform float2 size;\nuniform float feather;\nuniform float strength;\n\nhalf4 main(float2 fragCoord) {\n    float f = clamp(feather, 0.0, max(min(size.x, size.y) * 0.5, 0.0));\n    float dx = min(fragCoord.x, size.x - fragCoord.x);\n    float dy = min(fragCoord.y, size.y - fragCoord.y);\n    float d = min(dx, dy);\n    float a = f <= 0.0 ? 1.0 : clamp(d / f, 0.0, 1.0);\n    a *= clamp(strength, 0.0, 1.0);\n    half h = half(a);\n    return half4(h, h, h, h);\n}\n")
    }
    val erasers = remember(render) { FixedShaderBrush(render) }
    val startRealtimeSec = remember {
        // Read once without subscribing, so clock ticks don't recompose this function and the
        // start time stays fixed.
        Snapshot.withoutReadObservation { timeSec.value }
    }
    // 45 becomes 30; -2 becomes 0.
    val strobeHz = spec.hz.coerceIn(0f, 30f)
    val needsClock = usesClock(spec)

    // Strobe weight derived from the clock; the state is read inside the
    // eraser draw block so only the draw phase reacts to it.
    val strobeAlpha = remember(timeSec, strobeHz) {
        derivedStateOf {
            eraserLayersAlpha(timeSec, startRealtimeSec, strobeHz)
        }
    }
    // A new alpha lambda instance rebuilds this drawer.
    val drawStrobeClear = remember(needsClock, strobeAlpha, render, alpha, erasers) {
        eraserLayersDraw(needsClock, strobeAlpha, render, alpha, erasers)
    }
    Box(modifier = Modifier.fillMaxSize().drawBehind(drawStrobeClear))
}
