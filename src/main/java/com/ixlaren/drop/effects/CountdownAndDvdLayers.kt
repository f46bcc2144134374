/*
 * Draws three full-screen effect layers: a countdown overlay, a doubled-image shader and a
 * bouncing circle. The countdown layer stacks an optional blurred backdrop, a translucent black
 * scrim and a centered card. The card recomputes its seconds from countdownSeconds and the
 * effect's end time once a second while motion is enabled. The double-vision layer hands an AGSL
 * shader to ContentShaderLayer with its time held at zero unless usesClock allows the clock. The
 * bouncing layer reads its time state only while drawing.
 */
package com.ixlaren.drop.effects

import android.graphics.RuntimeShader
import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.geometry.Rect
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.model.EffectSpec
import kotlinx.coroutines.delay

/** Centered m:ss readout of the time left on the countdown. */
@Composable
fun CountdownCard(countdown: EffectSpec.Countdown) {
    val endsAt = LocalEffectEndsAtMs.current
    // Remembered without a key, so a new endsAt keeps the start time taken on first composition.
    val startMs = remember { SystemClock.elapsedRealtime() }
    // Keyed on endsAt, so a new end time rebuilds the state with a fresh initial count.
    val secondsState = remember(endsAt) {
        mutableLongStateOf(countdownSeconds(endsAt, startMs, SystemClock.elapsedRealtime()))
    }
    if (LocalEffectMotion.current) {
        // Ticks the remaining seconds down while motion is enabled.
        LaunchedEffect(endsAt) {
            // With no end time nothing ticks, and the count keeps its initial value.
            if (endsAt == null) return@LaunchedEffect
            while (true) {
                val seconds = countdownSeconds(endsAt, startMs, SystemClock.elapsedRealtime())
                secondsState.longValue = seconds
                // The loop ends once the count reaches zero or less, so no further ticks are
                // scheduled.
                if (seconds <= 0L) break
                // Each pass recomputes from the clock, so a late wake-up does not carry error into
                // later ticks.
                delay(1000L)
            }
        }
    }
    val seconds = secondsState.longValue
    // For example, 125 seconds gives 2 and 5, shown as "2:05".
    val text = "%d:%02d".format(seconds / 60, seconds % 60)
    val colour = countdown.textColour.toColorOr(Color.White)
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            BasicText(text = countdown.label, style = TextStyle(color = colour))
            BasicText(text = text, style = TextStyle(color = colour))
        }
    }
}

@Composable
fun CountdownLayer(countdown: EffectSpec.Countdown, content: (() -> Rect?)?, frame: () -> DetectionFrame?) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Box children draw in order, so the backdrop sits under the scrim and the card.
        if (countdown.blurUnder) {
            BlurredBackdrop(content, frame, 24f)
        }
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f), RectangleShape),
        )
        CountdownCard(countdown)
    }
}

@Composable
fun DoubleVisionLayer(
    spec: EffectSpec.DoubleVision,
    content: (() -> Rect?)?,
    frame: () -> DetectionFrame?,
    timeSec: State<Float>,
) {
    val usesClock = usesClock(spec)
    // The value is read only when the lambda is called, not during composition.
    val sampling = remember(timeSec, usesClock) {
        { if (usesClock) timeSec.value else 0f }
    }
    // Opacity is clamped first, so 1.5 becomes 1 and then 0.85; the layer never exceeds 0.85
    // alpha.
    val alpha = spec.opacity.coerceIn(0f, 1f) * 0.85f
    val uniforms = remember(spec) {
        { shader: RuntimeShader ->
            shader.setFloatUniform("strength", spec.strength)
            shader.setFloatUniform("speed", spec.speed)
        }
    }
    // The shader averages two samples offset in opposite directions. The breathe factor swings
    // between 0.2 and 1.0. The vertical offset is scaled to 0.35 of the horizontal. Samples are
    // clamped inside the content, and the output alpha is always 1.
    ContentShaderLayer(
        shader = """
uniform shader content;
uniform float2 size;
uniform float time;
uniform float strength;
uniform float speed;

half4 main(float2 fragCoord) {
    float breathe = 0.2 + 0.8 * (0.5 + 0.5 * sin(time * speed * 0.8));
    float ang = time * speed * 0.21;
    float2 dir = float2(cos(ang), 0.35 * sin(ang));
    float2 off = dir * strength * 0.045 * breathe * size;
    half3 g1 = content.eval(clamp(fragCoord + off, float2(0.0), size - 1.0)).rgb;
    half3 g2 = content.eval(clamp(fragCoord - off, float2(0.0), size - 1.0)).rgb;
    return half4(half(0.5) * (g1 + g2), 1.0);
}
""",
        content = content,
        frame = frame,
        timeSource = sampling,
        alpha = alpha,
        setUniforms = uniforms,
    )
}

/** A DVD-style logo bouncing off the screen edges, driven by [state]'s time in seconds. */
@Composable
fun DvdVideoLayer(spec: EffectSpec.DvdVideo, state: State<Float>) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // state.value is read in the draw lambda, so each new time only redraws.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The circle's diameter is a fifth of the shorter side.
            val logo = size.minDimension / 5f
            // The circle travels 120 pixels per second per unit of speed.
            val distance = state.value * spec.speed * 120f
            // The floor of 1 keeps the modulus non-zero when the screen is no larger than the
            // circle.
            val spanX = (size.width - logo).coerceAtLeast(1f)
            val spanY = (size.height - logo).coerceAtLeast(1f)
            val px = distance % (2f * spanX)
            // Vertical motion runs at 0.75 of horizontal, so the path is not a fixed diagonal.
            val py = (distance * 0.75f) % (2f * spanY)
            // This folds distance into a back-and-forth path. With spanX 400 and distance 600, px
            // is 600 and x is 200, moving back toward the left edge.
            val x = if (px < spanX) px else 2f * spanX - px
            val y = if (py < spanY) py else 2f * spanY - py
            drawCircle(
                color = Color.White,
                radius = logo / 2f,
                center = Offset(x + logo / 2f, y + logo / 2f),
            )
        }
    }
}
