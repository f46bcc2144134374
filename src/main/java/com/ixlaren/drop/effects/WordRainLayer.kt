/*
 * Draws a full-size layer in which copies of one word fall in columns. The word is drawn once into
 * a bitmap, which a runtime shader samples; the per-column speed, phase and which copies appear
 * all come from a hash in the shader. The bitmap, shader and brush are each remembered, keyed on
 * the one before, so a bitmap change rebuilds the shader and the brush after it. On each draw the
 * time, speed and density uniforms are set before the rectangle is filled. `chain` places the
 * shader's effect on the output of another RenderEffect. `input` builds AGSL source by placing a
 * given string as the body of `main` after a fixed prelude of uniforms and helpers.
 */
package com.ixlaren.drop.effects

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.graphics.Typeface
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import com.ixlaren.drop.core.model.EffectSpec.WordRain
import kotlin.math.ceil
import kotlin.ranges.coerceIn

/**
 * Word rain - falling vertical streams of a single word, rendered on the GPU
 * through a [RuntimeShader]. The word is rasterised once into a bitmap, and
 * the shader then does all the per-pixel work: each column gets its own
 * hash-seeded speed and phase, and only copies that are lit (see `density`)
 * are drawn - copies with blank space between, not a wall of text.
 */
@Composable
fun WordRainLayer(rain: WordRain, state: State<Float>) {
    val word = rain.word
    // With a blank word the function returns before any state is remembered, so the layer draws
    // nothing.
    if (word.isBlank()) return
    // Size is clamped to 8..256, so 300 becomes 256 and 4 becomes 8.
    val size = rain.size.coerceIn(8f, 256f)
    // When `argb()` yields null, the fixed literal is used as the fallback colour.
    val colour = rain.colour.argb() ?: 0xFF00FF46.toInt()
    // Rasterise once per (word, font, size, colour); a word change or
    // a settings tweak rebuilds it.
    val wordBitmap = remember(word, rain.font, size, colour) {
        // The text colour is baked into the bitmap, so the shader's output already carries it.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colour
            // "pixel" and "mono" both select the monospace face, and any other value falls back to
            // sans serif.
            typeface = when (rain.font) {
                "pixel" -> Typeface.MONOSPACE // bitmap-toned mono approximates pixel
                "mono" -> Typeface.MONOSPACE
                "serif" -> Typeface.SERIF
                else -> Typeface.SANS_SERIF
            }
            // Glyphs are drawn at 80% of the clamped size, so a size of 10 gives 8 px text.
            textSize = size * 0.8f
        }
        // Ascent is negative, so descent minus ascent is the full line height used for the bitmap.
        val metrics = paint.fontMetrics
        // The width is rounded up and kept at one or more pixels, because `createBitmap` throws on
        // a zero dimension.
        val width = ceil(paint.measureText(word)).toInt().coerceAtLeast(1)
        val height = ceil(metrics.descent - metrics.ascent).toInt().coerceAtLeast(1)
        // Anything thrown while allocating or drawing is caught and becomes null, and the `?:
        // return` below then skips the whole layer.
        runCatching {
            // Drawing at a baseline of -ascent puts the top of the ascent at row 0, so the glyphs
            // fill the bitmap from its top edge.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bmp ->
                Canvas(bmp).drawText(word, 0f, -metrics.ascent, paint)
            }
        }.getOrNull()
    } ?: return
    // The shader is rebuilt only when the remembered bitmap changes, so `tex` and the input shader
    // below are set once for each bitmap.
    val shader = remember(wordBitmap) {
        // Each column is 1.35 times the word width and each cell 2.4 times its height, so a 100x40
        // bitmap gives 135 px columns and 96 px cells, leaving gaps of 35 px and 56 px. A column's
        // speed is cellH times `speed` times 0.5 to 1.8, hashed per column. Subtracting time·v
        // from y makes content appear at larger y as time grows, so it falls. The `covered` mask
        // zeroes samples outside the bitmap. A copy is drawn when its hash reaches 1 − mix(0.12,
        // 0.95, density), which lights about 12% of copies at density 0 and 95% at density 1.
        // `glow` dims each copy to between 55% and 100%.
        RuntimeShader(
            """
uniform shader word;
uniform float2 tex;
uniform float time;
uniform float speed;
uniform float density;

float rh(float2 p) {
    return fract(sin(dot(p, float2(12.9898, 78.233))) * 43758.5453);
}

half4 main(float2 fragCoord) {
    float colW = tex.x * 1.35;
    float cellH = tex.y * 2.4;
    float col = floor(fragCoord.x / colW);
    float v = cellH * speed * (0.5 + 1.3 * rh(float2(col, 3.7)));
    float y = fragCoord.y - time * v - rh(float2(col, 17.9)) * 4096.0;
    float row = floor(y / cellH);
    float2 uv = float2(fragCoord.x - col * colW, y - row * cellH);
    float covered = step(0.0, uv.x) * step(0.0, uv.y)
                  * step(uv.x, tex.x - 1.0) * step(uv.y, tex.y - 1.0);
    half4 w = word.eval(clamp(uv, float2(0.0), tex - 1.0)) * half(covered);
    // Row index runs unbounded with time; wrap for hashing. A copy's identity
    // stays constant for its whole fall, so nothing pops mid-screen.
    float hrow = mod(row, 4096.0);
    float alive = step(1.0 - mix(0.12, 0.95, density), rh(float2(col, hrow)));
    float glow = 0.55 + 0.45 * rh(float2(col * 7.1, hrow * 1.3));
    return w * half(alive * glow);
}
""",
        ).apply {
            // Clamp tiling matters little, since the shader already clamps `uv` and masks anything
            // outside the bitmap.
            setInputShader("word", BitmapShader(wordBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP))
            // `tex` holds the bitmap size in pixels, and the shader derives column width, cell
            // height and its sampling bounds from it.
            setFloatUniform("tex", wordBitmap.width.toFloat(), wordBitmap.height.toFloat())
        }
    }
    // Remembering the brush keeps one brush for each shader, rather than creating one on every
    // draw.
    val brush = remember(shader) { FixedShaderBrush(shader) }
    // When this is false, `time` is pinned to 0 and each column stays at its hashed offset.
    val animated = usesClock(rain)
    Box(
        Modifier
            .fillMaxSize()
            .drawBehind {
                // Reading the state inside `drawBehind` means a clock change only invalidates
                // drawing, not recomposition of the layer.
                val clock = state.value
                // Uniforms are set on the shared shader object just before each fill, so the
                // values from the most recent draw are the ones in effect.
                shader.setFloatUniform("time", if (animated) clock else 0f)
                shader.setFloatUniform("speed", rain.speed)
                // Density arrives as a percentage and is divided by 100, so 50 gives 0.5, a
                // threshold of 0.465, and a copy is drawn when its hash is 0.465 or higher.
                shader.setFloatUniform("density", rain.density / 100f)
                // The rectangle covers the whole layer, so `fragCoord` in the shader runs over the
                // layer's pixel coordinates.
                drawRect(brush = brush)
            },
    )
}

// Chains the shader's runtime effect in front of [effect].
fun chain(shader: RuntimeShader, effect: RenderEffect): RenderEffect =
    RenderEffect.createChainEffect(runtime(shader), effect)

// Wraps [s] as the body of main() in the text-isolation shader source.
fun input(s: String): String =
    "const bool textSelection=true;\n\nuniform shader content;\nuniform shader layers;\nuniform float4 rect;\nuniform float4 outputRect;\nuniform float4 grade;\nlayout(color) uniform half4 tint;\nuniform float4 motion;\nuniform float3 echo1;\nuniform float3 echo2;\nuniform float4 settings;\nuniform float blurRadius;\nuniform float envelope;\nuniform float2 viewport;\n\nbool inside(float2 p) { return all(greaterThanEqual(p, rect.xy)) && all(lessThan(p, rect.xy + rect.zw)); }\nfloat3 source(float2 p) {\n    p = clamp(p, outputRect.xy + .5, outputRect.xy + outputRect.zw - .5);\n    half4 above = layers.eval(p);\n    return toLinearSrgb(above.rgb + content.eval(p).rgb * (1.0 - above.a));\n}\nfloat channelMax(float3 v) { return max(max(v.x,v.y),v.z); }\nfloat colourDistance(float3 a, float3 b) { return channelMax(abs(a-b)); }\nfloat3 medianColour(float3 a, float3 b, float3 c) { return max(min(a,b),min(max(a,b),c)); }\nfloat4 borderSample(float2 p, float2 axis) {\n    float3 a=source(p-axis*2.0), b=source(p), c=source(p+axis*2.0);\n    float3 rgb=medianColour(a,b,c);\n    return float4(rgb,max(colourDistance(a,rgb),colourDistance(c,rgb)));\n}\nfloat inkCoverage(float3 delta, float3 bg) {\n    float3 capacity=max(dot(delta,float3(.2126,.7152,.0722))<0.0 ? bg : 1.0-bg,float3(.05));\n    return clamp(channelMax(abs(delta)/capacity),0.0,1.0);\n}\n// Match the desktop GPU isolation pass. Opposite borders may differ on a\n// gradient; uncertainty comes from nearby texture, not the overall colour change.\nfloat4 isolateText(float2 p) {\n    if (!inside(p)) return float4(source(p),0);\n    float topY=rect.y-1.5, bottomY=rect.y+rect.w+1.5;\n    float leftX=rect.x-1.5, rightX=rect.x+rect.z+1.5;\n    float4 top=borderSample(float2(p.x,topY),float2(1,0));\n    float4 bottom=borderSample(float2(p.x,bottomY),float2(1,0));\n    float4 left=borderSample(float2(leftX,p.y),float2(0,1));\n    float4 right=borderSample(float2(rightX,p.y),float2(0,1));\n    float4 vertical=mix(top,bottom,clamp((p.y-topY)/(bottomY-topY),0.0,1.0));\n    float4 horizontal=mix(left,right,clamp((p.x-leftX)/(rightX-leftX),0.0,1.0));\n    if (topY<.5) vertical=bottom;\n    if (bottomY>viewport.y-.5) vertical=top;\n    if (leftX<.5) horizontal=right;\n    if (rightX>viewport.x-.5) horizontal=left;\n    float4 model=vertical;\n    if (vertical.a>.04 && horizontal.a<vertical.a*.35) model=horizontal;\n    if (topY<.5 && bottomY>viewport.y-.5) model=horizontal;\n    float3 original=source(p);\n    bool flatBackground=vertical.a<.001 && horizontal.a<.001 &&\n        colourDistance(top.rgb,bottom.rgb)<.001 && colourDistance(left.rgb,right.rgb)<.001 &&\n        colourDistance(vertical.rgb,horizontal.rgb)<.001;\n    float threshold=flatBackground ? .002 : max(.02,model.a*2.5);\n    if (colourDistance(original,model.rgb)<=threshold) return float4(model.rgb,0);\n    if (colourDistance(original,horizontal.rgb)<=(flatBackground ? .002 : clamp(horizontal.a*2.5,.02,.08))) return float4(horizontal.rgb,0);\n    if (flatBackground) return float4(model.rgb,inkCoverage(original-model.rgb,model.rgb));\n    float3 bg=model.rgb, local=bg;\n    float radius=clamp(rect.w*.16,2.0,5.0), best=1e10;\n    for (int i=0;i<4;++i) {\n        float2 axis=float2(1,0);\n        if (i==1) axis=float2(0,1);\n        if (i==2) axis=float2(.7071,.7071);\n        if (i==3) axis=float2(.7071,-.7071);\n        float3 a=source(p-axis*radius), b=source(p+axis*radius);\n        float3 mean=(a+b)*.5;\n        float distance=colourDistance(mean,model.rgb);\n        float score=colourDistance(a,b)+distance*.5;\n        if (distance<max(.08,model.a*3.0) && score<best) {\n            best=score;\n            local=mean;\n        }\n    }\n    if (best<max(.06,model.a*2.0)) bg=mix(bg,local,.8);\n    float3 delta=original-bg;\n    float confidence=smoothstep(threshold,threshold+.035,channelMax(abs(delta)));\n    return float4(bg,inkCoverage(delta,bg)*confidence);\n}\nfloat4 foreground(float2 p, float4 data) {\n    if (data.a<.0001 || !inside(p)) return float4(0);\n    float3 delta=source(p)-data.rgb;\n    float confidence=clamp(data.a/max(inkCoverage(delta,data.rgb),.0001),0.0,1.0);\n    return float4(delta*confidence+data.rgb*data.a,data.a);\n}\nfloat4 selected(float2 p) {\n    if (!textSelection) return float4(source(p),1);\n    if (!inside(p)) return float4(0);\n    return foreground(p,isolateText(p));\n}\n\nuniform float fillAmount;\nuniform float fillPhase;\nuniform float pattern;\nuniform float gradientSpan;\nlayout(color) uniform half4 palette0;\nlayout(color) uniform half4 palette1;\nlayout(color) uniform half4 palette2;\nlayout(color) uniform half4 palette3;\n\nbool inOutput(float2 p) { return all(greaterThanEqual(p,outputRect.xy)) && all(lessThan(p,outputRect.xy+outputRect.zw)); }\n\nfloat contrast(float3 bg) { return mix(1.0,.28,smoothstep(.38,.72,dot(bg,float3(.2126,.7152,.0722)))); }\nfloat3 stylePalette(float at) {\n    float3 a=toLinearSrgb(palette0.rgb), b=toLinearSrgb(palette1.rgb);\n    if (at>=3.0) { a=toLinearSrgb(palette3.rgb); b=toLinearSrgb(palette0.rgb); }\n    else if (at>=2.0) { a=toLinearSrgb(palette2.rgb); b=toLinearSrgb(palette3.rgb); }\n    else if (at>=1.0) { a=toLinearSrgb(palette1.rgb); b=toLinearSrgb(palette2.rgb); }\n    return mix(a,b,smoothstep(0.0,1.0,fract(at)));\n}\n// Base-256 arithmetic keeps the shared 32-bit hash exact without AGSL bitwise operators.\nfloat4 hashBytes(float value) {\n    return mod(floor(value/float4(1,256,65536,16777216)),256.0);\n}\nfloat4 hashCarry(float4 value) {\n    value.y+=floor(value.x/256.0); value.x=mod(value.x,256.0);\n    value.z+=floor(value.y/256.0); value.y=mod(value.y,256.0);\n    value.w+=floor(value.z/256.0); value.z=mod(value.z,256.0);\n    value.w=mod(value.w,256.0);\n    return value;\n}\nfloat4 hashMultiply(float4 a,float4 b) {\n    return hashCarry(float4(a.x*b.x,a.x*b.y+a.y*b.x,\n        a.x*b.z+a.y*b.y+a.z*b.x,a.x*b.w+a.y*b.z+a.z*b.y+a.w*b.x));\n}\nfloat4 hashXor(float4 a,float4 b) {\n    float4 value=float4(0);\n    float bit=1.0;\n    for (int i=0;i<8;++i) {\n        value+=mod(mod(a,2.0)+mod(b,2.0),2.0)*bit;\n        a=floor(a*.5); b=floor(b*.5); bit*=2.0;\n    }\n    return value;\n}\nfloat sparkleHash(int2 cell) {\n    float4 n=hashCarry(hashMultiply(hashBytes(float(cell.x)),float4(13,102,25,0))+\n        hashMultiply(hashBytes(float(cell.y)),float4(95,243,110,60)));\n    n=hashMultiply(hashXor(n,float4(n.z,n.w,0,0)),float4(119,202,235,133));\n    n=hashXor(n,float4(floor(n.y/32.0)+mod(n.z,32.0)*8.0,\n        floor(n.z/32.0)+mod(n.w,32.0)*8.0,floor(n.w/32.0),0));\n    return (n.x+n.y*256.0)/65535.0;\n}\nfloat4 styleFill(float2 p) {\n    if (pattern==1.0) {\n        float2 q=(p-rect.xy-rect.zw*.5)/max(rect.w,1.0);\n        float at=fract(atan(q.y,q.x)/6.28318530718+length(q)*.9-fillPhase)*4.0;\n        return float4(stylePalette(at),1);\n    }\n    if (pattern==2.0) {\n        float2 q=(p-rect.xy)/clamp(rect.w*.12,3.0,8.0);\n        float seed=sparkleHash(int2(floor(q)));\n        if (seed<.25) return float4(toLinearSrgb(palette0.rgb),.08);\n        float2 offset=float2(.25+fract(seed*13.7)*.5,.25+fract(seed*7.3)*.5);\n        float point=1.0-smoothstep(.04,.35,length(fract(q)-offset));\n        float phase=fract(fillPhase*3.0+seed);\n        float pulse=smoothstep(0.0,.16,phase)*(1.0-smoothstep(.24,.48,phase));\n        float activity=point*pulse;\n        return float4(mix(toLinearSrgb(palette0.rgb),toLinearSrgb(palette1.rgb),seed*activity),.08+activity*.86);\n    }\n    float at=fract((p.x-rect.x)/max(gradientSpan,1.0)*.82+(p.y-rect.y)/max(gradientSpan,1.0)*.18-fillPhase)*4.0;\n    return float4(stylePalette(at),1);\n}\n\nfloat4 decorationInk(float2 p,float4 data) {\n    if (data.a<.0001 || !inside(p)) return float4(0);\n    float3 delta=source(p)-data.rgb;\n    float raw=inkCoverage(delta,data.rgb), peak=raw;\n    float confidence=clamp(data.a/max(raw,.0001),0.0,1.0);\n    for (int y=-1;y<=1;++y) for (int x=-1;x<=1;++x) {\n        float2 at=p+float2(x,y);\n        if (inside(at)) peak=max(peak,inkCoverage(source(at)-data.rgb,data.rgb));\n    }\n    if (peak>=.15) data.a=raw/peak*confidence;\n    return float4(delta*confidence+data.rgb*data.a,data.a);\n}\n\nhalf4 main(float2 p) { " +
        s + " }\n"
