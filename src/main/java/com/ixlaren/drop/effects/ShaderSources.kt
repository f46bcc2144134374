/*
 * Three functions build AGSL shader source text, and each one substitutes a caller-supplied string
 * as the body of main after a fixed block of uniforms and helpers. The input shader separates text
 * pixels inside rect from the background. It samples median colours just outside rect's four
 * edges, picks a background model and returns that colour with an ink-coverage alpha, which
 * foreground turns back into unpremultiplied text colour. The layer shader supplies fill patterns,
 * dilation and an inverse transform. The layer-correction shader grades premultiplied colour.
 * Every template declares content, layers, rect, outputRect, viewport, motion and envelope, so a
 * body can use inOutput in any of them.
 */
package com.ixlaren.drop.effects

// Builds AGSL shader source strings by wrapping a caller-supplied body in fixed code.
private fun inputShader(clock: String) = """const bool textSelection=true;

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

bool inOutput(float2 p) { return all(greaterThanEqual(p,outputRect.xy)) && all(lessThan(p,outputRect.xy+outputRect.zw)); }
half4 main(float2 p) { $clock }"""

/**
 * The style string becomes main's body. transformed maps an output point back into the layer's
 * space. It subtracts the rect centre and motion.xy, applies the 2x2 matrix built from motion.z
 * and motion.w, and divides by scale, which is floored at .01. It then shifts x by shear times the
 * height above rect's bottom edge, so shear .2 at 10 px up moves x by 2 px. stylePalette cycles
 * palette0 to palette3 and back to palette0 over at in [0,4), so at 2.5 gives the midpoint of
 * palette2 and palette3. In the sparkle pattern, cells whose hash is below .25 stay at faint
 * palette0 with alpha .08. styleInk dilates by keeping the highest-alpha sample of eight, taken at
 * 45-degree steps.
 */
internal fun layer(style: String) = """
uniform shader layers;
uniform shader content;
uniform float2 viewport;
uniform float4 rect;
uniform float4 outputRect;
uniform float4 motion;
uniform float scale;
uniform float shear;
uniform float morphology;
uniform float foregroundOpacity;
uniform float fillAmount;
uniform float fillPhase;
uniform float pattern;
uniform float gradientSpan;
layout(color) uniform half4 palette0;
layout(color) uniform half4 palette1;
layout(color) uniform half4 palette2;
layout(color) uniform half4 palette3;
uniform float2 shadowOffset;
layout(color) uniform half4 shadowColour;
uniform float shadowOpacity;
uniform float envelope;

bool inOutput(float2 p) { return all(greaterThanEqual(p,outputRect.xy)) && all(lessThan(p,outputRect.xy+outputRect.zw)); }

float contrast(float3 bg) { return mix(1.0,.28,smoothstep(.38,.72,dot(bg,float3(.2126,.7152,.0722)))); }
float3 stylePalette(float at) {
    float3 a=toLinearSrgb(palette0.rgb), b=toLinearSrgb(palette1.rgb);
    if (at>=3.0) { a=toLinearSrgb(palette3.rgb); b=toLinearSrgb(palette0.rgb); }
    else if (at>=2.0) { a=toLinearSrgb(palette2.rgb); b=toLinearSrgb(palette3.rgb); }
    else if (at>=1.0) { a=toLinearSrgb(palette1.rgb); b=toLinearSrgb(palette2.rgb); }
    return mix(a,b,smoothstep(0.0,1.0,fract(at)));
}
// Base-256 arithmetic keeps the shared 32-bit hash exact without AGSL bitwise operators.
float4 hashBytes(float value) {
    return mod(floor(value/float4(1,256,65536,16777216)),256.0);
}
float4 hashCarry(float4 value) {
    value.y+=floor(value.x/256.0); value.x=mod(value.x,256.0);
    value.z+=floor(value.y/256.0); value.y=mod(value.y,256.0);
    value.w+=floor(value.z/256.0); value.z=mod(value.z,256.0);
    value.w=mod(value.w,256.0);
    return value;
}
float4 hashMultiply(float4 a,float4 b) {
    return hashCarry(float4(a.x*b.x,a.x*b.y+a.y*b.x,
        a.x*b.z+a.y*b.y+a.z*b.x,a.x*b.w+a.y*b.z+a.z*b.y+a.w*b.x));
}
float4 hashXor(float4 a,float4 b) {
    float4 value=float4(0);
    float bit=1.0;
    for (int i=0;i<8;++i) {
        value+=mod(mod(a,2.0)+mod(b,2.0),2.0)*bit;
        a=floor(a*.5); b=floor(b*.5); bit*=2.0;
    }
    return value;
}
float sparkleHash(int2 cell) {
    float4 n=hashCarry(hashMultiply(hashBytes(float(cell.x)),float4(13,102,25,0))+
        hashMultiply(hashBytes(float(cell.y)),float4(95,243,110,60)));
    n=hashMultiply(hashXor(n,float4(n.z,n.w,0,0)),float4(119,202,235,133));
    n=hashXor(n,float4(floor(n.y/32.0)+mod(n.z,32.0)*8.0,
        floor(n.z/32.0)+mod(n.w,32.0)*8.0,floor(n.w/32.0),0));
    return (n.x+n.y*256.0)/65535.0;
}
float4 styleFill(float2 p) {
    if (pattern==1.0) {
        float2 q=(p-rect.xy-rect.zw*.5)/max(rect.w,1.0);
        float at=fract(atan(q.y,q.x)/6.28318530718+length(q)*.9-fillPhase)*4.0;
        return float4(stylePalette(at),1);
    }
    if (pattern==2.0) {
        float2 q=(p-rect.xy)/clamp(rect.w*.12,3.0,8.0);
        float seed=sparkleHash(int2(floor(q)));
        if (seed<.25) return float4(toLinearSrgb(palette0.rgb),.08);
        float2 offset=float2(.25+fract(seed*13.7)*.5,.25+fract(seed*7.3)*.5);
        float point=1.0-smoothstep(.04,.35,length(fract(q)-offset));
        float phase=fract(fillPhase*3.0+seed);
        float pulse=smoothstep(0.0,.16,phase)*(1.0-smoothstep(.24,.48,phase));
        float activity=point*pulse;
        return float4(mix(toLinearSrgb(palette0.rgb),toLinearSrgb(palette1.rgb),seed*activity),.08+activity*.86);
    }
    float at=fract((p.x-rect.x)/max(gradientSpan,1.0)*.82+(p.y-rect.y)/max(gradientSpan,1.0)*.18-fillPhase)*4.0;
    return float4(stylePalette(at),1);
}

half4 styleInk(float2 p) {
    half4 value=layers.eval(p);
    if (morphology<=0.0) return value;
    for (int i=0;i<8;++i) {
        float angle=float(i)*.7853981634;
        half4 sample=layers.eval(p+float2(cos(angle),sin(angle))*morphology);
        if (sample.a>value.a) value=sample;
    }
    return value;
}

float2 transformed(float2 p) {
    float2 centre=rect.xy+rect.zw*.5, rel=p-centre-motion.xy;
    float2 at=centre+float2(rel.x*motion.z+rel.y*motion.w,-rel.x*motion.w+rel.y*motion.z)/max(scale,.01);
    return at-float2(shear*(rect.y+rect.w-at.y),0);
}
float3 shadowBackground(float2 p) {
    float x=clamp(p.x,rect.x,rect.x+rect.z);
    float3 top=toLinearSrgb(content.eval(float2(x,clamp(rect.y-2.0,.5,viewport.y-.5))).rgb);
    float3 bottom=toLinearSrgb(content.eval(float2(x,clamp(rect.y+rect.w+2.0,.5,viewport.y-.5))).rgb);
    return mix(top,bottom,clamp((p.y-rect.y)/max(rect.w,1.0),0.0,1.0));
}
half4 main(float2 p) { $style }
"""

/**
 * The clock string becomes main's body, alongside corrected. corrected returns transparent for
 * alpha below .0001 so the unpremultiply never divides by zero. Otherwise it unpremultiplies,
 * converts to linear sRGB and multiplies by grade.x. It then scales the distance from a .18 pivot
 * by grade.y, so grade.y 2 turns .28 into .38. Next it mixes from Rec. 709 luminance toward the
 * colour by grade.z, mixes toward the tint by grade.w, and finally converts back and
 * re-premultiplies by the original alpha.
 */
private fun layerShader(clock: String) = """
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

bool inOutput(float2 p) { return all(greaterThanEqual(p,outputRect.xy)) && all(lessThan(p,outputRect.xy+outputRect.zw)); }

half4 corrected(half4 layer) {
    if (layer.a<.0001) return half4(0);
    float3 c=toLinearSrgb(layer.rgb/layer.a)*grade.x;
    c=(c-.18)*grade.y+.18;
    float y=dot(c,float3(.2126,.7152,.0722));
    c=mix(float3(y),c,grade.z);
    c=mix(c,toLinearSrgb(tint.rgb),grade.w);
    return half4(fromLinearSrgb(c)*layer.a,layer.a);
}
half4 main(float2 p) { $clock }
"""
