/*
 * Holds the helpers that place effects over captured screen content. They pack colours, map anchor
 * names to Compose alignments, build FFI answer boxes, and clamp or convert rectangles between
 * overlay and bitmap coordinates. `program` wraps an effect body in an AGSL prelude that samples
 * the composited `layers` over `content` and separates text ink from its background.
 * `configureFilter` turns a `FilterSpec` into values for that prelude's uniforms. It writes every
 * uniform except `layerOrigin` and the `content` and `layers` shader inputs.
 */
package com.ixlaren.drop.effects

import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntRect
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.FilterSpec
import com.ixlaren.drop.core.model.TextDynamicsSpec
import com.ixlaren.drop.core.model.TextMaskFilter
import com.ixlaren.drop.core.model.TextReplacementSpec
import android.graphics.RuntimeShader
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.round
import kotlin.math.sin
import uniffi.drop_ffi.AnswerBox
import uniffi.drop_ffi.FfiPhrasePick
import uniffi.drop_ffi.FfiRetry

/**
 * Wraps a shader body in the text-isolation prelude, with the layer lookups shifted by
 * `layerOrigin` and `main` evaluating the body at the shifted point `p`.
 */
private fun program(body: String): String =
    "const bool textSelection=true;\nuniform float2 layerOrigin;\n" +
        "\nuniform shader content;\nuniform shader layers;\nuniform float4 rect;\nuniform float4 outputRect;\nuniform float4 grade;\nlayout(color) uniform half4 tint;\nuniform float4 motion;\nuniform float3 echo1;\nuniform float3 echo2;\nuniform float4 settings;\nuniform float blurRadius;\nuniform float envelope;\nuniform float2 viewport;\n\nbool inside(float2 p) { return all(greaterThanEqual(p, rect.xy)) && all(lessThan(p, rect.xy + rect.zw)); }\nfloat3 source(float2 p) {\n    p = clamp(p, outputRect.xy + .5, outputRect.xy + outputRect.zw - .5);\n    half4 above = layers.eval(p);\n    return toLinearSrgb(above.rgb + content.eval(p).rgb * (1.0 - above.a));\n}\nfloat channelMax(float3 v) { return max(max(v.x,v.y),v.z); }\nfloat colourDistance(float3 a, float3 b) { return channelMax(abs(a-b)); }\nfloat3 medianColour(float3 a, float3 b, float3 c) { return max(min(a,b),min(max(a,b),c)); }\nfloat4 borderSample(float2 p, float2 axis) {\n    float3 a=source(p-axis*2.0), b=source(p), c=source(p+axis*2.0);\n    float3 rgb=medianColour(a,b,c);\n    return float4(rgb,max(colourDistance(a,rgb),colourDistance(c,rgb)));\n}\nfloat inkCoverage(float3 delta, float3 bg) {\n    float3 capacity=max(dot(delta,float3(.2126,.7152,.0722))<0.0 ? bg : 1.0-bg,float3(.05));\n    return clamp(channelMax(abs(delta)/capacity),0.0,1.0);\n}\n// Match the desktop GPU isolation pass. Opposite borders may differ on a\n// gradient; uncertainty comes from nearby texture, not the overall colour change.\nfloat4 isolateText(float2 p) {\n    if (!inside(p)) return float4(source(p),0);\n    float topY=rect.y-1.5, bottomY=rect.y+rect.w+1.5;\n    float leftX=rect.x-1.5, rightX=rect.x+rect.z+1.5;\n    float4 top=borderSample(float2(p.x,topY),float2(1,0));\n    float4 bottom=borderSample(float2(p.x,bottomY),float2(1,0));\n    float4 left=borderSample(float2(leftX,p.y),float2(0,1));\n    float4 right=borderSample(float2(rightX,p.y),float2(0,1));\n    float4 vertical=mix(top,bottom,clamp((p.y-topY)/(bottomY-topY),0.0,1.0));\n    float4 horizontal=mix(left,right,clamp((p.x-leftX)/(rightX-leftX),0.0,1.0));\n    if (topY<.5) vertical=bottom;\n    if (bottomY>viewport.y-.5) vertical=top;\n    if (leftX<.5) horizontal=right;\n    if (rightX>viewport.x-.5) horizontal=left;\n    float4 model=vertical;\n    if (vertical.a>.04 && horizontal.a<vertical.a*.35) model=horizontal;\n    if (topY<.5 && bottomY>viewport.y-.5) model=horizontal;\n    float3 original=source(p);\n    bool flatBackground=vertical.a<.001 && horizontal.a<.001 &&\n        colourDistance(top.rgb,bottom.rgb)<.001 && colourDistance(left.rgb,right.rgb)<.001 &&\n        colourDistance(vertical.rgb,horizontal.rgb)<.001;\n    float threshold=flatBackground ? .002 : max(.02,model.a*2.5);\n    if (colourDistance(original,model.rgb)<=threshold) return float4(model.rgb,0);\n    if (colourDistance(original,horizontal.rgb)<=(flatBackground ? .002 : clamp(horizontal.a*2.5,.02,.08))) return float4(horizontal.rgb,0);\n    if (flatBackground) return float4(model.rgb,inkCoverage(original-model.rgb,model.rgb));\n    float3 bg=model.rgb, local=bg;\n    float radius=clamp(rect.w*.16,2.0,5.0), best=1e10;\n    for (int i=0;i<4;++i) {\n        float2 axis=float2(1,0);\n        if (i==1) axis=float2(0,1);\n        if (i==2) axis=float2(.7071,.7071);\n        if (i==3) axis=float2(.7071,-.7071);\n        float3 a=source(p-axis*radius), b=source(p+axis*radius);\n        float3 mean=(a+b)*.5;\n        float distance=colourDistance(mean,model.rgb);\n        float score=colourDistance(a,b)+distance*.5;\n        if (distance<max(.08,model.a*3.0) && score<best) {\n            best=score;\n            local=mean;\n        }\n    }\n    if (best<max(.06,model.a*2.0)) bg=mix(bg,local,.8);\n    float3 delta=original-bg;\n    float confidence=smoothstep(threshold,threshold+.035,channelMax(abs(delta)));\n    return float4(bg,inkCoverage(delta,bg)*confidence);\n}\nfloat4 foreground(float2 p, float4 data) {\n    if (data.a<.0001 || !inside(p)) return float4(0);\n    float3 delta=source(p)-data.rgb;\n    float confidence=clamp(data.a/max(inkCoverage(delta,data.rgb),.0001),0.0,1.0);\n    return float4(delta*confidence+data.rgb*data.a,data.a);\n}\nfloat4 selected(float2 p) {\n    if (!textSelection) return float4(source(p),1);\n    if (!inside(p)) return float4(0);\n    return foreground(p,isolateText(p));\n}\n"
            .replace("layers.eval(p)", "layers.eval(p-layerOrigin)") +
        "\nfloat4 decorationInk(float2 p,float4 data) {\n    if (data.a<.0001 || !inside(p)) return float4(0);\n    float3 delta=source(p)-data.rgb;\n    float raw=inkCoverage(delta,data.rgb), peak=raw;\n    float confidence=clamp(data.a/max(raw,.0001),0.0,1.0);\n    for (int y=-1;y<=1;++y) for (int x=-1;x<=1;++x) {\n        float2 at=p+float2(x,y);\n        if (inside(at)) peak=max(peak,inkCoverage(source(at)-data.rgb,data.rgb));\n    }\n    if (peak>=.15) data.a=raw/peak*confidence;\n    return float4(delta*confidence+data.rgb*data.a,data.a);\n}\n\nhalf4 main(float2 local) { float2 p=local+layerOrigin; " +
        body + " }\n"

/**
 * Clamps `fraction` to 0..1, scales it to a byte and puts it in the top eight bits, replacing any
 * alpha already in `colorRgb`; for example 0.5 gives 127.5, which rounds to 128 (0x80).
 */
private fun alpha(fraction: Float, colorRgb: Int): Int {
    val a = (fraction.coerceIn(0f, 1f) * 255f).roundToInt()
    return (a shl 24) or (colorRgb and 0x00FFFFFF)
}

/**
 * Matching is exact and case-sensitive, so any unlisted name, including an empty string, falls
 * through to `TopEnd`.
 */
internal fun anchorAlignment(anchor: String): Alignment = when (anchor) {
    "top_left" -> Alignment.TopStart
    "top" -> Alignment.TopCenter
    "centre" -> Alignment.Center
    "bottom_left" -> Alignment.BottomStart
    "bottom" -> Alignment.BottomCenter
    "bottom_right" -> Alignment.BottomEnd
    "left" -> Alignment.CenterStart
    "right" -> Alignment.CenterEnd
    else -> Alignment.TopEnd
}

/**
 * The `when` has no `else`, so these two branches must cover every `AnswerCover` subtype. The
 * `Long` stamp is reinterpreted bit for bit as the unsigned salt, so negative stamps become large
 * values.
 */
fun answerBox(spec: EffectSpec.AnswerCover, phrases: List<String>, stamp: Long): AnswerBox = when (spec) {
    is EffectSpec.WriteLines -> AnswerBox(
        phrases = phrases,
        salt = stamp.toULong(),
        repeatCount = spec.times.coerceIn(1, 100).toUInt(),
        caseSensitive = spec.caseMatch,
        retry = when (spec.retry) {
            "line" -> FfiRetry.LINE
            "all" -> FfiRetry.ALL
            else -> FfiRetry.OFF
        },
        pick = if (spec.pick == "line") FfiPhrasePick.LINE else FfiPhrasePick.TASK,
    )
    is EffectSpec.TypeToUnlock -> AnswerBox(
        phrases = phrases,
        salt = stamp.toULong(),
        repeatCount = 1u,
        caseSensitive = spec.caseMatch,
        retry = if (spec.retry) FfiRetry.LINE else FfiRetry.OFF,
        pick = FfiPhrasePick.TASK,
    )
}

/** Bounds of a decoration kept fully inside the overlay's drawing area. */
internal fun boundedPatch(source: Rect, width: Float, height: Float): Rect {
    // Grows the source by 6 px on every side, rounds outward to whole pixels, then clamps to the
    // area. With width 100, left 3.4 becomes floor(-2.6) = -3 and clamps to 0, and right 97.2
    // becomes ceil(103.2) = 104 and clamps to 100. A source entirely outside the area collapses to
    // an empty rectangle.
    val inflate = 6f
    return Rect(
        floor(source.left - inflate).coerceIn(0f, width),
        floor(source.top - inflate).coerceIn(0f, height),
        ceil(source.right + inflate).coerceIn(0f, width),
        ceil(source.bottom + inflate).coerceIn(0f, height),
    )
}

/** Map an overlay rectangle back to a validated rectangle of the bitmap. */
fun DetectionFrame.bitmapRectFor(region: Rect): IntRect? {
    val bitmap = bitmap
    // A recycled bitmap has no pixels to read, so no rectangle is returned.
    if (bitmap.isRecycled) return null
    val scale = toScreenScale
    // Rejecting a non-positive scale keeps the division below from producing infinities or
    // flipping the rectangle.
    if (scale <= 0f) return null
    val inverse = 1f / scale
    // Edges round outward so the bitmap rectangle covers the whole region. With scale 2, a left of
    // 10.5 gives floor(5.25) = 5, and a right of 31 gives ceil(15.5) = 16.
    val left = kotlin.math.floor(region.left * inverse).toInt().coerceIn(0, bitmap.width)
    val top = kotlin.math.floor(region.top * inverse).toInt().coerceIn(0, bitmap.height)
    val right = kotlin.math.ceil(region.right * inverse).toInt().coerceIn(0, bitmap.width)
    val bottom = kotlin.math.ceil(region.bottom * inverse).toInt().coerceIn(0, bitmap.height)
    // A region wholly off the bitmap clamps to zero width or height and is reported as null.
    if (right - left <= 0 || bottom - top <= 0) return null
    return IntRect(left = left, top = top, right = right, bottom = bottom)
}

/**
 * Each variant sets only the values it uses, leaves the rest at neutral defaults, and returns a
 * padding distance. For text specs, that padding widens the area the shader may sample. Every
 * uniform is then written, so values left over from an earlier call on the same shader are
 * overwritten.
 */
fun RuntimeShader.configureFilter(
    spec: FilterSpec,
    rect: Rect,
    width: Float,
    height: Float,
    progress: Float,
    intensity: Float,
    seed: Long,
) {
    val outputRight = width
    val outputBottom = height
    // -1 is 0xFFFFFFFF, opaque white, which is kept when a spec's colour fails to parse.
    var tintArgb = -1
    var exposure = 1f; var contrast = 1f; var saturation = 1f
    var tintAmount = 0f
    var offsetX = 0f; var offsetY = 0f; var rotationCos = 1f; var rotationSin = 0f
    var blur = 0f; var strength = 0f; var blurRadius = 0f
    val offset1 = FloatArray(3); val offset2 = FloatArray(3)
    // `ring` tells the shader which variant is running: 0 for colour correction, then 1 to 4 for
    // glow, sway, jitter and hypnosis.
    var ring = 0f; val blurScale = if (spec.text) 0.5f else 0.04f
    var amountScale = if (spec.text) 0.25f else 0.025f
    // Sizes scale with the shorter side. For a 200×40 text rect: scale 40, amountScale 0.25×40 =
    // 10, blurBase 0.5×40 = 20.
    val scale = min(rect.width, rect.height)
    amountScale *= scale
    val blurBase = blurScale * scale
    val padding = when (spec) {
        is FilterSpec.ColorCorrection -> {
            exposure = spec.brightness
            contrast = spec.contrast
            saturation = spec.saturation
            tintAmount = spec.tint_strength
            val color = spec.tint.argb()
            if (color != null) tintArgb = color
            2f
        }
        is FilterSpec.Glow -> {
            ring = 1f
            strength = spec.strength
            val color = spec.color.argb()
            if (color != null) tintArgb = color
            // The radius never drops below half a pixel. With blurBase 20 and a spec radius of 0.1
            // it is 2, so the padding is 6.
            blurRadius = max(0.5f, blurBase * spec.radius)
            3f * blurRadius
        }
        is FilterSpec.Sway -> {
            ring = 2f
            // One full swing takes 5/speed units of progress, and the tilt peaks at ±`spec.angle`
            // degrees, converted to radians.
            val oscillation = sin((progress * spec.speed / 5f) * 2f * PI.toFloat())
            val tilt = oscillation * spec.angle * PI.toFloat() / 180f
            rotationCos = cos(tilt)
            rotationSin = sin(tilt)
            val range = max(rect.width, rect.height)
            // The padding allows for the largest tilt. Rising edges reach sin(angle)×longer side,
            // and the corners drop by (1−cos(angle))×shorter side; at 90° that is the full longer
            // side plus the full shorter side, halved, plus 2.
            val raise = abs(sin(spec.angle * PI.toFloat() / 180f)) * range
            val drop = (1f - cos(spec.angle * PI.toFloat() / 180f)) * scale
            2f + 0.5f * (raise + drop)
        }
        is FilterSpec.Jitter -> {
            ring = 3f
            // A negative progress leaves both offsets at zero while the padding is still reserved.
            if (progress >= 0f) {
                val samples = 3uL
                // Progress is truncated to whole steps, so the offset holds between integer
                // values. The product wraps on overflow, and `seed` shifts the whole sequence.
                val mixed = progress.toLong() * -7046029254386353131L + seed
                // Unsigned remainder of the mixed hash picks -1, 0 or 1 per axis.
                val xValue = ((mixed xor (mixed ushr 32)).toULong() % samples).toInt() - 1
                // The step is at least 1 px even for tiny amounts. The y step below is 1.5 times
                // larger.
                offsetX = xValue.toFloat() * max(1f, round(spec.amount * amountScale))
                val yValue = ((mixed.rotateLeft(19) xor (mixed ushr 17)).toULong() % samples).toInt() - 1
                offsetY = yValue.toFloat() *
                    max(1f, round(1.5f * (spec.amount * amountScale)))
            }
            2f + 1.5f * (spec.amount * amountScale)
        }
        is FilterSpec.Hypnosis -> {
            ring = 4f
            blur = blurBase * spec.main_blur
            tintAmount = spec.tint_strength
            val color = spec.tint.argb()
            if (color != null) tintArgb = color
            val ringRadius = spec.amount * amountScale
            // The lead is capped at 0.125 in absolute terms. Speed 0.5 gives 0.25, speed 0.1 gives
            // 1, and zero or negative speed disables it rather than dividing by zero.
            val ringLead = if (spec.speed > 0f) min(0.125f, spec.speed) / spec.speed else 0f
            // One orbit takes 3/speed units of progress. Subtracting lead×sin(cycle) makes the
            // angular rate uneven along the orbit.
            val cycle = progress * spec.speed / 3f * 2f * PI.toFloat()
            // Phase starts at 5π/4.
            val phase = cycle - ringLead * sin(cycle) + 3.926991f
            offsetX = cos(phase) * ringRadius
            offsetY = sin(phase) * ringRadius
            // The two echoes trail the main offset by 1.7 and 4.2 radians on an orbit 2.5 times
            // wider. Their third component is opacity, with the second echo at 70 % of the first.
            offset1[0] = cos(phase + 1.7f) * ringRadius * 2.5f
            offset1[1] = sin(phase + 1.7f) * ringRadius * 2.5f
            offset1[2] = spec.echo_opacity
            offset2[0] = cos(phase + 4.2f) * ringRadius * 2.5f
            offset2[1] = sin(phase + 4.2f) * ringRadius * 2.5f
            offset2[2] = spec.echo_opacity * 0.7f
            blurRadius = max(0.5f, blurBase * spec.echo_blur)
            // The padding covers the main blur twice, the widest echo orbit, and three echo blur
            // radii.
            blur * 2f + (ringRadius * 2.5f + 3f * blurRadius)
        }
        is TextReplacementSpec, is TextMaskFilter, is TextDynamicsSpec ->
            error("Text decorations use their native graph")
    }
    // Non-text filters get no padding, so the output rect is just `rect` rounded outward. For
    // text, the padding is kept between 2 and 512 px.
    val blurPadding = if (spec.text) padding.coerceIn(2f, 512f) else 0f
    val paddedLeft = max(0f, floor(rect.left - blurPadding))
    val paddedTop = max(0f, floor(rect.top - blurPadding))
    val paddedRight = min(outputRight, ceil(rect.right + blurPadding))
    val paddedBottom = min(outputBottom, ceil(rect.bottom + blurPadding))
    // `rect` stays unrounded because the shader's `inside` test and its border sampling positions
    // use these exact edges.
    setFloatUniform(
        "rect",
        rect.left,
        rect.top,
        rect.right - rect.left,
        rect.bottom - rect.top,
    )
    // The shader's `source` clamps every sample to half a pixel inside this rectangle. The
    // `max(0f, …)` guards keep the size from going negative when `rect` lies beyond the output.
    setFloatUniform(
        "outputRect",
        paddedLeft,
        paddedTop,
        max(0f, paddedRight - paddedLeft),
        max(0f, paddedBottom - paddedTop),
    )
    // `isolateText` compares border positions against the viewport to fall back to the opposite
    // border at screen edges.
    setFloatUniform("viewport", width, height)
    setFloatUniform(
        "grade",
        exposure,
        contrast,
        saturation,
        tintAmount,
    )
    // The shader declares `tint` with `layout(color)`, so it must be set as a colour, not as four
    // floats.
    setColorUniform("tint", tintArgb)
    setFloatUniform("motion", offsetX, offsetY, rotationCos, rotationSin)
    setFloatUniform("echo1", offset1)
    setFloatUniform("echo2", offset2)
    // Packed as variant selector, text flag (1 or 0), main blur and glow strength.
    setFloatUniform(
        "settings",
        ring,
        if (spec.text) 1f else 0f,
        blur,
        strength,
    )
    setFloatUniform("blurRadius", blurRadius)
    // `intensity` is passed through unchanged as the shader's `envelope`.
    setFloatUniform("envelope", intensity)
}

/**
 * A measured rectangle wins. If there is no measurer, or it returns null, the full screen size of
 * `frame` is used, and the result is null only when both are missing.
 */
internal fun contentRect(measure: (() -> Rect?)?, frame: DetectionFrame?): Rect? =
    measure?.invoke()
        ?: frame?.let { Rect(0f, 0f, it.screenWidth.toFloat(), it.screenHeight.toFloat()) }
