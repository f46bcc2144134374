/*
 * Draws full-screen pulsing and hypnotic effects with AGSL runtime shaders in Compose. Each effect
 * composable turns its spec into shader uniforms. HypnoShaderLayer owns a remembered shader and
 * brush, sets the shared uniforms (time, resolution, two colours) inside drawBehind, then runs the
 * effect's own setter and fills the box. The heartbeat layer instead hands its uniform setter and
 * a time lambda to ContentShaderLayer, whose shader samples a content image. The clock is read
 * only in draw or deferred lambdas, so ticking time redraws without recomposing these composables.
 */
package com.ixlaren.drop.effects

import androidx.compose.ui.geometry.Rect
import com.ixlaren.drop.core.capture.DetectionFrame
import android.graphics.RuntimeShader
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.HexColor

/**
 * Zooms and vignettes captured content in time with a heartbeat whose rate comes from spec.bpm.
 */
@Composable
fun HeartbeatLayer(
    spec: EffectSpec.Heartbeat,
    content: (() -> Rect?)?,
    frame: () -> DetectionFrame?,
    timeSec: State<Float>,
) {
    // The beat phase counts from the moment the layer first composed; read without observing.
    val anchor = remember { Snapshot.withoutReadObservation { timeSec.value } }
    // The setter is rebuilt only when spec changes. The anchor stays fixed, so the shader's phase
    // is time minus anchor. For example, at 60 bpm, 1.5 s after the anchor gives q = fract(1.5) =
    // 0.5, just past the second bump at 0.32.
    val uniforms = remember(spec) {
        { shader: RuntimeShader ->
            shader.setFloatUniform("bpm", spec.bpm.toFloat())
            shader.setFloatUniform("zoomK", spec.zoom.toFloat())
            shader.setFloatUniform("vigK", spec.vignette.toFloat())
            shader.setFloatUniform("smoothness", spec.smoothness.toFloat())
            shader.setFloatUniform("anchor", anchor)
        }
    }
    // Time is passed as a lambda, so timeSec is not read during this composition.
    ContentShaderLayer(HEARTBEAT_AGSL, content, frame, { timeSec.value }, setUniforms = uniforms)
}

/**
 * Generic full-screen pattern layer; the shader source must declare time, resolution, colour1 and
 * colour2 plus whatever setUniforms writes.
 */
@Composable
fun HypnoShaderLayer(
    shaderSource: String,
    colour1Hex: HexColor,
    colour2Hex: HexColor,
    opacity: Float,
    state: State<Float>,
    usesClock: Boolean,
    /** Sets the effect's own uniforms before each draw. */
    setUniforms: (RuntimeShader) -> Unit,
) {
    // The shader is recompiled only when the source text changes, and the brush follows the
    // shader.
    val shader = remember(shaderSource) { RuntimeShader(shaderSource) }
    val brush = remember(shader) { FixedShaderBrush(shader) }
    // If argb() returns null, fixed fallback colours are used instead.
    val c1 = (colour1Hex.argb() ?: 0xFFFF00AA.toInt())
    val c2 = (colour2Hex.argb() ?: 0xFF000000.toInt())
    Box(Modifier.fillMaxSize().drawBehind {
        // With the clock off, time is pinned at 0 and the pattern stands still. Reading state here
        // subscribes only the draw phase.
        shader.setFloatUniform("time", if (usesClock) state.value else 0f)
        // Resolution is the box size in pixels; the shaders centre on it and scale by its short
        // side.
        shader.setFloatUniform("resolution", this.size.width, this.size.height)
        shader.setColorUniform("colour1", c1)
        shader.setColorUniform("colour2", c2)
        // Runs after the shared uniforms, so an effect setter writing the same name wins.
        setUniforms(shader)
        // Opacity scales the whole shader output on top of any alpha the shader returns.
        drawRect(brush, alpha = opacity)
    })
}

@Composable
fun HypnoPinwheelLayer(pinwheel: EffectSpec.HypnoPinwheel, frame: State<Float>) {
    // Uniform names here must match those declared in PINWHEEL_AGSL; RuntimeShader rejects names
    // it does not declare.
    HypnoShaderLayer(
        PINWHEEL_AGSL, pinwheel.colour1, pinwheel.colour2, pinwheel.opacity, frame, usesClock(pinwheel)
    ) { shader ->
        shader.setFloatUniform("thickness", pinwheel.thickness.toFloat())
        shader.setFloatUniform("blades", pinwheel.blades.toFloat())
        shader.setFloatUniform("curve", pinwheel.curve.toFloat())
        shader.setFloatUniform("speed", pinwheel.speed.toFloat())
    }
}

@Composable
fun HypnoRingsLayer(rings: EffectSpec.HypnoRings, frame: State<Float>) {
    HypnoShaderLayer(
        RINGS_AGSL, rings.colour1, rings.colour2, rings.opacity, frame, usesClock(rings)
    ) { shader ->
        shader.setFloatUniform("thickness", rings.thickness.toFloat())
        shader.setFloatUniform("speed", rings.speed.toFloat())
        // The shader mixes between -1 and 1 with this value, so 1 selects inward motion and 0
        // outward.
        shader.setFloatUniform("inward", if (rings.inward) 1f else 0f)
    }
}

@Composable
fun HypnoSpiralLayer(spiral: EffectSpec.HypnoSpiral, state: State<Float>) {
    // No key is needed because the source is a constant.
    val shader = remember { RuntimeShader(SPIRAL_AGSL) }
    val brush = remember(shader) { FixedShaderBrush(shader) }
    val c1 = (spiral.colour1.argb() ?: 0xFFFF00AA.toInt())
    val c2 = (spiral.colour2.argb() ?: 0xFF000000.toInt())
    val alive = usesClock(spiral)
    // The draw lambda is rebuilt whenever any captured input changes, including the spec itself.
    val draw = remember(shader, alive, state, c1, c2, spiral, brush) { HypnoSpiralDrawLambda(shader, alive, state, c1, c2, spiral, brush) }
    Box(Modifier.fillMaxSize().drawBehind(draw))
}

/**
 * If zoomK is above 0, content is magnified toward the centre and darkened at the edges; otherwise
 * only a black vignette with alpha 1 - vig is returned. At pulse 1 and zoomK 1, zoom = 0.96, so
 * samples come about 4% closer to the centre.
 */
private const val HEARTBEAT_AGSL = """
uniform shader content;
uniform float2 size;
uniform float time;
uniform float bpm;
uniform float zoomK;
uniform float vigK;
uniform float smoothness;
uniform float anchor;

float heartEnv(float q, float s) {
    // Two decaying bumps per beat: S1 at phase 0, a softer S2 at 0.32;
    // smoothness slows the decays and melts toward a plain cosine swell.
    float lub = exp(-q * mix(16.0, 6.0, s));
    float dub = step(0.32, q) * exp(-(q - 0.32) * mix(20.0, 8.0, s)) * 0.55;
    float sharp = min(lub + dub, 1.0);
    float soft = 0.5 + 0.5 * cos(q * 6.2831853);
    return mix(sharp, soft, s * 0.6);
}

half4 main(float2 fragCoord) {
    float beats = max(bpm, 1.0) / 60.0;
    float q = fract(max(time - anchor, 0.0) * beats);
    float pulse = heartEnv(q, smoothness);
    float2 centre = size * 0.5;
    float zoom = 1.0 - 0.04 * zoomK * pulse;
    float2 uv = centre + (fragCoord - centre) * zoom;
    half3 zoomed = content.eval(clamp(uv, float2(0.0), size - 1.0)).rgb;
    // Desktop's radius, in units of the short side (the height on a monitor),
    // so a portrait phone gets the same ring.
    float r = length((fragCoord - centre) * 2.0 / max(min(size.x, size.y), 1.0));
    float vig = 1.0 - vigK * (0.18 + 0.30 * pulse) * smoothstep(0.5, 1.3, r);
    if (zoomK > 0.0) {
        half3 punch = zoomed * half(vig) * half(1.0 + 0.08 * zoomK * pulse);
        return half4(clamp(punch, half3(0.0), half3(1.0)), 1.0);
    }
    return half4(0.0, 0.0, 0.0, half(1.0 - vig));
}
"""

/**
 * Each pixel picks colour1 or colour2 by a log-spiral band. When aberration is above 0, red and
 * blue are re-sampled at offsets that either follow a fixed angle (abMode above 0.5) or point away
 * from an orbiting point. The result is premultiplied by alpha.
 */
private const val SPIRAL_AGSL = """
uniform float2 resolution;
uniform float time;
layout(color) uniform half4 colour1;
layout(color) uniform half4 colour2;
uniform float thickness;
uniform float speed;
uniform float arms;
uniform float twist;
uniform float flow;
uniform float aberration;
uniform float abMode;
uniform float abAngle;
uniform float2 abPoint;
uniform float abOrbit;
uniform float abPulse;
uniform float blurInner;
uniform float blurOuter;

float band(float2 uv) {
    float r = length(uv);
    float angle = atan(uv.y, uv.x);
    // Classic log-spiral: arm phase = angle/2pi + log(r), drifting with time.
    float turns = angle * 0.15915494 * arms * 0.5 + log(max(r, 1e-4)) * 0.75 * twist - flow * time * speed * 0.4;
    float f = fract(turns * 2.0);
    // Edge softness from the centre's to the corners' (a floor keeps the edges apart).
    float corner = length(0.5 * resolution) / min(resolution.x, resolution.y);
    float aa = max(mix(blurInner, blurOuter, clamp(r / corner, 0.0, 1.0)), 0.001);
    return 1.0 - smoothstep(thickness - aa, thickness + aa, f);
}

half4 main(float2 fragCoord) {
    float2 uv = (fragCoord - 0.5 * resolution) / min(resolution.x, resolution.y);
    half4 c = mix(colour2, colour1, half4(half(band(uv))));
    if (aberration > 0.0) {
        // A pulse fades the split from its strength to none and back.
        float ab = abPulse > 0.0 ? aberration * (0.5 + 0.5 * cos(6.2831853 * fract(time * abPulse))) : aberration;
        float2 off = float2(0.0);
        if (abMode > 0.5) {
            off = float2(cos(abAngle), sin(abAngle)) * ab * 0.03;
        } else {
            float a = time * abOrbit;
            float2 pt = float2(abPoint.x * cos(a) - abPoint.y * sin(a), abPoint.x * sin(a) + abPoint.y * cos(a));
            off = (uv - pt) * ab * 0.09;
        }
        half4 cr = mix(colour2, colour1, half4(half(band(uv + off))));
        half4 cb = mix(colour2, colour1, half4(half(band(uv - off))));
        c = half4(cr.r, c.g, cb.b, (cr.a + c.a + cb.a) * half(0.33333333));
    }
    return half4(c.rgb * c.a, c.a);
}
"""

/**
 * Phase runs from 0 to blades over one turn, so blades = 4 gives four wedges. Thickness is the
 * fraction of each wedge drawn in colour1; for example, 0.5 gives equal halves. The output is
 * always opaque.
 */
private const val PINWHEEL_AGSL = """
uniform float2 resolution;
uniform float time;
layout(color) uniform half4 colour1;
layout(color) uniform half4 colour2;
uniform float thickness;
uniform float blades;
uniform float curve;
uniform float speed;

half4 main(float2 fragCoord) {
    float2 uv = (fragCoord - 0.5 * resolution) / min(resolution.x, resolution.y);
    float r = length(uv);
    float angle = atan(uv.y, uv.x);
    // Bending is a radius-dependent twist of the wedge angle; no term drifts with r*time,
    // so the whole figure turns as one rigid body.
    float bend = curve * 3.0 * log(max(r, 1e-3) + 1.0);
    float phase = (angle + bend + time * speed) * 0.15915494 * max(blades, 1.0);
    float f = fract(phase);
    float aa = 0.02;
    float m = 1.0 - smoothstep(thickness - aa, thickness + aa, f);
    half4 c = mix(colour2, colour1, half4(half(m)));
    return half4(c.rgb, 1.0);
}
"""

/**
 * Coordinates are scaled by the short side, so r = 0.5 at the short edge gives 3 rings. With
 * inward = 1, a fixed phase moves to smaller r as time grows, so the rings travel toward the
 * centre.
 */
private const val RINGS_AGSL = """
uniform float2 resolution;
uniform float time;
layout(color) uniform half4 colour1;
layout(color) uniform half4 colour2;
uniform float thickness;
uniform float speed;
uniform float inward;

half4 main(float2 fragCoord) {
    float2 uv = (fragCoord - 0.5 * resolution) / min(resolution.x, resolution.y);
    float r = length(uv);
    float dir = mix(-1.0, 1.0, inward);
    float f = fract(r * 6.0 + dir * time * speed * 0.5);
    float aa = 0.03;
    float m = 1.0 - smoothstep(thickness - aa, thickness + aa, f);
    half4 c = mix(colour2, colour1, half4(half(m)));
    return half4(c.rgb, 1.0);
}
"""
