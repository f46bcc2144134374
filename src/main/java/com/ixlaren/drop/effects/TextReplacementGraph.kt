/*
 * Holds a runtime shader that removes text inside a rect and draws replacement ink over the
 * rebuilt background, together with a raster cache. For each pixel in the rect, the shader
 * estimates the background from median samples taken just outside the rect's borders, measures how
 * far the pixel departs from it as ink coverage, and removes that ink. It then samples the
 * replacement raster's alpha and blends toward a contrasting colour, or toward inkColor when
 * hasInkColor exceeds 0.5. envelope fades the whole effect in from the original pixel.
 */
package com.ixlaren.drop.effects

import android.graphics.Bitmap
import android.graphics.RuntimeShader

/**
 * close only closes the raster cache; the shader and image fields are left as they are.
 */
internal class TextReplacementGraph : AutoCloseable {
    /**
     * The replace call applies only to the first block, so its samples of layers are shifted by
     * layerOrigin while main's pass-through uses local coordinates. In inkCoverage, a bg of 0.8
     * with a darker delta of −0.4 gives capacity 0.8 and coverage 0.5. isolateText prefers the
     * left/right model when the top/bottom spread exceeds 0.04 and the horizontal spread is under
     * 35% of it. A rect 20 px high gives a local search radius of 3.2. In main, a background
     * luminance of 0.6 picks ink 0.04, which is dark.
     */
    val shader = RuntimeShader("const bool textSelection=true;\nuniform float2 layerOrigin;\n" + """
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
""".replace("layers.eval(p)", "layers.eval(p-layerOrigin)") + """
float4 decorationInk(float2 p,float4 data) {
    if (data.a<.0001 || !inside(p)) return float4(0);
    float3 delta=source(p)-data.rgb;
    float raw=inkCoverage(delta,data.rgb), peak=raw;
    float confidence=clamp(data.a/max(raw,.0001),0.0,1.0);
    for (int y=-1;y<=1;++y) for (int x=-1;x<=1;++x) {
        float2 at=p+float2(x,y);
        if (inside(at)) peak=max(peak,inkCoverage(source(at)-data.rgb,data.rgb));
    }
    if (peak>=.15) data.a=raw/peak*confidence;
    return float4(delta*confidence+data.rgb*data.a,data.a);
}

uniform shader replacementInk;
uniform float4 replacementRect;
uniform float2 rasterSize;
uniform float hasInkColor;
layout(color) uniform half4 inkColor;
half4 main(float2 local) {
    float2 p=local+layerOrigin;
    if (!inside(p)) return layers.eval(local);
    float3 original=source(p);
    float4 data=isolateText(p), ink=decorationInk(p,data);
    float3 background=original-ink.rgb+data.rgb*ink.a;
    float2 uv=(p-replacementRect.xy)/replacementRect.zw;
    float alpha=0.0;
    if (all(greaterThanEqual(uv,float2(0))) && all(lessThan(uv,float2(1)))) alpha=replacementInk.eval(uv*rasterSize).a;
    float brightness=dot(background,float3(.2126,.7152,.0722));
    float3 colour=brightness>.45 ? float3(.04) : float3(.96);
    if (hasInkColor>.5) colour=toLinearSrgb(inkColor.rgb);
    return half4(fromLinearSrgb(mix(original,mix(background,colour,alpha),envelope)),1);
}
""")
    /**
     * capture is built around this graph's shader. image starts null until something assigns it.
     */
    val capture = ContentShaderInput(shader); var image: Bitmap? = null
    /**
     * Closing releases the cache's charge against the raster budget.
     */
    val rasters = TextReplacementRasterCache(); override fun close() = rasters.close()
}
