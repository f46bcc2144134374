/*
 * Serves many one-argument UI and draw callbacks from one class, with classId choosing among
 * shader draws, store updates, session pruning, form handlers and launchers. Store and session
 * branches are pure transforms that return the new value: case 1 returns a Pair of Result and
 * store, and case 3 returns the Session. Several branches write MutableState fields shared with
 * the screen that built them, or launch coroutine blocks in a captured CoroutineScope without
 * waiting for them. Each branch casts its four slots back to the types it expects.
 */
package com.ixlaren.drop.effects

import android.content.Context
import android.content.Intent
import android.graphics.RuntimeShader
import android.net.Uri
import androidx.compose.foundation.text.`TextLinkScope$StyleAnnotation$1$1$invoke$$inlined$onDispose$1`
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.ixlaren.drop.capture.OneAppCaptureBlock
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.FilterSpec
import com.ixlaren.drop.core.model.GlitchImageSpec
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.MarketSource
import com.ixlaren.drop.core.model.ModelKt
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.Session
import com.ixlaren.drop.core.model.TimeoutScopeKind
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.data.ProfileRepositoryImpl
import com.ixlaren.drop.integrations.ChasterClient
import com.ixlaren.drop.integrations.chaster.ChasterLockFold
import com.ixlaren.drop.online.CreatorSyncBlock
import com.ixlaren.drop.online.control.ActNotices0
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.SubChrome
import com.ixlaren.drop.ui.components.KitKtLambda2
import com.ixlaren.drop.ui.control.FirePage
import com.ixlaren.drop.ui.effects.EffectLibraryTabBlock
import com.ixlaren.drop.ui.effects.EffectLibraryTabKt
import com.ixlaren.drop.ui.effects.Knob
import com.ixlaren.drop.ui.effects.LabelledCensorControlsKt
import com.ixlaren.drop.ui.effects.PickableEffect
import com.ixlaren.drop.ui.friends.FriendsViewModel
import com.ixlaren.drop.ui.market.MarketDetailSheetsKtLambda22
import com.ixlaren.drop.ui.market.MarketPublishVerification
import com.ixlaren.drop.ui.market.MarketViewModel
import com.ixlaren.drop.ui.market.ShareForm
import com.ixlaren.drop.ui.rules.editor.RuleArchetypeKt
import com.ixlaren.drop.ui.rules.editor.TriggerSheetKt
import com.ixlaren.drop.ui.settings.SettingsAdvancedPagesKt
import com.ixlaren.drop.ui.settings.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * What first to fourth hold depends on classId, as the casts in invoke show; the branches return
 * their own value or Unit.
 */
@Suppress("UNCHECKED_CAST")
class EraserLayersKtLambda3(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
    @JvmField val classId: Int,
) : Function1<Any?, Any?> {

  /**
   * Builds the publish-verified handler, id 13. onVerified is stored in third and verification in
   * fourth, not in parameter order.
   */
  constructor(
      model: MarketViewModel,
      form: ShareForm,
      verification: MarketPublishVerification,
      onVerified: Function0<*>,
  ) : this(model, form, onVerified, verification, 13)

  override fun invoke(arg: Any?): Any? {
    when (classId) {
      0 -> {
        val sh = first as RuntimeShader
        val clear = second as EffectSpec.Clear
        val strength = third as Function0<*>
        val boundsBrush = fourth as FixedShaderBrush
        val scope = arg as DrawScope
        sh.setFloatUniform("size", scope.size.width, scope.size.height)
        // Feather is clamped to at least 0, so -2 is sent as 0. Strength from the callback is
        // clamped to 0..1.
        sh.setFloatUniform("feather", clear.feather.coerceAtLeast(0f))
        sh.setFloatUniform("strength", (strength() as Number).toFloat().coerceIn(0f, 1f))
        // DstOut cuts the clear shape out of what is already drawn, as in the erase layer.
        scope.drawRect(boundsBrush, blendMode = BlendMode.DstOut)
      }
      1 -> {
        val listingId = first as String
        val sourceTag = second as String
        val repo = third as ProfileRepositoryImpl
        val targetId = fourth as String
        val store = arg as ProfileRepositoryImpl.Store
        // The target bundle is matched by meta id; when none matches, the store comes back
        // unchanged with a failure.
        val bundle = store.bundles.firstOrNull { it.meta.id == targetId }
        if (bundle == null) {
          return Pair(Result.failure<Unit>(IllegalArgumentException("No such profile")), store)
        }
        val market = bundle.meta.market
        // Keep the install source only when it is a different listing than the one published.
        val kept = if (market != null && market.listingId != listingId) market else null
        // The published source records this listing and tag; normalized() runs before writing so
        // the stored and returned bundles are the same.
        val updated = bundle.copy(
            meta = bundle.meta.copy(market = kept, published = MarketSource(listingId, sourceTag)))
            .normalized()
        // A failed write returns writeFailed() and the old store, so the in-memory store is never
        // ahead of disk.
        if (!repo.writeBundle(updated)) {
          return Pair(ProfileRepositoryImpl.writeFailed(), store)
        }
        return Pair(Result.success(Unit), store.with(updated))
      }
      2 -> {
        val sh = first as RuntimeShader
        val time = second as MutableFloatState
        val spec = third as GlitchImageSpec
        val boundsBrush = fourth as ShaderBrush
        val scope = arg as DrawScope
        sh.setFloatUniform("rectSize", scope.size.width, scope.size.height)
        sh.setFloatUniform("time", time.floatValue)
        sh.setFloatUniform("strength", spec.intensity)
        // Any fit string other than the three listed is sent as 0.
        val fit = when (spec.fit) {
          "contain" -> 1f
          "stretch" -> 2f
          "tile" -> 3f
          else -> 0f
        }
        sh.setFloatUniform("fit", fit)
        scope.drawRect(boundsBrush)
      }
      3 -> {
        val listedIds = first as ArrayList<*>
        val pollStamp = second as ChasterLockFold.PollStamp
        val client = third as ChasterClient
        val settings = fourth as SettingsRepository.Settings
        var session = arg as Session
        // Pruning only happens when this poll's stamp still matches the client's current stamp for
        // these settings; a stale poll leaves the session untouched.
        val current = pollStamp == client.currentStamp(settings)
        val externalForfeitedIds = session.externalForfeitedIds
        if (current && externalForfeitedIds.isNotEmpty()) {
          // The forfeited list is cleared only if no listed id is in it. With forfeited [a],
          // listed [b, c] clears it, but listed [a, b] keeps it.
          if (listedIds.none { externalForfeitedIds.contains(it as String) }) {
            session = session.copy(externalForfeitedIds = emptyList())
          }
        }
        return session
      }
      4 -> {
        val actions = first as DropAppActions
        val page = second as FirePage
        val state = third as MutableState<*>
        val model = fourth as FriendsViewModel
        // Sets the sub-header from the page title with a fixed "Creator Sync" subtitle.
        actions.subChrome(SubChrome(page.title, "Creator Sync", KitKtLambda2(9, state)))
        // Returns an object built from actions and model.
        return `TextLinkScope$StyleAnnotation$1$1$invoke$$inlined$onDispose$1`(actions, model, 8)
      }
      5 -> {
        val current = first as JsonObject
        val scope = second as CoroutineScope
        val effectName = third as String
        val editing = fourth as MutableState<Any?>
        val params = arg as JsonObject
        val enabled = ModelKt.isEnabled(current)
        // The enabled flag comes from the current params, not the edited ones, so saving keeps the
        // effect's on/off state.
        scope.launch(block = EffectLibraryTabBlock(effectName, params, enabled, null, 0)
            as suspend CoroutineScope.() -> Unit)
        // The editor closes at once; the launched save is not awaited.
        editing.value = null
      }
      6 -> {
        val effect = first as PickableEffect
        val scope = second as CoroutineScope
        val kept = third as MutableState<*>
        val keptAll = fourth as MutableState<*>
        val enabled = arg as Boolean
        val names = listOf(effect.name)
        // The local kept states are updated before the launch, so the screen changes without
        // waiting for the coroutine.
        EffectLibraryTabKt.`EffectLibraryTab$keep`(kept, keptAll, names)
        scope.launch(block = CreatorSyncBlock(names, enabled, null, 2)
            as suspend CoroutineScope.() -> Unit)
      }
      7 -> {
        val name = first as String
        val scope = second as CoroutineScope
        val kept = third as MutableState<*>
        val keptAll = fourth as MutableState<*>
        val enabled = arg as Boolean
        // Same as case 6, but the effect name is captured directly instead of read from a
        // PickableEffect.
        val names = listOf(name)
        EffectLibraryTabKt.`EffectLibraryTab$keep`(kept, keptAll, names)
        scope.launch(block = CreatorSyncBlock(names, enabled, null, 2)
            as suspend CoroutineScope.() -> Unit)
      }
      8 -> {
        val spec = first as FilterSpec
        val params = second as JsonObject
        val knob = third as Knob
        val onChange = fourth as Function1<Any?, Any?>
        val value = arg as JsonElement
        // The knob's key is added to the params, replacing any old value. A null from
        // FilterSpec.from means the combination was rejected, and onChange is not called.
        val updated = FilterSpec.from(spec.type, JsonObject(params + Pair(knob.key, value)))
        if (updated != null) {
          onChange(updated)
        }
        return Unit
      }
      9 -> {
        val lines = first as Knob.Lines
        val onChange = second as Function1<Any?, Any?>
        val text = third as MutableState<Any?>
        val tooLong = fourth as MutableState<Any?>
        val next = arg as String
        // The raw text is always stored so the field shows what was typed, even when it is too
        // long.
        text.value = next
        val read = LabelledCensorControlsKt.readLines(next, lines.blanks)
        // The limits are 64 lines and 256 code points per line; a surrogate pair counts as one. 65
        // lines, or one line of 300 code points, sets tooLong and withholds onChange.
        tooLong.value = read.size > 64 || read.any { it.codePointCount(0, it.length) > 256 }
        if (!(tooLong.value as Boolean)) {
          onChange(JsonArray(read.map { JsonPrimitive(it) }))
        }
        return Unit
      }
      10 -> {
        val scope = first as CoroutineScope
        val model = second as MarketViewModel
        val image = third as MutableState<*>
        val context = fourth as Context
        val uri = arg as Uri?
        if (uri != null) {
          scope.launch(block = OneAppCaptureBlock(model, image, context, uri, null, 21)
              as suspend CoroutineScope.() -> Unit)
        }
        return Unit
      }
      11 -> {
        val toast = first as Function1<Any?, Any?>
        val context = second as Context
        val riskyDisabled = third as MutableState<*>
        val powered = fourth as MutableState<*>
        val effect = arg as PickableEffect
        // Checks go in order: a risky effect while risky effects are disabled, then power off.
        // Only when both pass is the service asked to run a test of the effect by name.
        if (effect.risky && riskyDisabled.value as Boolean) {
          toast("high risk effects are disabled in Settings \u2192 Accessibility")
        } else if (!(powered.value as Boolean)) {
          toast("effects are off, turn the power on")
        } else {
          val name = effect.name
          context.startService(Intent(context, DropService::class.java)
              .setAction("com.ixlaren.drop.action.TEST_EFFECT").putExtra("effect", name))
        }
        return Unit
      }
      12 -> {
        val scope = first as CoroutineScope
        val model = second as MarketViewModel
        val form = third as ShareForm
        val context = fourth as Context
        val uri = arg as Uri?
        if (uri != null) {
          scope.launch(block = OneAppCaptureBlock(model, form, context, uri, null, 23)
              as suspend CoroutineScope.() -> Unit)
        }
        return Unit
      }
      13 -> {
        val model = first as MarketViewModel
        val form = second as ShareForm
        val verification = fourth as MarketPublishVerification
        val onVerified = third as Function0<*>
        val published = arg as Boolean
        if (published) {
          val drafts = model.shareDrafts
          form.published = true
          // The pending draft is cleared only if it holds this very form instance (===); an equal
          // but different form stays.
          val pending = drafts.zza as Pair<*, *>?
          if ((pending?.second as ShareForm?) === form) {
            drafts.zza = null
          }
        }
        // onVerified runs only when publishing succeeded while verification is active.
        if (published && verification.active) {
          onVerified()
        }
        return Unit
      }
      14 -> {
        val options = first as List<*>
        val onChange = second as Function1<Any?, Any?>
        val step = third as DoStep
        val levels = fourth as List<*>
        // arg indexes options, whose Pair first holds the scope kind.
        val kind = (options[arg as Int] as Pair<*, *>).first as TimeoutScopeKind
        val timeout = step as DoStep.Timeout
        var level: String? = null
        if (kind == TimeoutScopeKind.Level) {
          // Only the Level kind keeps a level: the existing one, else the first level's id, else
          // null when there are no levels. Any other kind clears the level.
          level = timeout.level ?: (levels.firstOrNull() as Level?)?.id
        }
        onChange(timeout.copy(scope = kind, level = level))
      }
      15 -> {
        val template = first as MutableState<Any?>
        val arch = second as MutableState<Any?>
        val focused = third as MutableState<Any?>
        val picking = fourth as MutableState<Any?>
        val rule = arg as Rule
        // Choosing a template also derives its archetype, clears focus and closes the picker.
        template.value = rule
        arch.value = RuleArchetypeKt.deriveArch(rule)
        focused.value = null
        picking.value = false
      }
      16 -> {
        val onChange = first as Function1<Any?, Any?>
        val options = second as List<*>
        val trigger = third as Trigger
        val levels = fourth as List<*>
        // The option key at the picked index, plus the current trigger and levels, give the new
        // default trigger.
        onChange(TriggerSheetKt.defaultTriggerFor(
            (options[arg as Int] as Pair<*, *>).first as String, trigger, levels))
      }
      17 -> {
        val onChange = first as Function1<Any?, Any?>
        val effect = second as DoStep.ApplyEffect
        val params = third as JsonObject
        val confirm = fourth as MutableState<Any?>
        // Index 0 applies the params at once; any other index sets confirm so the screen asks
        // first.
        if (arg as Int == 0) {
          onChange(effect.copy(params = params))
        } else {
          confirm.value = true
        }
        return Unit
      }
      18 -> {
        val labels = first as ArrayList<*>
        val onPick = second as Function1<Any?, Any?>
        val onNewZone = third as Function1<Any?, Any?>
        val zones = fourth as List<*>
        val index = arg as Int
        val label = labels[index] as String
        if (label == "anywhere on screen") {
          onPick(null)
        } else if (label == "+ new zone\u2026") {
          onNewZone(null)
        } else {
          // This assumes one leading label before the zones. With labels [anywhere on screen,
          // home, work (missing), + new zone…], index 2 reads zones[1] and yields "work".
          onPick((zones[index - 1] as String).removeSuffix(" (missing)"))
        }
        return Unit
      }
      else -> {
        val model = first as SettingsViewModel
        val settings = second as SettingsRepository.Settings
        val custom = third as MutableState<Any?>
        val minutesText = fourth as MutableState<Any?>
        val index = arg as Int
        // The last auto-off label means custom; any other index is passed to the model as is.
        custom.value = index == SettingsAdvancedPagesKt.AUTO_OFF_LABELS.lastIndex
        if (!(custom.value as Boolean)) {
          model.update(MarketDetailSheetsKtLambda22(index, 5))
        } else {
          // Whole minutes from the default, at least 1: 90000 ms gives 1, and 30000 ms gives 0,
          // raised to 1.
          val minutes = (settings.autoOffDefaultMs / 60000).coerceAtLeast(1L)
          minutesText.value = minutes.toString()
          model.update(ActNotices0(6, minutes))
        }
        return Unit
      }
    }
    return Unit
  }
}
