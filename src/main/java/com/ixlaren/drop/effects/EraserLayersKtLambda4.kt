/*
 * Serves many two-argument Compose callbacks from one class, with classId choosing which
 * composable to call with two captured slots and number. Most branches restart an effect layer or
 * screen piece, passing the Composer from p1 and number as changed flags. Cases 8, 17, 18 and 20
 * render inline: they check whether they may skip, remember callbacks keyed on their inputs, and
 * use number as data. Case 24 passes number as data to ModeSeg with fixed flags. Each branch casts
 * first and second back to the types it expects.
 */
package com.ixlaren.drop.effects

import androidx.compose.foundation.layout.FlowRowScopeInstance
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.Utils_jvmKt
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.MarketLayout
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.online.control.DiscordSettings
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.account.AccountCreatorsTabKt
import com.ixlaren.drop.ui.account.AccountImagesKt
import com.ixlaren.drop.ui.account.AccountViewModel
import com.ixlaren.drop.ui.components.FormatKt
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.KitKtLambda14
import com.ixlaren.drop.ui.components.PowerState
import com.ixlaren.drop.ui.components.Tone
import com.ixlaren.drop.ui.control.ControlViewModel
import com.ixlaren.drop.ui.control.DiscordPageKt
import com.ixlaren.drop.ui.control.DiscordServersKt
import com.ixlaren.drop.ui.friends.FiredFeedKt
import com.ixlaren.drop.ui.friends.FriendsViewModel
import com.ixlaren.drop.ui.market.AppLinksKt
import com.ixlaren.drop.ui.profiles.ProfilesViewModel
import com.ixlaren.drop.ui.rules.editor.RuleArchetypeKt
import com.ixlaren.drop.ui.rules.editor.TriggerFieldsKt
import com.ixlaren.drop.ui.rules.editor.VerbSpec
import com.ixlaren.drop.ui.rules.editor.ZoneRowKt
import com.ixlaren.drop.ui.rules.setups.SetupFormsKt
import com.ixlaren.drop.ui.rules.setups.SetupFormsKtLambda0
import com.ixlaren.drop.ui.rules.setups.SpiralValues
import com.ixlaren.drop.ui.shell.ShellSheetsKtLambda8

/**
 * number is either a changed mask or, in the inline branches and case 24, a value such as an index
 * or a count.
 */
@Suppress("UNCHECKED_CAST")
class EraserLayersKtLambda4(
    @JvmField val number: Int,
    @JvmField val classId: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
) : Function2<Any?, Any?, Unit> {

  /**
   * Reorders the arguments so callers can give a callback first; the values stored are the same.
   */
  constructor(
      number: Int,
      first: Function1<*, *>,
      second: Any?,
      classId: Int,
  ) : this(number, classId, first, second)

  /**
   * Builds the supporter tag, id 17, with the supporter count kept in number.
   */
  constructor(
      candidate: ProfilesViewModel.ImportCandidate,
      supporters: Int,
      mode: MutableState<*>,
  ) : this(supporters, 17, candidate, mode)

  /**
   * Builds the mode segment, id 24, with the selected index kept in number.
   */
  constructor(
      options: ArrayList<*>,
      selected: Int,
      onPick: Function1<*, *>,
      changed: Int,
  ) : this(selected, 24, options, onPick)

  override fun invoke(p1: Any?, p2: Any?) {
    when (classId) {
      0 -> {
        val clear = first as EffectSpec.Clear
        val strength = second as Function0<*>
        // OR-ing 1 sets the force bit of the changed mask, so the restarted layer recomposes;
        // updateChangedFlags adjusts the mask before it is passed on.
        ClockUseKt.ClearLayer(clear, strength, p1 as Composer, updateChangedFlags(number or 1))
      }
      1 -> {
        val vortex = first as EffectSpec.HypnoVortex
        val time = second as State<*>
        ClockUseKt.HypnoVortexLayer(vortex, time, p1 as Composer, updateChangedFlags(number or 1))
      }
      2 -> {
        val video = first as EffectSpec.DvdVideo
        val time = second as State<*>
        ClockUseKt.DvdVideoLayer(video, time, p1 as Composer, updateChangedFlags(number or 1))
      }
      3 -> {
        val pinwheel = first as EffectSpec.HypnoPinwheel
        val time = second as State<*>
        ClockUseKt.HypnoPinwheelLayer(pinwheel, time, p1 as Composer,
            updateChangedFlags(number or 1))
      }
      4 -> {
        val vision = first as EffectSpec.TunnelVision
        val time = second as State<*>
        ClockUseKt.TunnelVisionLayer_fxi7HP0(vision, time, p1 as Composer,
            updateChangedFlags(number or 1))
      }
      5 -> {
        val rings = first as EffectSpec.HypnoRings
        val time = second as State<*>
        ClockUseKt.HypnoRingsLayer(rings, time, p1 as Composer, updateChangedFlags(number or 1))
      }
      6 -> {
        val spiral = first as EffectSpec.HypnoSpiral
        val time = second as State<*>
        ClockUseKt.HypnoSpiralLayer(spiral, time, p1 as Composer, updateChangedFlags(number or 1))
      }
      7 -> {
        val model = first as AccountViewModel
        val onDone = second as Function0<*>
        AccountCreatorsTabKt.DangerTab(model, onDone, p1 as Composer,
            updateChangedFlags(number or 1))
      }
      8 -> {
        val row = first as AccountViewModel.LinkRow
        val model = second as AccountViewModel
        val composer = p1 as Composer
        val changed = p2 as Int
        // Low bits equal to 2 mean the caller reports no change, so the composer may skip to the
        // group end; bit 0 passes on the force flag.
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
          val icon = FrostIcons.x
          val label = "Remove " + row.label
          val index = number
          // The remove callback is rebuilt only when the model instance or the row index changes;
          // otherwise the remembered lambda is reused.
          val invalid = composer.changedInstance(model) or composer.changed(index)
          var onClick = composer.rememberedValue()
          if (invalid || onClick === Composer.Empty) {
            onClick = ShellSheetsKtLambda8(model, index)
            composer.updateRememberedValue(onClick)
          }
          // The trailing 6 and 120 are the changed and default masks for FrostIconButton, so the
          // arguments passed as null, 0f or false take their defaults.
          FormatKt.FrostIconButton_PfoAEA0(icon, label, onClick as Function0<*>, null, null, 0f,
              false, composer, 6, 120)
        } else {
          composer.skipToGroupEnd()
        }
        return
      }
      9 -> {
        val label = first as String
        val hint = second as String
        AccountImagesKt.FieldLabel(label, hint, p1 as Composer, updateChangedFlags(number or 1))
      }
      10 -> {
        val state = first as PowerState
        val onClick = second as Function0<*>
        FormatKt.PowerButton(state, onClick, p1 as Composer, updateChangedFlags(number or 1))
      }
      11 -> {
        val model = first as ControlViewModel
        val actions = second as DropAppActions
        DiscordPageKt.DiscordPage(model, actions, p1 as Composer, updateChangedFlags(number or 1))
      }
      12 -> {
        val modifier = first as Modifier
        val content = second as ComposableLambda
        DiscordPageKt.PreviewFrame(modifier, content, p1 as Composer,
            updateChangedFlags(number or 1))
      }
      13 -> {
        val settings = first as DiscordSettings
        val onInvite = second as Function0<*>
        DiscordServersKt.AddBotRow(settings, onInvite, p1 as Composer,
            updateChangedFlags(number or 1))
      }
      14 -> {
        val action = first as String
        val onClick = second as Function0<*>
        FiredFeedKt.SelectAction(action, onClick, p1 as Composer, updateChangedFlags(number or 1))
      }
      15 -> {
        val model = first as FriendsViewModel
        val actions = second as DropAppActions
        FiredFeedKt.FriendsTab(model, actions, p1 as Composer, updateChangedFlags(number or 1))
      }
      16 -> {
        val layout = first as MarketLayout
        val onChange = second as Function1<*, *>
        AppLinksKt.MarketLayoutToggle(layout, onChange, p1 as Composer,
            updateChangedFlags(number or 1))
      }
      17 -> {
        val candidate = first as ProfilesViewModel.ImportCandidate
        val mode = second as MutableState<*>
        val composer = p1 as Composer
        val changed = p2 as Int
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
          // Nothing shows when importing as a new profile with an unlock attached, even when there
          // are supporters.
          val unlocking = candidate.unlock != null &&
              mode.value === ProfilesViewModel.ImportMode.NewProfile
          val supporters = number
          if (supporters > 0 && !unlocking) {
            // The two branches open replace groups with different keys, so Compose keeps their
            // slots apart when the tag appears or disappears.
            composer.startReplaceGroup(690796464)
            // The label is the count followed by "supporter", so 3 gives "3 supporter".
            FormatKt.Tag("$supporters supporter", null, Tone.Warn, composer, 384, 2)
          } else {
            composer.startReplaceGroup(-71605027)
          }
          composer.endReplaceGroup()
        } else {
          composer.skipToGroupEnd()
        }
        return
      }
      18 -> {
        val onChange = first as Function1<*, *>
        val buttplug = second as DoStep.Buttplug
        val composer = p1 as Composer
        val changed = p2 as Int
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
          // The inner content lambda is remembered under a fixed key, so the same instance is
          // reused across recompositions.
          FormatKt.FieldFlow(null,
              Utils_jvmKt.rememberComposableLambda(-1159795065,
                  SetupFormsKtLambda0(number, buttplug, onChange), composer),
              composer, 48)
        } else {
          composer.skipToGroupEnd()
        }
        return
      }
      19 -> {
        val row = first as FlowRowScopeInstance
        val key = second as String
        ZoneRowKt.CenteredKey(row, key, p1 as Composer, updateChangedFlags(number or 1))
      }
      20 -> {
        val onChange = first as Function1<*, *>
        val custom = second as MutableState<*>
        val composer = p1 as Composer
        val changed = p2 as Int
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
          // The labels are the preset names with "custom…" appended, so custom sits at index
          // COOLDOWN_PRESETS.size.
          val labels = RuleArchetypeKt.COOLDOWN_PRESETS.map { it.second } + "custom\u2026"
          // The trailing "custom" entry sits right after the presets.
          val selected = if (custom.value as Boolean) {
            RuleArchetypeKt.COOLDOWN_PRESETS.size
          } else if (number >= 0) {
            number
          } else {
            0
          }
          // Only onChange is checked here; custom is captured in the remembered callback when it
          // is built.
          val invalid = composer.changed(onChange)
          var onPick = composer.rememberedValue()
          if (invalid || onPick === Composer.Empty) {
            onPick = KitKtLambda14(onChange, custom, 3)
            composer.updateRememberedValue(onPick)
          }
          // The trailing 24576 and 232 are the changed and default masks for Seg, so the arguments
          // passed as null or false take their defaults.
          FormatKt.Seg(labels, selected, onPick as Function1<*, *>, null, true, false, false, null,
              composer, 24576, 232)
        } else {
          composer.skipToGroupEnd()
        }
        return
      }
      21 -> {
        val verb = first as VerbSpec
        val modifier = second as Modifier
        ZoneRowKt.VerbIcon(verb, modifier, p1 as Composer, updateChangedFlags(number or 1))
      }
      22 -> {
        val step = first as DoStep
        val modifier = second as Modifier
        ZoneRowKt.StepIcon(step, modifier, p1 as Composer, updateChangedFlags(number or 1))
      }
      23 -> {
        val schedule = first as Trigger.Schedule
        val onChange = second as Function1<*, *>
        TriggerFieldsKt.ScheduleFields(schedule, onChange, p1 as Composer,
            updateChangedFlags(number or 1))
      }
      24 -> {
        val options = first as ArrayList<*>
        val onPick = second as Function1<*, *>
        // number is the selected index here, so the flags passed are a fixed 7.
        SetupFormsKt.ModeSeg(options, number, onPick, p1 as Composer, updateChangedFlags(7))
      }
      else -> {
        val values = first as SpiralValues
        val onChange = second as Function2<*, *, *>
        // Any classId not listed above lands here.
        SetupFormsKt.SpiralStage(values, onChange, p1 as Composer, updateChangedFlags(number or 1))
      }
    }
  }
}
