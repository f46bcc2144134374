/*
 * Supplies the body for three kinds of composable row content, chosen by which public constructor
 * built it: a full-width segment picker over a string list, the mode picker plus value field for a
 * DoStep.Buttplug step, or two FrostRow settings rows for screen capture and the FPS limit. Each
 * constructor stores its two objects in the untyped first and second fields, and invoke casts them
 * back according to kind, so a kind and its field types must always match. Invoke expects a
 * ComposerImpl and an Int of changed flags, and it skips to the group end when Compose reports
 * nothing to redo.
 */
package com.ixlaren.drop.ui.rules.setups

import ai.onnxruntime.OrtUtilOutline0
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.ButtplugValue
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.NumberField
import com.ixlaren.drop.ui.components.Seg
import com.ixlaren.drop.ui.rules.editor.DeviceStepFieldsLambda18
import com.ixlaren.drop.ui.rules.editor.SignedNumberField
import com.ixlaren.drop.ui.settings.SettingsDebugPageLambda5
import com.ixlaren.drop.ui.settings.SettingsViewModel
import kotlin.math.roundToInt
import uniffi.drop_ffi.ToyHubOutline0

/**
 * Row contents: kind 0 is a full-width segment picker, kind 1 the Buttplug step fields,
 * kind 2 the screen-capture settings rows.
 */
@Suppress("UNCHECKED_CAST")
class SetupFormsLambda0 private constructor(
  private val kind: Int,
  private val index: Int,
  private val first: Any?,
  private val second: Any?,
) : Function3<Any?, Any?, Any?, Unit> {

  /**
   * Kind 2: index is later joined into the FPS limit subtitle, and settings and model are passed
   * on to that row's trailing content lambda.
   */
  constructor(index: Int, settings: SettingsRepository.Settings, model: SettingsViewModel) : this(2, index, settings, model)

  constructor(index: Int, step: DoStep.Buttplug, setStep: Function1<*, *>) : this(1, index, step, setStep)

  /**
   * Kind 0: index is the segment Seg shows as selected, and onSelect receives the position the
   * user picks.
   */
  constructor(items: ArrayList<*>, index: Int, onSelect: Function1<*, *>) : this(0, index, items, onSelect)

  public override operator fun invoke(scope: Any?, p2: Any?, p3: Any?) {
    val composer = p2 as ComposerImpl
    val changed = p3 as Int
    when (kind) {
      0 -> {
        val items = first as ArrayList<String>
        val onSelect = second as (Int) -> Unit
        // The body runs unless the changed flags say the inputs are unchanged and skipping is
        // allowed; otherwise skipToGroupEnd keeps the last output in place.
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          val modifier = Modifier.fillMaxWidth(1.0f)
          Seg(items, index, onSelect, modifier, false, true, false, null, composer, 199680, 208)
        } else {
          composer.skipToGroupEnd()
        }
      }
      1 -> {
        val setStep = second as Function1<*, *>
        val step = first as DoStep.Buttplug
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          // Positions 0, 1 and 2 match the set, adjust and pause labels, and index picks which one
          // is highlighted.
          val modes = listOf("set", "adjust", "pause")
          // The mode callback is remembered and rebuilt only when setStep or the step instance
          // differs, so recomposing with the same step reuses the same lambda object.
          val modeChanged = composer.changed(setStep) or composer.changedInstance(step)
          var onMode = composer.rememberedValue()
          val empty = Composer.Empty
          if (modeChanged || onMode === empty) {
            onMode = DeviceStepFieldsLambda18(2, step, setStep)
            composer.updateRememberedValue(onMode)
          }
          Seg(modes, index, onMode as (Int) -> Unit, null, false, false, false, null, composer, 6, 248)
          val value = step.value
          if (value is ButtplugValue.Set) {
            // Each value branch sits in its own replace group with a distinct key, so switching
            // between Set, Adjust and Stop swaps the slot contents instead of mixing their
            // remembered callbacks.
            composer.startReplaceGroup(2128474869)
            // The percent is rounded to a whole number for display, so 42.6 shows as "43".
            val percent = value.percent.roundToInt().toString()
            val percentChanged = composer.changed(setStep) or composer.changedInstance(step)
            var onPercent = composer.rememberedValue()
            if (percentChanged || onPercent === empty) {
              onPercent = DeviceStepFieldsLambda18(3, step, setStep)
              composer.updateRememberedValue(onPercent)
            }
            NumberField(percent, onPercent as (String) -> Unit, null, "%", 64, false, 0, composer, 27648, 100)
            composer.end(false)
          } else if (value is ButtplugValue.Adjust) {
            composer.startReplaceGroup(2128489983)
            // Adjust shows a signed whole number, so -12.4 is shown as -12.
            val byPercent = value.byPercent.roundToInt().toLong()
            val byChanged = composer.changed(setStep) or composer.changedInstance(step)
            var onBy = composer.rememberedValue()
            if (byChanged || onBy === empty) {
              onBy = DeviceStepFieldsLambda18(4, step, setStep)
              composer.updateRememberedValue(onBy)
            }
            SignedNumberField(byPercent, onBy as (Long) -> Unit, "%", 0.0f, composer, 384, 8)
            composer.end(false)
          } else {
            // Stop has no value field, but an empty group is still opened and closed to keep the
            // group structure the same across branches; any other value throws.
            if (value != ButtplugValue.Stop) {
              throw ToyHubOutline0.unexpectedBranch(composer, 2128472998, false)
            }
            composer.startReplaceGroup(2128499051)
            composer.end(false)
          }
        } else {
          composer.skipToGroupEnd()
        }
      }
      else -> {
        val settings = first as SettingsRepository.Settings
        val model = second as SettingsViewModel
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          FrostRow("Screen capture", null, "Android asks each time you switch on", null, false,
            null, null, false, null, null, false, true, false, false, composer, 390, 48, 14330)
          // The subtitle joins index with the fixed text through OrtUtilOutline0.concat, and the
          // trailing content is a remembered composable lambda built from settings and model.
          FrostRow("FPS limit", null,
            OrtUtilOutline0.concat(index, "display caps this at "), null, false, null,
            null, false, null,
            rememberComposableLambda(44568851, SettingsDebugPageLambda5(4, settings, model), composer), false,
            false, false, false, composer, 805306374, 0, 15866)
        } else {
          composer.skipToGroupEnd()
        }
      }
    }
  }
}
