/*
 * Serves several one-argument callbacks from one class, with classId choosing the branch. Cases 0,
 * 2 and 3 read the DrawScope size, set RuntimeShader uniforms, then fill the whole canvas with a
 * FixedShaderBrush. Case 1 hands a ProfileRepositoryImpl.Store to installMarketAction and returns
 * its result. Any other id rewrites a DoStep.ApplyEffect when an effect is picked from a list. The
 * four untyped slots are cast back per branch, so values put in the wrong slot for an id fail with
 * ClassCastException only when the callback runs.
 */
package com.ixlaren.drop.effects

import android.graphics.RuntimeShader
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.ixlaren.drop.core.data.ProfileRepository
import com.ixlaren.drop.core.model.BundleParse
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.ModelKt
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.data.CreatorSeals
import com.ixlaren.drop.data.ProfileRepositoryImpl
import com.ixlaren.drop.ui.rules.editor.SequenceLintKt
import java.io.File

/**
 * What first to fourth and flag hold differs per classId, as the casts in invoke show; only case 1
 * returns a value, all other branches return Unit.
 */
@Suppress("UNCHECKED_CAST")
class EraserLayersKtLambda1(
    @JvmField val classId: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
    @JvmField val flag: Boolean,
) : Function1<Any?, Any?> {

  /**
   * Builds the shader-drawing branches. time goes into first and shader into second, the reverse
   * of the parameter order, which matches the casts in cases 2 and 3.
   */
  constructor(
      shader: RuntimeShader,
      animate: Boolean,
      time: State<*>,
      spec: EffectSpec,
      boundsBrush: FixedShaderBrush,
      classId: Int,
  ) : this(classId, time, shader, spec, boundsBrush, animate)

  /**
   * Always builds the erase branch, id 0, with effectModeDraw kept as flag.
   */
  constructor(
      effectModeDraw: Boolean,
      recording: State<*>,
      shader: RuntimeShader,
      progress: Function0<*>,
      boundsBrush: FixedShaderBrush,
  ) : this(0, recording, shader, progress, boundsBrush, effectModeDraw)

  override fun invoke(arg: Any?): Any? {
    when (classId) {
      0 -> {
        val recording = first as State<*>
        val sh = second as RuntimeShader
        val progress = third as Function0<*>
        val boundsBrush = fourth as FixedShaderBrush
        val scope = arg as DrawScope
        // The flag arms a gate. While recording reads true, strength drops to 0 and nothing is
        // erased. Otherwise progress is clamped, so 1.4 becomes 1 and -0.2 becomes 0.
        val gated: Boolean = flag && !(recording.value as Boolean)
        sh.setFloatUniform("size", scope.size.width, scope.size.height)
        sh.setFloatUniform("feather", 0f)
        sh.setFloatUniform("strength",
            if (gated) 0f else (progress() as Number).toFloat().coerceIn(0f, 1f))
        // DstOut keeps the pixels already drawn only where the brush output is transparent, so
        // this rectangle cuts them out in proportion to its alpha.
        scope.drawRect(boundsBrush, blendMode = BlendMode.DstOut)
      }
      // Installs a market bundle (data.ProfileRepositoryImplMarketInstall).
      1 -> return (second as ProfileRepositoryImpl).installMarketAction(
          arg as ProfileRepositoryImpl.Store, first as String, third as String?, fourth as String?, flag)
      2 -> {
        val sh = second as RuntimeShader
        val time = first as State<*>
        val rain = third as EffectSpec.WordRain
        val boundsBrush = fourth as FixedShaderBrush
        val scope = arg as DrawScope
        // With the flag off, time is held at 0 so the shader gets the same time value on every
        // draw.
        sh.setFloatUniform("time", if (flag) (time.value as Number).toFloat() else 0f)
        // The spec values are clamped before they reach the shader: a speed of 12 is sent as 8,
        // and a density of 1.5 is sent as 1.
        sh.setFloatUniform("speed", rain.speed.coerceIn(0f, 8f))
        sh.setFloatUniform("density", rain.density.coerceIn(0f, 1f))
        scope.drawRect(boundsBrush)
      }
      3 -> {
        val sh = second as RuntimeShader
        val time = first as State<*>
        val vision = third as EffectSpec.TunnelVision
        val boundsBrush = fourth as FixedShaderBrush
        val scope = arg as DrawScope
        // The focus uniform is the canvas center in pixels.
        val center = Offset(scope.size.width / 2f, scope.size.height / 2f)
        sh.setFloatUniform("resolution", scope.size.width, scope.size.height)
        sh.setFloatUniform("time", if (flag) (time.value as Number).toFloat() else 0f)
        sh.setFloatUniform("intensity", vision.intensity.coerceIn(0f, 1f))
        sh.setFloatUniform("speed", vision.speed.coerceIn(0f, 8f))
        sh.setFloatUniform("focus",
            center.x.coerceIn(0f, scope.size.width),
            center.y.coerceIn(0f, scope.size.height))
        scope.drawRect(boundsBrush)
      }
      else -> {
        val onChange = first as Function1<Any?, Any?>
        val step = second as DoStep
        val effects = third as List<*>
        val lookup = fourth as Function1<*, *>
        // arg is the position picked in effects; a position outside the list throws.
        val index = arg as Int
        var effect = step as DoStep.ApplyEffect
        val name = effects[index] as String
        // Picking the current name skips every rewrite, but the unchanged step is still sent to
        // onChange.
        if (name != effect.effect) {
          val renamed = effect.copy(effect = name)
          // When lookup judges the renamed step an unlock step, it always moves to WholeScreen
          // scope. With the flag set its length also becomes TurnedOff; without it the old length
          // is kept.
          effect = if (SequenceLintKt.isUnlockStep(renamed, lookup)) {
            renamed.copy(
                scope = Scope.WholeScreen,
                length = if (flag) Lifetime.TurnedOff else renamed.length,
            )
          } else if (flag && SequenceLintKt.isUnlockStep(effect, lookup)) {
            renamed.copy(length = null)
          } else {
            renamed
          }
        }
        onChange(effect)
      }
    }
    return Unit
  }
}
