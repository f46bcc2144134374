/*
 * Wraps composable content in a filter chosen by the kind of spec it receives. Text dynamics and
 * text replacement specs are handed to their own layers. Text mask decorations and text-only glow
 * or hypnosis go to graph objects that are refreshed inside a graphics layer block. The remaining
 * filter kinds run through one AGSL RuntimeShader, applied as a render effect. Each time the layer
 * draws, the onTick, reveal and frame lambdas are read, while hiddenAmount is derived as state
 * from timeSec and strength. In the mask, graph and shader branches, isMaskTarget suppresses the
 * content so that only the filter output is drawn.
 */
package com.ixlaren.drop.effects

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.geometry.Rect
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.engine.MatchedText
import com.ixlaren.drop.core.model.FilterSpec
import com.ixlaren.drop.core.model.TextDynamicsSpec
import com.ixlaren.drop.core.model.TextMaskFilter
import com.ixlaren.drop.core.model.TextReplacementSpec
import com.ixlaren.drop.core.model.evaluate
import com.ixlaren.drop.core.model.neutral

/** Composites [content] through the filter described by [spec]. */
@Composable
fun FilterLayer(spec: FilterSpec, onTick: (() -> Rect?)?, frame: () -> DetectionFrame?, timeSec: State<Float>, reveal: (() -> Rect?)? = onTick, revealMs: Long = 0L, strength: Float = 1f, isMaskTarget: Boolean = false, animateMask: Boolean = false, onDone: () -> MatchedText? = { null }, content: @Composable () -> Unit = {}) {
    val holderSpec = spec
    if (holderSpec is TextDynamicsSpec) {
        // The arguments are positional, and the order here (onDone before timeSec, animateMask
        // before isMaskTarget) must stay matched to TextDynamicsLayer's parameter list. Returning
        // early keeps dynamics specs out of every later branch.
        return TextDynamicsLayer(holderSpec, onTick, frame, onDone, timeSec, reveal, revealMs, strength, animateMask, isMaskTarget, content)
    }
    // This passes the same positional order as the dynamics call above, so both child layers must
    // keep their signatures aligned.
    if (holderSpec is TextReplacementSpec) return TextReplacementLayer(holderSpec, onTick, frame, onDone, timeSec, reveal, revealMs, strength, animateMask, isMaskTarget, content)
    val decoration = holderSpec as? TextMaskFilter
    if (decoration != null) {
        // A neutral mask changes nothing, so the content is composed unfiltered. When this layer
        // is only the mask target, nothing is composed at all.
        if (decoration.neutral) { if (!isMaskTarget) content(); return }
        // The graph is remembered without keys, so it survives spec changes. The current
        // decoration is handed to it on every update instead.
        val graph = remember { TextDecorationGraph() }
        // Both branches produce a State that is read inside the graphicsLayer block, so a new
        // value re-runs only that block, not recomposition. The timeline branch converts seconds
        // to milliseconds: timeSec 1.5 becomes 1500L.
        val hiddenAmount = if (animateMask) {
            val state = remember(decoration, revealMs, 0L) { mutableStateOf(decoration.evaluate(0L, revealMs, 32f)) }
            // Drives the mask from its own clock instead of the shared timeline.
            LaunchedEffect(decoration, revealMs, 0L) {
                // The first frame's timestamp becomes the origin, so elapsed time starts at 0
                // whenever the effect launches or restarts because its keys changed.
                val start = withFrameMillis { it }
                while (true) {
                    // The loop suspends once per frame. It ends only when the effect is cancelled
                    // by leaving composition or by a key change.
                    withFrameMillis { now -> state.value = decoration.evaluate(now - start, revealMs, 32f) }
                }
            }
            state
        } else remember(decoration, timeSec, strength, revealMs) { derivedStateOf { decoration.evaluate((timeSec.value * 1000).toLong(), revealMs, strength) } }
        Box(Modifier.fillMaxSize().graphicsLayer {
            // onTick is invoked only for its side effect; the Rect it returns is discarded.
            onTick?.invoke()
            // The update runs on every layer invalidation and receives the layer scope together
            // with the latest hidden amount and the reveal and frame lambdas.
            graph.update(this, decoration, hiddenAmount.value, reveal, frame)
        }.drawBehind {}) { if (!isMaskTarget) content() }
        return
    }
    // Unlike the mask path, evaluate gets timeSec in seconds and the caller's strength. The result
    // is keyed on the spec, so a new spec gets a new derived state.
    val hiddenAmount = remember(timeSec, holderSpec, strength) { derivedStateOf { evaluate(holderSpec, timeSec.value, strength) } }
    // textFilter is non-null only for Glow or Hypnosis; every other spec falls through to the
    // shader.
    val textFilter = holderSpec as? FilterSpec.Glow ?: holderSpec as? FilterSpec.Hypnosis
    if (holderSpec.text && textFilter != null) {
        // The graph is rebuilt when the spec type changes. The Boolean tells it whether to behave
        // as Glow (true) or Hypnosis (false).
        val graph = remember(holderSpec.type) { TextFilterGraph(textFilter is FilterSpec.Glow) }
        Box(Modifier.fillMaxSize().graphicsLayer {
            onTick?.invoke()
            graph.update(this, holderSpec, reveal, frame, hiddenAmount.value, revealMs, timeSec)
        }.drawBehind {}) { if (!isMaskTarget) content() }
        return
    }
    // textSelection and filterKind are compiled into the shader as constants, so a change to
    // either must recompile it, which is why they are the remember keys.
    val runtime = remember(holderSpec.type, holderSpec.text) {
        // The error branch cannot run, because earlier returns already handle dynamics,
        // replacement and mask specs; it keeps the when exhaustive. The numbers become filterKind:
        // 0 correction, 1 glow, 2 sway, 3 jitter, 4 hypnosis.
        val kind = when (holderSpec) {
            is TextMaskFilter, is TextReplacementSpec, is TextDynamicsSpec -> error("Text decorations use their native graph")
            is FilterSpec.ColorCorrection -> 0
            is FilterSpec.Glow -> 1
            is FilterSpec.Sway -> 2
            is FilterSpec.Jitter -> 3
            is FilterSpec.Hypnosis -> 4
        }
        // The shader returns the lower layers unchanged outside outputRect or when envelope is 0
        // or below. source composites layers over content in linear sRGB. isolateText estimates
        // the background from median border samples, then returns that background plus an
        // ink-coverage alpha. For example, on a 0.8 grey background, 0.2 grey ink gives delta
        // -0.6, capacity 0.8 and coverage 0.75. Hypnosis blurs with a centre tap weighted 4 plus
        // eight taps at 45° steps, dividing by 12. For non-text filters, taper fades motion near
        // the edge: a 100x50 rect fades over 4px. The result is mixed with the original by
        // envelope.
        RuntimeShader("""
            const bool textSelection = ${holderSpec.text};
            const float filterKind = $kind.0;

            uniform shader content;
            uniform shader layers;
            uniform float4 rect;
            uniform float4 outputRect;
            uniform float4 grade;
            layout(color) uniform half4 tint;
            uniform float4 motion;
            uniform float3 echo1;
            uniform float3 echo2;
            uniform float4 settings;
            uniform float blurRadius;
            uniform float envelope;
            uniform float2 viewport;

            bool inside(float2 p) { return all(greaterThanEqual(p, rect.xy)) && all(lessThan(p, rect.xy + rect.zw)); }
            float3 source(float2 p) {
                p = clamp(p, outputRect.xy + .5, outputRect.xy + outputRect.zw - .5);
                half4 above = layers.eval(p);
                return toLinearSrgb(above.rgb + content.eval(p).rgb * (1.0 - above.a));
            }
            float channelMax(float3 v) { return max(max(v.x,v.y),v.z); }
            float colourDistance(float3 a, float3 b) { return channelMax(abs(a-b)); }
            float3 medianColour(float3 a, float3 b, float3 c) { return max(min(a,b),min(max(a,b),c)); }
            float4 borderSample(float2 p, float2 axis) {
                float3 a=source(p-axis*2.0), b=source(p), c=source(p+axis*2.0);
                float3 rgb=medianColour(a,b,c);
                return float4(rgb,max(colourDistance(a,rgb),colourDistance(c,rgb)));
            }
            float inkCoverage(float3 delta, float3 bg) {
                float3 capacity=max(dot(delta,float3(.2126,.7152,.0722))<0.0 ? bg : 1.0-bg,float3(.05));
                return clamp(channelMax(abs(delta)/capacity),0.0,1.0);
            }
            // Match the desktop GPU isolation pass. Opposite borders may differ on a
            // gradient; uncertainty comes from nearby texture, not the overall colour change.
            float4 isolateText(float2 p) {
                if (!inside(p)) return float4(source(p),0);
                float topY=rect.y-1.5, bottomY=rect.y+rect.w+1.5;
                float leftX=rect.x-1.5, rightX=rect.x+rect.z+1.5;
                float4 top=borderSample(float2(p.x,topY),float2(1,0));
                float4 bottom=borderSample(float2(p.x,bottomY),float2(1,0));
                float4 left=borderSample(float2(leftX,p.y),float2(0,1));
                float4 right=borderSample(float2(rightX,p.y),float2(0,1));
                float4 vertical=mix(top,bottom,clamp((p.y-topY)/(bottomY-topY),0.0,1.0));
                float4 horizontal=mix(left,right,clamp((p.x-leftX)/(rightX-leftX),0.0,1.0));
                if (topY<.5) vertical=bottom;
                if (bottomY>viewport.y-.5) vertical=top;
                if (leftX<.5) horizontal=right;
                if (rightX>viewport.x-.5) horizontal=left;
                float4 model=vertical;
                if (vertical.a>.04 && horizontal.a<vertical.a*.35) model=horizontal;
                if (topY<.5 && bottomY>viewport.y-.5) model=horizontal;
                float3 original=source(p);
                bool flatBackground=vertical.a<.001 && horizontal.a<.001 &&
                    colourDistance(top.rgb,bottom.rgb)<.001 && colourDistance(left.rgb,right.rgb)<.001 &&
                    colourDistance(vertical.rgb,horizontal.rgb)<.001;
                float threshold=flatBackground ? .002 : max(.02,model.a*2.5);
                if (colourDistance(original,model.rgb)<=threshold) return float4(model.rgb,0);
                if (colourDistance(original,horizontal.rgb)<=(flatBackground ? .002 : clamp(horizontal.a*2.5,.02,.08))) return float4(horizontal.rgb,0);
                if (flatBackground) return float4(model.rgb,inkCoverage(original-model.rgb,model.rgb));
                float3 bg=model.rgb, local=bg;
                float radius=clamp(rect.w*.16,2.0,5.0), best=1e10;
                for (int i=0;i<4;++i) {
                    float2 axis=float2(1,0);
                    if (i==1) axis=float2(0,1);
                    if (i==2) axis=float2(.7071,.7071);
                    if (i==3) axis=float2(.7071,-.7071);
                    float3 a=source(p-axis*radius), b=source(p+axis*radius);
                    float3 mean=(a+b)*.5;
                    float distance=colourDistance(mean,model.rgb);
                    float score=colourDistance(a,b)+distance*.5;
                    if (distance<max(.08,model.a*3.0) && score<best) {
                        best=score;
                        local=mean;
                    }
                }
                if (best<max(.06,model.a*2.0)) bg=mix(bg,local,.8);
                float3 delta=original-bg;
                float confidence=smoothstep(threshold,threshold+.035,channelMax(abs(delta)));
                return float4(bg,inkCoverage(delta,bg)*confidence);
            }
            float4 foreground(float2 p, float4 data) {
                if (data.a<.0001 || !inside(p)) return float4(0);
                float3 delta=source(p)-data.rgb;
                float confidence=clamp(data.a/max(inkCoverage(delta,data.rgb),.0001),0.0,1.0);
                return float4(delta*confidence+data.rgb*data.a,data.a);
            }
            float4 selected(float2 p) {
                if (!textSelection) return float4(source(p),1);
                if (!inside(p)) return float4(0);
                return foreground(p,isolateText(p));
            }

            float4 correct(float4 layer) {
                if (layer.a < .0001) return float4(0);
                float3 c = layer.rgb/layer.a * grade.x;
                c = (c-.18)*grade.y + .18;
                float y = dot(c,float3(.2126,.7152,.0722));
                c = mix(float3(y),c,grade.z);
                float3 colour = toLinearSrgb(tint.rgb);
                c = mix(c,textSelection ? colour : y*colour,grade.w);
                return float4(c*layer.a,layer.a);
            }
            float4 mainLayer(float2 p) {
                if (filterKind!=4.0 || settings.z < .01) return selected(p);
                float4 sum = selected(p)*4.0;
                for (int i=0;i<8;++i) {
                    float a = float(i)*.7853981634;
                    sum += selected(p+float2(cos(a),sin(a))*settings.z);
                }
                return sum/12.0;
            }
            float4 softLayer(float2 p) {
                float4 sum = float4(0); float weight = 0.0;
                // Bound text extraction work to nine taps. The content kernel is unchanged.
                if (textSelection) {
                    for (int y=-1;y<=1;++y) {
                        for (int x=-1;x<=1;++x) {
                            float w=exp(-float(x*x+y*y)*.5);
                            sum+=selected(p+float2(x,y)*blurRadius)*w;
                            weight+=w;
                        }
                    }
                    return sum/weight;
                }
                for (int y=-3;y<=3;++y) {
                    for (int x=-3;x<=3;++x) {
                        float w = exp(-float(x*x+y*y)*.5);
                        float4 c = float4(source(p+float2(x,y)*blurRadius),1);
                        if (filterKind == 1.0) {
                            float highlight = clamp((dot(c.rgb,float3(.2126,.7152,.0722))-.5)*2.0,0.0,1.0);
                            c *= highlight;
                        }
                        sum += c*w; weight += w;
                    }
                }
                return sum/weight;
            }
            float3 over(float4 layer,float3 dst) { return layer.rgb + dst*(1.0-layer.a); }
            half4 main(float2 p) {
                half4 lower = layers.eval(p);
                if (envelope <= 0.0 || any(lessThan(p,outputRect.xy)) || any(greaterThanEqual(p,outputRect.xy+outputRect.zw))) return lower;
                float3 original = source(p);
                bool text = textSelection;
                float4 data=text ? isolateText(p) : float4(0);
                float4 ink=text ? foreground(p,data) : float4(0);
                float2 centre = rect.xy + rect.zw*.5;
                float2 rel = p-centre-motion.xy;
                float2 moved = centre + float2(rel.x*motion.z+rel.y*motion.w,-rel.x*motion.w+rel.y*motion.z);
                float2 border = min(p-rect.xy,rect.xy+rect.zw-p);
                float taper = text ? 1.0 : smoothstep(0.0,max(2.0,min(rect.z,rect.w)*.08),min(border.x,border.y));
                bool stationary=filterKind==0.0 || filterKind==1.0;
                float4 main = correct(text && stationary ? ink : mainLayer(mix(p,moved,taper)));
                float3 result = text ? (stationary ? original : original-ink.rgb+data.rgb*ink.a) : main.rgb;
                if (filterKind == 1.0) {
                    float4 glow = softLayer(p);
                    float3 colour = toLinearSrgb(tint.rgb);
                    result = text ? mix(result,colour,clamp(glow.a*settings.w,0.0,1.0)*(1.0-ink.a)) : original+glow.rgb*colour*settings.w;
                }
                if (filterKind == 4.0 && echo1.z > 0.0) {
                    float4 a = correct(softLayer(p-echo1.xy*taper));
                    float4 b = correct(softLayer(p-echo2.xy*taper));
                    result = text ? over(a*echo1.z,over(b*echo2.z,result)) : main.rgb*(1.0-echo1.z-echo2.z)+a.rgb*echo1.z+b.rgb*echo2.z;
                }
                if (text) result = stationary ? result+main.rgb-ink.rgb : over(main,result);
                return half4(fromLinearSrgb(mix(original,result,envelope)),1);
            }
        """.trimIndent() + "\n")
    }
    // The uniform feeder is tied to the compiled shader, so recompiling the shader also creates a
    // fresh input object.
    val input = remember(runtime) { ContentShaderInput(runtime) }

    // Mask-target mode draws the filter directly with a brush instead of filtering real content.
    if (isMaskTarget) {
        // Draws the filter alone; an empty shader stands in for the layer content.
        val probe = remember { RuntimeShader("half4 main(float2 p) { return half4(0); }") }
        // The brush draws with the same runtime shader whose uniforms are set just before each
        // draw.
        val fallbackBrush = remember(runtime) { FixedShaderBrush(runtime) }
        Box(Modifier.fillMaxSize().drawBehind {
            onTick?.invoke()
            // Binding layers to the transparent probe makes every layers.eval in the shader return
            // zero, so only the filter's own output remains. This must happen before drawRect.
            runtime.setInputShader("layers", probe)
            // The draw scope's size is passed here, whereas the graphics-layer path below passes
            // the layer scope's size.
            input.update(holderSpec, reveal, frame, hiddenAmount.value, revealMs, size, timeSec)
            drawRect(fallbackBrush)
        })
        return
    }

    // The content is composed normally, and the shader receives it as a render effect on this
    // layer.
    Box(Modifier.fillMaxSize().graphicsLayer {
        onTick?.invoke()
        // Uniforms are written into the shared runtime shader before the effect is built from it
        // in the next statement.
        input.update(holderSpec, reveal, frame, hiddenAmount.value, revealMs, size, timeSec)
        // createRuntimeShaderEffect binds this layer's rendered content to the layers uniform. The
        // effect is rebuilt on every layer update so that it reflects the new uniforms.
        renderEffect = RenderEffect.createRuntimeShaderEffect(runtime, "layers").asComposeRenderEffect()
    }.drawBehind {}, contentAlignment = Alignment.TopStart, content = { content() })
}
