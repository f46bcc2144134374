/*
 * Draws full-screen Compose overlay layers for effects: an anchored text label with an optional
 * rounded backdrop, a pixelated copy of content, a white card with three black bars, a
 * block-scrambling shader over content, and a grey noise shader multiplied over what lies beneath.
 * The pixelate and scramble layers take lambdas for the content rectangle and detection frame. The
 * scramble and noise layers are driven by a shared State<Float> time.
 */
package com.ixlaren.drop.effects

import androidx.compose.ui.geometry.Rect
import com.ixlaren.drop.core.capture.DetectionFrame
import android.graphics.RuntimeShader
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlaren.drop.core.model.EffectSpec

@Composable
fun OsdLayer(spec: EffectSpec.OnScreenDisplay) {
  // A provided LocalOsdText overrides the spec text, and blank text draws nothing at all.
  val text = LocalOsdText.current ?: spec.text
  if (text.isBlank()) return
  val dens = LocalDensity.current
  // The margin is clamped to 0..400 px before conversion, so a margin of 500 at density 2 becomes
  // 200 dp.
  val pad = dens.run { spec.margin.coerceIn(0f, 400f).toDp() }
  // Font size in px is clamped to 8..400 and also sizes the backdrop, so everything scales
  // together.
  val size = spec.size.coerceIn(8f, 400f)
  val colour = spec.textColour.toColorOr(Color.White)
  // Clipping comes before the background so the translucent fill is rounded. With size 40 the
  // radius is 10 px, with 20 px horizontal and 12 px vertical padding.
  val plate: Modifier =
    if (spec.backdrop) Modifier
      .clip(RoundedCornerShape(dens.run { (size * 0.25f).toDp() }))
      .background(Color(10, 8, 16, 153), RectangleShape)
      .border(1.dp, Color.White.copy(alpha = 0.18f), RoundedCornerShape(dens.run { (size * 0.25f).toDp() }))
      .padding(horizontal = dens.run { (size * 0.5f).toDp() }, vertical = dens.run { (size * 0.3f).toDp() })
    else Modifier
  // The outer box insets the whole screen by the margin. The inner box wraps the text and aligns
  // it by the same anchor.
  Box(Modifier.fillMaxSize().padding(all = pad)) {
    Box(
      Modifier
        .wrapContentSize(anchorAlignment(spec.anchor))
        .align(anchorAlignment(spec.anchor))
        .then(plate)
    ) {
      BasicText(
        text,
        style = TextStyle(
          color = colour,
          fontSize = dens.run { size.toSp() },
          fontWeight = FontWeight.Bold,
          fontFamily = when (spec.font) {
            "mono", "pixel" -> FontFamily.Monospace
            "serif" -> FontFamily.Serif
            else -> FontFamily.SansSerif
          },
          // Text lines up with the side of the screen it is anchored to.
          textAlign = when (spec.anchor) {
            "bottom", "centre", "top" -> TextAlign.Center
            "top_left", "bottom_left", "left" -> TextAlign.Start
            else -> TextAlign.End
          },
          lineHeight = dens.run { (size * 1.15f).toSp() }
        )
      )
    }
  }
}

@Composable
fun PixelateLayer(spec: EffectSpec.Pixelate, content: (() -> Rect?)?, frame: () -> DetectionFrame?) {
  // Both caches survive recomposition, so drawPixelated can reuse its buffers from one draw to the
  // next.
  val mosaic = remember { MosaicCache() }
  val cache = remember { ImageBitmapCache() }
  // The frame and content lambdas are only called inside drawBehind, at draw time.
  Box(
    Modifier
      .fillMaxSize()
      .drawBehind { drawPixelated(frame, mosaic, content, spec, cache) }
  )
}

@Composable
fun RedactedBarLayer(s: String) {
  BoxWithConstraints(
    Modifier
      .fillMaxSize()
      .background(Color.White, RectangleShape),
    contentAlignment = Alignment.Center
  ) {
    val dens = LocalDensity.current
    // Each row is 34% of the available height with a 64 px floor, so a 1000 px box gives 340 px
    // rows.
    val rowHeight = (constraints.maxHeight.toFloat() * 0.34f).coerceAtLeast(64f)
    // distinct, fixed per words
    val seed = s.hashCode()
    Column(Modifier.fillMaxWidth(0.96f)) {
      // Three rows each put a 22% spacer on both sides of a bar. Salt 10 + i gives each bar its
      // own width. If hash01 returned 0.5, the bar would span 0.74 of the column.
      for (i in 0..2) {
        Spacer(Modifier.height(dens.run { (rowHeight * 0.22f).toDp() }).fillMaxWidth())
        // The floor is 4 + rowHeight / 360, read as a plain float, which stays below rowHeight for
        // every rowHeight of at least 64. So 340 gives a 340 px bar.
        Box(
          Modifier
            .fillMaxWidth((0.5f + 0.48f * hash01(seed, 10 + i)).coerceAtMost(0.98f))
            .height(dens.run { rowHeight.coerceAtLeast(((4f + rowHeight / 360f).sp).value).toDp() })
            .background(Color.Black, RectangleShape)
        )
        Spacer(Modifier.height(dens.run { (rowHeight * 0.22f).toDp() }).fillMaxWidth())
      }
    }
  }
}

@Composable
fun ScrambleLayer(spec: EffectSpec.Scramble, content: (() -> Rect?)?, frame: () -> DetectionFrame?, timeSec: State<Float>) {
  // Speed is clamped to 0..8, and zero freezes the scramble, since the shader's step time becomes
  // zero.
  val speed = spec.speed.coerceIn(0f, 8f)
  val time = rememberTickedTime(timeSec, 3f * speed)
  // Each block of at least 2 px copies a pseudo-random source block with the same inner offset.
  // With a 1080x1920 size and block 40 there are 27x48 cells, and the output alpha is forced to 1.
  ContentShaderLayer(
    """
      uniform shader content;
      uniform float2 size;
      uniform float time;
      uniform float block;
      uniform float speed;

      float sh(float2 p, float t) {
          return fract(sin(dot(float3(p, t), float3(19.7, 83.1, 47.3))) * 39485.1953);
      }

      half4 main(float2 fragCoord) {
          float b = max(block, 2.0);
          float2 cells = max(floor(size / b), float2(1.0));
          float2 cell = clamp(floor(fragCoord / b), float2(0.0), cells - 1.0);
          float2 within = fragCoord - cell * b;
          // Quantised time so a permutation holds for a beat instead of boiling.
          float t = floor(time * speed * 3.0);
          float2 src = floor(float2(sh(cell, t), sh(cell + 13.0, t + 7.0)) * cells);
          src = clamp(src, float2(0.0), cells - 1.0);
          float2 p = clamp(src * b + within, float2(0.0), size - 1.0);
          return half4(content.eval(p).rgb, 1.0);
      }
      """,
    content,
    frame,
    time
  ) { shader: RuntimeShader ->
    shader.setFloatUniform("block", spec.blockSize)
    // The block size is passed unclamped, and the shader enforces the 2 px minimum itself.
    shader.setFloatUniform("speed", speed)
  }
}

@Composable
fun ScreenNoiseLayer(
  amount: Float,
  opacity: Float,
  scale: Float,
  time: State<Float>
) {
  // Intensity moves the exponent from 3 down to 0.6, so the noise grows brighter as intensity
  // rises. Cells are scale px wide, with a floor of 1 px.
  val shader = remember {
    RuntimeShader(
      """
      uniform float time;
      uniform float intensity;
      uniform float scale;

      half4 main(float2 fragCoord) {
          float t = fract(time * 61.7) + 1.0;
          float2 cell = floor(fragCoord / max(scale, 1.0));
          float n = fract(sin(dot(float3(cell, t), float3(12.9898, 78.233, 37.719))) * 43758.5453);
          float v = pow(n, mix(3.0, 0.6, clamp(intensity, 0.0, 1.0)));
          half h = half(v);
          return half4(h, h, h, 1.0);
      }
      """
    )
  }
  // The brush is rebuilt only if the shader instance changes.
  val brush = remember(shader) { FixedShaderBrush(shader) }
  Box(
    Modifier
      .fillMaxSize()
      .drawBehind {
        // The uniforms are set in the draw phase, so each redraw picks up the current time. Amount
        // and opacity are clamped to 0..1.
        shader.setFloatUniform("time", time.value)
        shader.setFloatUniform("intensity", amount.coerceIn(0f, 1f))
        shader.setFloatUniform("scale", scale)
        // Multiply leaves content under white noise unchanged and darkens it toward black where
        // the noise is dark.
        drawRect(brush, alpha = opacity.coerceIn(0f, 1f), blendMode = BlendMode.Multiply)
      }
  )
}
