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
 * A single Function1 serving several call sites; classId picks the case, and each case reads first
 * to fourth and flag with its own meaning.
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
   * Arguments are reordered here: time goes to first and shader to second, matching how cases 2
   * and 3 read them.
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
   * This form always builds case 0.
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
        // Strength is forced to 0 only when flag is set and recording is false, so DstOut then
        // erases nothing.
        val gated: Boolean = flag && !(recording.value as Boolean)
        sh.setFloatUniform("size", scope.size.width, scope.size.height)
        sh.setFloatUniform("feather", 0f)
        sh.setFloatUniform("strength",
            if (gated) 0f else (progress() as Number).toFloat().coerceIn(0f, 1f))
        scope.drawRect(boundsBrush, blendMode = BlendMode.DstOut)
      }
      1 -> {
        val json = first as String
        val repo = second as ProfileRepositoryImpl
        val title = third as String?
        val listingId = fourth as String?
        val store = arg as ProfileRepositoryImpl.Store
        val bundles = store.bundles
        return when (val parse = ModelKt.parseBundle(json)) {
          is BundleParse.Ok -> {
            val bundle = parse.bundle
            val enabled = bundle.copy(
                effectOverrides = ModelKt.enableEffectsIn(bundle.effectOverrides,
                    ModelKt.referencedEffectIds(bundle)))
            val profile = enabled.profile
            val meta = enabled.meta
            repo.materialize(store.active())
            val now = repo.nowStamp()
            val name = title?.trim()?.takeIf { it.isNotEmpty() } ?: meta.title
            val createdAt = meta.createdAt
            // createdAt is kept when present and filled with now only when empty; updatedAt is
            // always now, and published is cleared on import.
            val stamped = enabled.meta.copy(
                title = name,
                createdAt = if (createdAt.isEmpty()) now else createdAt,
                updatedAt = now,
                published = null,
            )
            // A bundle already installed from the same market listing.
            val installed = bundles.firstOrNull { candidate ->
              candidate.meta.market?.listingId?.takeIf { it.isNotEmpty() } == listingId
            }
            // When listingId is null, this also matches the first bundle whose listing id is
            // missing or empty.
            val installedId = installed?.meta?.id
            // With flag set, the bundle overwrites the existing install and keeps its id;
            // MarketInstall's second value true marks that replacement.
            if (flag && installedId != null) {
              val hoisted = CreatorSeals.hoistManualEffects(profile)
              val replaced = enabled.copy(meta = stamped.copy(id = installedId), profile = hoisted)
                  .normalized()
              // On a failed write the store is returned unchanged, so the in-memory list never
              // holds an unsaved bundle.
              if (!repo.writeBundle(replaced)) {
                return Pair(ProfileRepositoryImpl.writeFailed(), store)
              }
              return Pair(Result.success(ProfileRepository.MarketInstall(replaced.meta, true)),
                  store.with(replaced))
            }
            val candidateId = stamped.id
            // The bundle's own id is reused only if it is a valid profile id, is unused in the
            // store and has no file on disk; otherwise a fresh id is drawn.
            val reusable = ModelKt.isSafeProfileId(candidateId) &&
                bundles.none { it.meta.id == candidateId }
            val id = if (reusable &&
                !File(repo.profilesDir, ModelKt.bundleFileName(candidateId)).exists()) {
              candidateId
            } else {
              repo.freshId(store)
            }
            // When a same-listing install exists but is not being replaced, the copy drops its
            // market link so two bundles never share one listing.
            val fresh = if (installedId != null) stamped.copy(market = null) else stamped
            val hoisted = CreatorSeals.hoistManualEffects(profile)
            val added = enabled.copy(meta = fresh.copy(id = id), profile = hoisted).normalized()
            if (!repo.writeBundle(added)) {
              return Pair(ProfileRepositoryImpl.writeFailed(), store)
            }
            Pair(Result.success(ProfileRepository.MarketInstall(added.meta, false)),
                store.copy(bundles = CreatorSeals.sortedForList(bundles + added)))
          }
          is BundleParse.Fail -> Pair(
              Result.failure<ProfileRepository.MarketInstall>(
                  IllegalArgumentException(parse.error.mBuilder as String)),
              store)
        }
      }
      2 -> {
        val sh = second as RuntimeShader
        val time = first as State<*>
        val rain = third as EffectSpec.WordRain
        val boundsBrush = fourth as FixedShaderBrush
        val scope = arg as DrawScope
        // With flag false, time stays at 0, so the effect is drawn as a still frame.
        sh.setFloatUniform("time", if (flag) (time.value as Number).toFloat() else 0f)
        // Speed is limited to 0..8 and density to 0..1 before reaching the shader.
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
        val center = Offset(scope.size.width / 2f, scope.size.height / 2f)
        sh.setFloatUniform("resolution", scope.size.width, scope.size.height)
        sh.setFloatUniform("time", if (flag) (time.value as Number).toFloat() else 0f)
        sh.setFloatUniform("intensity", vision.intensity.coerceIn(0f, 1f))
        sh.setFloatUniform("speed", vision.speed.coerceIn(0f, 8f))
        // Focus is always the center, so with a non-negative size the clamp never changes it.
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
        val index = arg as Int
        // The step must be an ApplyEffect here, or the cast throws.
        var effect = step as DoStep.ApplyEffect
        val name = effects[index] as String
        if (name != effect.effect) {
          val renamed = effect.copy(effect = name)
          // Switching to an unlock step widens it to the whole screen and, with flag, sets its
          // length to TurnedOff; leaving an unlock step with flag clears the length.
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
    // Every case returns Unit except case 1, which returns a Pair of result and store.
    return Unit
  }
}
