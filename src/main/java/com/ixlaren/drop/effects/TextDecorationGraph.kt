/*
 * Builds the runtime shaders and shared blur kernels for a text-decoration effect graph. The
 * shaders original, ink and erased are each paired with a ContentShaderInput, as are the four
 * shadows. foreground, fade and the shadows are gathered in shaders. soft chains radius-keyed
 * blurs in front of effects, reusing kernels.
 */
package com.ixlaren.drop.effects

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.graphics.Shader

class TextDecorationGraph {
  /**
   * Outside the output area it passes the layers through; inside it returns the converted source
   * at alpha 1.
   */
  val original =
    RuntimeShader(
      input(
        """
        if (!inOutput(p)) return layers.eval(p);
        return half4(fromLinearSrgb(source(p)),1);
    """
      )
    )
  /**
   * Ink alpha under 0.0001 yields transparent. Otherwise the unpremultiplied ink colour is mixed
   * toward the fill by fillAmount times the fill alpha, then premultiplied.
   */
  val ink =
    RuntimeShader(
      input(
        """
        float4 data=isolateText(p), value=decorationInk(p,data);
        if (value.a<.0001) return half4(0);
        float4 fill=styleFill(p);
        float3 colour=mix(value.rgb/value.a,fill.rgb*contrast(data.rgb),fillAmount*fill.a);
        return half4(fromLinearSrgb(colour)*value.a,value.a);
    """
      )
    )
  /**
   * Removes the ink colour from the source and adds back the isolated text colour scaled by ink
   * alpha.
   */
  val erased =
    RuntimeShader(
      input(
        """
        if (!inOutput(p)) return layers.eval(p);
        float4 data=isolateText(p), value=decorationInk(p,data);
        return half4(fromLinearSrgb(source(p)-value.rgb+data.rgb*value.a),1);
    """
      )
    )
  val foreground =
    RuntimeShader(
      layer(
        """
        float2 moved=transformed(p);
        half4 value=styleInk(moved);
        if (value.a<.0001) return half4(0);
        half alpha=value.a*half(foregroundOpacity);
        return half4(value.rgb*half(foregroundOpacity),alpha);
    """
      )
    )
  val shadows = List(4) {
    RuntimeShader(
      layer(
        """
        half alpha=layers.eval(transformed(p)-shadowOffset).a*half(shadowOpacity);
        float3 colour=toLinearSrgb(shadowColour.rgb)*contrast(shadowBackground(p));
        return half4(fromLinearSrgb(colour)*alpha,alpha);
    """
      )
    )
  }
  val fade =
    RuntimeShader(
      layer("return inOutput(p) ? layers.eval(p)*half(envelope) : half4(0);")
    )
  val inputs =
    listOf(original, ink, erased).map { shader ->
      shader to ContentShaderInput(shader)
    }
  val shadowInputs = shadows.map { shader -> ContentShaderInput(shader) }
  val shaders = listOf(foreground, fade) + shadows
  val kernels = mutableMapOf<Float, RenderEffect>()

  companion object {
    /**
     * Chains a blur of [radius] in front of [effect], caching the chain in [cache] and the blur
     * kernel in the graph's [kernels]. Radii below 0.01 return [effect] unchanged.
     */
    @JvmStatic
    fun soft(
      effect: RenderEffect,
      cache: LinkedHashMap<Float, RenderEffect>,
      graph: TextDecorationGraph,
      radius: Float
    ): RenderEffect {
      if (radius < 0.01f) return effect
      return cache.getOrPut(radius) {
        // Kernels are shared across every cache that uses this graph, so two chains with the same
        // radius reuse one blur.
        val kernel = graph.kernels.getOrPut(radius) {
          RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.DECAL)
        }
        RenderEffect.createChainEffect(kernel, effect)
      }
    }
  }
}
