package com.ixlaren.drop.effects

import android.graphics.BlendMode
import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.asComposeRenderEffect
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.model.DecorationFrame
import com.ixlaren.drop.core.model.FilterSpec
import com.ixlaren.drop.core.model.TextMaskFilter
import com.ixlaren.drop.core.model.neutral

/** How strongly a content filter shows: its strength, or 0 for a neutral filter or a broken strength. */
fun evaluate(spec: FilterSpec, timeSec: Float, strength: Float): Float =
    if (spec.neutral || !strength.isFinite() || !timeSec.isFinite()) 0f else strength.coerceIn(0f, 1f)

/** Binds the capture and the filter uniforms for one draw of [size]; with nothing to draw the envelope is 0,
 *  so the shader passes the layers through. */
fun ContentShaderInput.update(spec: FilterSpec, bounds: (() -> Rect?)?, frame: () -> DetectionFrame?, envelope: Float, seed: Long, size: Size, timeSec: State<Float>) {
    if (!`FilterLayer$bind`({ envelope }, spec, frame, this, bounds, shader, timeSec, seed, size.width, size.height)) {
        shader.setFloatUniform("envelope", 0f)
    }
}

/** The text-selection path of glow (a tinted halo around the isolated ink) and hypnosis (tinted echoes
 *  of the ink), drawn over the layer content as its render effect. */
class TextFilterGraph(glow: Boolean) {
    val shader: RuntimeShader = RuntimeShader(com.ixlaren.drop.effects.input(if (glow) GLOW else ECHOES))
    val input: ContentShaderInput = ContentShaderInput(shader)

    fun update(scope: GraphicsLayerScope, spec: FilterSpec, bounds: (() -> Rect?)?, frame: () -> DetectionFrame?, envelope: Float, seed: Long, timeSec: State<Float>) {
        input.update(spec, bounds, frame, envelope, seed, scope.size, timeSec)
        scope.renderEffect = runtime(shader).asComposeRenderEffect()
    }

    companion object {
        const val GLOW = """
        if (envelope<=0.0 || !inOutput(p)) return layers.eval(p);
        float3 original=source(p);
        float4 ink=selected(p);
        float4 sum=float4(0); float weight=0.0;
        for (int y=-2;y<=2;++y) for (int x=-2;x<=2;++x) {
            float w=exp(-float(x*x+y*y)*.5);
            sum+=selected(p+float2(x,y)*blurRadius)*w; weight+=w;
        }
        float halo=clamp(sum.a/weight*settings.w,0.0,1.0)*(1.0-ink.a);
        float3 result=mix(original,toLinearSrgb(tint.rgb),halo);
        return half4(fromLinearSrgb(mix(original,result,envelope)),1);
        """
        const val ECHOES = """
        if (envelope<=0.0 || !inOutput(p)) return layers.eval(p);
        float3 original=source(p);
        float4 ink=selected(p);
        float4 a=selected(p-echo1.xy), b=selected(p-echo2.xy);
        float3 colour=toLinearSrgb(tint.rgb);
        float3 result=original;
        result=mix(result,colour*b.a,b.a*echo2.z);
        result=mix(result,colour*a.a,a.a*echo1.z);
        result=mix(result,mix(ink.rgb/max(ink.a,.0001),colour,grade.w),ink.a);
        return half4(fromLinearSrgb(mix(original,result,envelope)),1);
        """
    }
}

/** Draws one frame of a text decoration or adjustment: the text is erased from the content, its shadows and
 *  its restyled ink (moved, scaled, sheared, filled, dimmed) are laid over, and the whole fades in by the
 *  instance's envelope over the untouched content. */
fun TextDecorationGraph.update(scope: GraphicsLayerScope, filter: TextMaskFilter, look: DecorationFrame, bounds: (() -> Rect?)?, frame: () -> DetectionFrame?) {
    val width = scope.size.width
    val height = scope.size.height
    val current = frame()
    val rect = bounds?.invoke() ?: Rect(0f, 0f, width, height)
    // Without a capture or a usable rect the content shows as it is.
    if (rect.width <= 0f || rect.height <= 0f ||
        inputs.any { (_, input) -> !input.bind(current, contentRect(null, current), width, height) }
    ) {
        scope.renderEffect = null
        return
    }
    val envelope = filter.amount.coerceIn(0f, 1f)
    val sheets = inputs.map { it.first } + shaders
    for (shader in sheets) {
        shader.setFloatUniform("rect", rect.left, rect.top, rect.width, rect.height)
        shader.setFloatUniform("outputRect", 0f, 0f, width, height)
        shader.setFloatUniform("viewport", width, height)
        shader.setFloatUniform("envelope", envelope)
        shader.setFloatUniform("fillAmount", look.fillAmount)
        shader.setFloatUniform("fillPhase", look.fillPhase)
        // The pattern reaches the shader as its declaration order: gradient 0, spiral 1, glitter 2.
        shader.setFloatUniform("pattern", look.pattern.ordinal.toFloat())
        shader.setFloatUniform("gradientSpan", rect.width)
        look.palette.forEachIndexed { i, colour -> shader.setColorUniform("palette$i", colour) }
    }
    for (shader in shaders) {
        shader.setFloatUniform("motion", look.x, look.y, kotlin.math.cos(look.rotation), kotlin.math.sin(look.rotation))
        shader.setFloatUniform("scale", look.scale)
        shader.setFloatUniform("shear", look.shear)
        shader.setFloatUniform("morphology", look.morphology)
        shader.setFloatUniform("foregroundOpacity", look.foregroundOpacity)
    }
    val ink = runtime(ink)
    var decorated = runtime(erased)
    val blurs = LinkedHashMap<Float, RenderEffect>()
    look.shadows.forEachIndexed { i, shadow ->
        if (shadow.opacity <= 0f) return@forEachIndexed
        val sheet = shadows[i]
        shadowInputs[i].bind(current, contentRect(null, current), width, height)
        sheet.setFloatUniform("shadowOffset", shadow.x, shadow.y)
        sheet.setColorUniform("shadowColour", shadow.colour)
        sheet.setFloatUniform("shadowOpacity", shadow.opacity)
        val cast = TextDecorationGraph.soft(chain(sheet, ink), LinkedHashMap(), this, shadow.radius)
        decorated = RenderEffect.createBlendModeEffect(decorated, cast, BlendMode.SRC_OVER)
    }
    val lettering = TextDecorationGraph.soft(chain(foreground, ink), blurs, this, look.foregroundBlur)
    decorated = RenderEffect.createBlendModeEffect(decorated, lettering, BlendMode.SRC_OVER)
    scope.renderEffect = RenderEffect.createBlendModeEffect(runtime(original), RenderEffect.createChainEffect(runtime(fade), decorated), BlendMode.SRC_OVER).asComposeRenderEffect()
}
