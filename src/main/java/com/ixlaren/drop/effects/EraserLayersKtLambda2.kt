/*
 * Serves many two-argument Compose callbacks from one class, with classId choosing which
 * composable to call with the three captured slots. Most branches restart a composable from the ui
 * or effects packages, passing the Composer from p1 and the stored number as changed flags. Cases
 * 8 and 9 use number as a plain argument and pass fixed flags instead. Case 14 renders its body
 * inline: it checks whether it may skip, remembers a pick callback, and draws a segmented control.
 * Each branch casts the slots back to the types it expects.
 */
package com.ixlaren.drop.effects

import androidx.compose.foundation.layout.FlowRowScopeInstance
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.google.mlkit.common.model.CustomRemoteModel
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.online.control.DiscordSettings
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.components.FormatKt
import com.ixlaren.drop.ui.control.DiscordServersKt
import com.ixlaren.drop.ui.control.DiscordViewModel
import com.ixlaren.drop.ui.effects.Knob
import com.ixlaren.drop.ui.effects.LabelledCensorControlsKt
import com.ixlaren.drop.ui.market.AppLinksKt
import com.ixlaren.drop.ui.market.MarketNav
import com.ixlaren.drop.ui.market.MarketViewModel
import com.ixlaren.drop.ui.rules.DoStepEditorKt
import com.ixlaren.drop.ui.rules.editor.DoSectionKt
import com.ixlaren.drop.ui.rules.editor.StepLookLambda3
import com.ixlaren.drop.ui.rules.editor.TriggerFieldsKt
import com.ixlaren.drop.ui.rules.setups.SetupFormsKt
import com.ixlaren.drop.ui.rules.setups.SpiralValues
import com.ixlaren.drop.ui.settings.HintsKt
import com.ixlaren.drop.ui.settings.SettingsViewModel
import com.ixlaren.drop.ui.settings.integrations.ChasterSettingsKt
import com.ixlaren.drop.ui.settings.integrations.IntegrationsViewModel
import kotlinx.serialization.json.JsonArray

/**
 * number is either the outer call's changed mask or, for ids 8, 9 and 14, a value handed to the
 * composable; classId picks the branch.
 */
@Suppress("UNCHECKED_CAST")
class EraserLayersKtLambda2(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val number: Int,
    @JvmField val classId: Int,
) : Function2<Any?, Any?, Unit> {

  /**
   * Builds the schedule picker, id 14. onChange, schedule and state fill the slots in that order,
   * and selected becomes number.
   */
  constructor(
      selected: Int,
      state: MutableState<*>,
      schedule: Trigger.Schedule,
      onChange: Function1<*, *>,
  ) : this(onChange, schedule, state, selected, 14)

  /**
   * Builds the market filter sheet, id 8. onDismiss is stored in second and onApply in third.
   */
  constructor(
      model: MarketViewModel,
      number: Int,
      onApply: Function2<*, *, *>,
      onDismiss: Function0<*>,
      changed: Int,
  ) : this(model, onDismiss, onApply, number, 8)

  /**
   * Builds the market home screen, id 9, with number passed through to MarketHome.
   */
  constructor(
      model: MarketViewModel,
      actions: DropAppActions,
      nav: MarketNav,
      number: Int,
      changed: Int,
  ) : this(model, actions, nav, number, 9)

  /**
   * Swaps the order of second and third so that callers can give the Function0 last.
   */
  constructor(
      first: Any?,
      third: Any?,
      second: Function0<*>,
      number: Int,
      classId: Int,
  ) : this(first, second, third, number, classId)

  /**
   * p1 is the Composer. p2 is the changed mask, which only the inline case 14 reads.
   */
  override fun invoke(p1: Any?, p2: Any?) {
    when (classId) {
      0 -> {
        val clear = first as EffectSpec.StrobeClear
        val strength = second as Function0<*>
        val state = third as State<*>
        // OR-ing 1 sets the lowest bit of the changed mask, which Compose treats as forcing the
        // restarted call to recompose; updateChangedFlags then adjusts the mask before it is
        // passed on.
        ClockUseKt.StrobeClearLayer(clear, strength, state, p1 as Composer,
            updateChangedFlags(number or 1))
      }
      1 -> {
        val cover = first as EffectSpec.AnswerCover
        val onFirst = second as Function0<*>
        val onSecond = third as Function0<*>
        AnswerCoverLayerKt.AnswerCoverLayer(cover, onFirst, onSecond, p1 as Composer,
            updateChangedFlags(number or 1))
      }
      2 -> {
        val pixelate = first as EffectSpec.Pixelate
        val onFirst = second as Function0<*>
        val onSecond = third as Function0<*>
        ClockUseKt.PixelateLayer(pixelate, onFirst, onSecond, p1 as Composer,
            updateChangedFlags(number or 1))
      }
      3 -> {
        val blur = first as EffectSpec.Blur
        val onFirst = second as Function0<*>
        val onSecond = third as Function0<*>
        ClockUseKt.BlurLayer(blur, onFirst, onSecond, p1 as Composer,
            updateChangedFlags(number or 1))
      }
      4 -> {
        val countdown = first as EffectSpec.Countdown
        val onFirst = second as Function0<*>
        val onSecond = third as Function0<*>
        ClockUseKt.CountdownLayer(countdown, onFirst, onSecond, p1 as Composer,
            updateChangedFlags(number or 1))
      }
      5 -> {
        val model = first as DiscordViewModel
        // Slot order differs from the call: settings comes from third and the invite callback from
        // second.
        val settings = third as DiscordSettings
        val onInvite = second as Function0<*>
        DiscordServersKt.DiscordServers(model, settings, onInvite, p1 as Composer,
            updateChangedFlags(number or 1))
      }
      6 -> {
        val lines = first as Knob.Lines
        val value = second as JsonArray
        val onChange = third as Function1<*, *>
        LabelledCensorControlsKt.LinesKnob(lines, value, onChange, p1 as Composer,
            updateChangedFlags(number or 1))
      }
      7 -> {
        val message = first as String
        val onRetry = second as Function0<*>
        val modifier = third as Modifier
        AppLinksKt.MarketError(message, onRetry, modifier, p1 as Composer,
            updateChangedFlags(number or 1))
      }
      8 -> {
        val model = first as MarketViewModel
        val onApply = third as Function2<*, *, *>
        val onDismiss = second as Function0<*>
        // Here number is an argument to MarketFilterSheet, not a mask, so the flags are a fixed 1.
        AppLinksKt.MarketFilterSheet(model, number, onApply, onDismiss, p1 as Composer,
            updateChangedFlags(1))
      }
      9 -> {
        val model = first as MarketViewModel
        val actions = second as DropAppActions
        val nav = third as MarketNav
        // number goes to MarketHome as data, and the flags are a fixed 49.
        AppLinksKt.MarketHome(model, actions, nav, number, p1 as Composer, updateChangedFlags(49))
      }
      10 -> {
        val siteKey = first as String
        val onToken = third as Function1<*, *>
        val onDismiss = second as Function0<*>
        // The dismiss callback comes from second and the token callback from third, the reverse of
        // their order in the call.
        CustomRemoteModel.TurnstileDialog(siteKey, onToken, onDismiss, p1 as Composer,
            updateChangedFlags(number or 1))
      }
      11 -> {
        val row = first as FlowRowScopeInstance
        val lifetime = second as Lifetime
        val onChange = third as Function1<*, *>
        DoStepEditorKt.StepLengthFields(row, lifetime, onChange, p1 as Composer,
            updateChangedFlags(number or 1))
      }
      12 -> {
        val step = first as DoStep
        val selected = second as Set<*>
        val onChange = third as Function1<*, *>
        DoSectionKt.FireGrid(step, selected, onChange, p1 as Composer,
            updateChangedFlags(number or 1))
      }
      13 -> {
        val trigger = first as Trigger
        val options = second as List<*>
        val onChange = third as Function1<*, *>
        TriggerFieldsKt.TriggerFields(trigger, options, onChange, p1 as Composer,
            updateChangedFlags(number or 1))
      }
      14 -> {
        val onChange = first as Function1<*, *>
        val schedule = second as Trigger.Schedule
        val state = third as MutableState<*>
        val composer = p1 as Composer
        val changed = p2 as Int
        // If the low two bits of changed equal 2, the caller reports no change and the composer
        // may skip to the group end; bit 0 is passed as the force flag. For example, changed 2
        // with skipping allowed runs nothing.
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
          // The order of these labels sets the indexes: number selects among them, 0 to 2.
          val options = listOf("every day", "every week", "certain days")
          // The remembered callback is rebuilt when onChange or the schedule instance changes.
          // Otherwise the same lambda is reused across recompositions, so Seg does not see a new
          // callback each time.
          val invalid = composer.changed(onChange) or composer.changedInstance(schedule)
          var onPick = composer.rememberedValue()
          // Composer.Empty marks the first composition, when nothing has been remembered yet.
          if (invalid || onPick === Composer.Empty) {
            onPick = StepLookLambda3(onChange, schedule, state, 6)
            composer.updateRememberedValue(onPick)
          }
          // The trailing 6 and 248 are the changed and default masks for Seg, so the arguments
          // passed here as null or false take their defaults.
          FormatKt.Seg(options, number, onPick as Function1<*, *>, null, false, false, false, null,
              composer, 6, 248)
        } else {
          composer.skipToGroupEnd()
        }
        return
      }
      15 -> {
        val label = first as String
        val icon = third as ImageVector
        val onClick = second as Function0<*>
        // The click callback is read from second and the icon from third.
        SetupFormsKt.DoorRow(label, icon, onClick, p1 as Composer, updateChangedFlags(number or 1))
      }
      16 -> {
        val values = first as SpiralValues
        val onChange = second as Function1<*, *>
        val spiral = third as EffectSpec.HypnoSpiral
        SetupFormsKt.SpiralSection(values, onChange, spiral, p1 as Composer,
            updateChangedFlags(number or 1))
      }
      17 -> {
        val model = first as SettingsViewModel
        val settings = third as SettingsRepository.Settings
        val onDismiss = second as Function0<*>
        // settings is read from third and the dismiss callback from second.
        HintsKt.ModelSheet(model, settings, onDismiss, p1 as Composer,
            updateChangedFlags(number or 1))
      }
      else -> {
        val model = first as SettingsViewModel
        val integrations = second as IntegrationsViewModel
        val settings = third as SettingsRepository.Settings
        ChasterSettingsKt.ChasterSettings(model, integrations, settings, p1 as Composer,
            updateChangedFlags(number or 1))
      }
    }
  }
}
