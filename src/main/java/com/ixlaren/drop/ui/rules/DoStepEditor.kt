/*
 * Builds the Compose fields for editing one rule step. StepFields picks a layout from the step's
 * subtype and passes each edit back through onStep. The helpers shown here do not change a step in
 * place: they build a new one with copy or a new Lifetime and hand it to the callback.
 * StepLengthFields, LevelChangeFields and TimeoutStepFields are FlowRowScope extensions, so they
 * must be called inside a FieldFlow row. ChasterStepRows reads settings and Chaster lock state
 * from view models instead of from parameters.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.settings.SettingsViewModel
import com.ixlaren.drop.ui.settings.integrations.IntegrationsViewModel
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.effectNamed
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.TimeoutScopeKind
import com.ixlaren.drop.core.model.VarDecl
import com.ixlaren.drop.ui.components.DropSelect
import com.ixlaren.drop.ui.components.ColourEditor
import com.ixlaren.drop.ui.components.FieldFlow
import com.ixlaren.drop.ui.components.NumberField
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.formatSeconds
import com.ixlaren.drop.ui.components.parseSeconds
import com.ixlaren.drop.ui.effects.PickableEffect
import com.ixlaren.drop.ui.rules.editor.CenteredKey
import com.ixlaren.drop.ui.rules.editor.SignedNumberField
import com.ixlaren.drop.ui.effects.rememberEffectFiles
import com.ixlaren.drop.ui.rules.editor.GotoFields
import com.ixlaren.drop.ui.rules.editor.IfFields
import com.ixlaren.drop.ui.rules.editor.SetVarFields
import com.ixlaren.drop.ui.rules.editor.OpenShockFields
import com.ixlaren.drop.ui.rules.editor.ButtplugFields
import com.ixlaren.drop.ui.rules.editor.ShameWallFields
import com.ixlaren.drop.ui.rules.editor.NotifyStepFields
import com.ixlaren.drop.ui.rules.editor.isUnlockStep

/**
 * The box shows the value formatted by formatSeconds. Typed text that parseSeconds turns into null
 * is dropped, so onChange runs only for text it can parse.
 */
@Composable
fun SecondsBox(seconds: Long, onChange: (Long) -> Unit) = NumberField(
  value = formatSeconds(seconds),
  onChange = { text -> parseSeconds(text)?.let { s -> onChange(s) } },
  suffix = "s",
  width = 64.dp,
  keyboardType = KeyboardType.Decimal,
)

// The poses a `wait_pose` step can watch for, as id to label.
/** The editing fields for each kind of step. */
@Composable
fun StepFields(step: DoStep, onStep: (DoStep) -> Unit, effectNames: List<String>,
               setNames: List<String>, levels: List<Level>,
               showLevels: Boolean = true,
               siblings: List<DoStep> = emptyList(),
               nsfwClasses: List<String> = emptyList(),
               vars: Map<String, VarDecl> = emptyMap()) = when (step) {
  is DoStep.ApplyEffect -> {
    Column(Modifier.fillMaxWidth()) {
      // The note is only a hint: the picker below still renders with an empty list.
      if (effectNames.isEmpty()) {
        Note("No effects in the library yet. Add one from the Effects tab.")
      }
      val names = rememberEffectNames()
      val effects = effectNames.map(names::of)
      // Looks up an effect's file by name.
      val files = rememberEffectFiles()
      // The lambda is remembered per files state object and reads files.value only when it is
      // called, so it sees the current library. It gives null for a name with no matching effect.
      val byName = remember(files) { { name: String -> files.value.effectNamed(name)?.type } }
      // The unlock check gets the lookup function, so it works from the current effect types
      // rather than from effect names alone.
      val isUnlock = step.isUnlockStep(byName)
      FieldFlow {
        DoStepFieldFlowLambda(names, step, ArrayList(effects), onStep, effectNames.map { PickableEffect(it, names.of(it), false) }, showLevels, { it.label }, isUnlock)
      }
      // When showLevels is false the step keeps its length, but no control for it is shown.
      if (showLevels) {
        FieldFlow { StepLengthFields(step.length, DoStepEditorInputChange(12, step, onStep)) }
      }
    }
  }
  is DoStep.FlashScreen -> {
    Column(Modifier.fillMaxWidth()) {
      FieldFlow {
        DoStepEditorLambda32(5, step, onStep)
      }
      ColourEditor(
        "Background", step.bg,
        onChange = StepFieldsColorCallback(onStep, step, 0),
      )
    }
  }
  is DoStep.PlayAudio -> FieldFlow {
    DoStepEditorLambda32(6, step, onStep)
  }
  is DoStep.StopAudio -> FieldFlow {
    DoStepEditorLambda32(7, step, onStep)
  }
  is DoStep.PlayVideo -> FieldFlow {
    DoStepEditorLambda32(8, step, onStep)
  }
  is DoStep.StopVideo -> Note("Runs on desktop.")
  is DoStep.IncreaseLevel -> {
    // A step with a target level id opens in "jump to" mode; without one it opens in "change by"
    // mode.
    val manual = step.to != null
    FieldFlow {
      LevelChangeFields(step, levels, manual, onStep)
    }
  }
  is DoStep.Timeout -> {
    // This order is the dropdown order. Labels must be distinct, because TimeoutStepFields maps a
    // picked label back to the first pair that has it.
    val scopes =
      listOf(TimeoutScopeKind.ThisEffect to "this effect", TimeoutScopeKind.ThisRule to "this rule", TimeoutScopeKind.Level to "this level", TimeoutScopeKind.AllEffects to "all effects")
    FieldFlow {
      TimeoutStepFields(scopes, step, levels, onStep)
    }
  }
  is DoStep.ApplyEffectSet -> {
    Column(Modifier.fillMaxWidth()) {
      if (setNames.isEmpty()) Note("No sequences yet. Make one on the Sequences tab.")
      FieldFlow { DoStepEditorLambda34(1, step, setNames, onStep) }  // picked by name, not typed
    }
  }
  is DoStep.Wait -> FieldFlow { CenteredKey("wait"); DoStepEditorLambda32(0, step, onStep); Note("exactly") }
  is DoStep.WaitBlink -> FieldFlow { CenteredKey("blink wait"); Note("keep going for"); DoStepEditorLambda32(1, step, onStep); Note("up to, for a blink") }
  is DoStep.WaitPose -> Column(Modifier.fillMaxWidth()) {
    // An unknown pose goes first, with its id also used as its label, so the current value can
    // still be shown and kept.
    val names = if (POSES.any { it.first == step.pose }) POSES else listOf(step.pose to step.pose) + POSES  // keep a pose that is not in the list
    FieldFlow { CenteredKey("wait"); Note("for the pose"); DoStepEditorLambda34(0, step, names, onStep) }
    Note("Runs on desktop.")
  }
  is DoStep.AdjustSystemVolume -> Column(Modifier.fillMaxWidth()) {
    FieldFlow { CenteredKey("volume"); DoStepEditorLambda32(2, step, onStep); Note("while the effect plays") }
    Note("Runs on desktop.")
  }
  is DoStep.ChasterAddTime -> Column(Modifier.fillMaxWidth()) {
    FieldFlow { CenteredKey("sub time"); DoStepEditorLambda32(3, step, onStep) }
    // The Chaster settings rows are shown below the time field, outside the FieldFlow row.
    ChasterStepRows()
  }
  is DoStep.OpenShock -> OpenShockFields(step) { onStep(it) }
  is DoStep.Buttplug -> ButtplugFields(step) { onStep(it) }
  is DoStep.DiscordShame -> ShameWallFields(step) { onStep(it) }
  is DoStep.SendNotification -> Column(Modifier.fillMaxWidth()) { NotifyStepFields(step) { onStep(it) } }
  is DoStep.Marker -> FieldFlow { DoStepEditorLambda32(4, step, onStep) }
  is DoStep.Goto -> GotoFields(step, siblings, setNames, onStep)
  is DoStep.If -> IfFields(step, nsfwClasses, vars, onStep)
  is DoStep.Else, is DoStep.End -> {}  // plain labels: no value to edit
  is DoStep.SetVar -> SetVarFields(step, vars, onStep)
  else -> {}
}

/** The Chaster settings a Chaster step works under: the lock rows, then forfeit and status (fixed while a lock is held). */
@Composable
fun ChasterStepRows() {
  // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so other screens
  // under the same owner share this settings model.
  val settingsModel: SettingsViewModel = viewModel()
  val model: IntegrationsViewModel = viewModel()
  val settings by settingsModel.settings.collectAsState()
  val state = model.chaster.collectAsState()
  // The held lock flag is read from the collected state, so the rows recompose when a lock starts
  // or ends.
  val locked = state.value.holding
  FrostRows {
    DoStepEditorLambda49(settings, model, locked, settingsModel)(Unit)
    DoStepEditorLambda49(5, settings, settingsModel, state, locked)(Unit)
  }
}

/** Picks how long a step lasts. */
@Composable
fun FlowRowScope.StepLengthFields(lifetime: Lifetime?, onChange: (Lifetime?) -> Unit) {
  // "keep current" is added only for a non-null length that is none of ConditionEnds, For or
  // TurnedOff. That is the only case that reaches the else branch below, so choices[4] is always
  // in range there.
  val choices = listOf("set by rule", "while detected", "for", "until off") + if (lifetime != null && lifetime !is Lifetime.ConditionEnds && lifetime !is Lifetime.For && lifetime != Lifetime.TurnedOff) listOf("keep current") else emptyList()
  // "keep current" only shows for a length that none of the other choices names.
  DropSelect(
    null, when (lifetime) {
      // A null length means the rule decides, so it shows as "set by rule".
      null -> choices[0]
      is Lifetime.ConditionEnds -> choices[1]
      is Lifetime.For -> choices[2]
      // TurnedOff is compared by equality, not by type, unlike the two branches above.
      Lifetime.TurnedOff -> choices[3]
      else -> choices[4]
    }, choices,
    onSelect = {
      onChange(
        when (it) {
          "set by rule" -> null
          "while detected" -> Lifetime.DEFAULT
          "for" -> Lifetime.For(10L * 1000L)
          "until off" -> Lifetime.TurnedOff
          else -> lifetime  // "keep current": carry it forward unchanged
        }
      )
    },
    modifier = Modifier.width(150.dp),
  )
  (lifetime as? Lifetime.For)?.let { d -> SecondsBox(d.durationMs) { onChange(Lifetime.For(it * 1000L)) } }
}

/** How an increase-level step changes the level: by a count, or a jump to a picked level ([manual]). */
@Composable
fun FlowRowScope.LevelChangeFields(step: DoStep.IncreaseLevel, levels: List<Level>, manual: Boolean, onStep: (DoStep) -> Unit) {
    // The mode label comes only from whether a target id is set; there is no separate mode field.
    val mode = if (manual) "jump to" else "change by"
    val change = listOf("change by", "jump to")
    // The callback is remembered per step, levels and onStep, so it never copies an old step.
    // Switching to "jump to" keeps an existing target or takes the first level's id. With no
    // levels, to stays null and the next render is back in "change by" mode.
    val onModeSelect = remember(onStep, step, levels) {
        { label: String ->
            onStep(
                if (label == "jump to") step.copy(to = step.to ?: levels.firstOrNull()?.id)
                else step.copy(to = null)
            )
        }
    }
    DropSelect(null, mode, change, onModeSelect, Modifier.width(130.dp))
    if (manual) {
        val byId = step.to
        val selectedName = levels.firstOrNull { it.id == byId }?.name ?: byId ?: "none"
        val levelNames = levels.map { it.name }
        val onLevelSelect = remember(onStep, step, levels) {
            { name: String ->
                val v = levels.firstOrNull { it.name == name }?.id
                onStep(step.copy(
                    to = v,
                    by = if (v != null) {
                        step.by
                    } else {
                        if (step.by == 0) {
                            1
                        } else {
                            step.by
                        }
                    }))
            }
        }
        DropSelect(null, selectedName, levelNames, onLevelSelect, Modifier.width(130.dp))
    } else {
        val byValue = step.by
        val onBy = remember(onStep, step) { { value: Long -> onStep(step.copy(by = value.toInt())) } }
        // toInt keeps only the low 32 bits of a Long outside the Int range.
        SignedNumberField(byValue.toLong(), onBy, "levels")
    }
}

/** Which timeout a timeout step starts: its scope, the level for a level scope, and how long. */
@Composable
fun FlowRowScope.TimeoutStepFields(scopes: List<Pair<TimeoutScopeKind, String>>, step: DoStep.Timeout, levels: List<Level>, onStep: (DoStep) -> Unit) {
    // A scope missing from the list shows its enum name. Selecting can't fail the first() lookup,
    // because every offered label comes from the same list.
    DropSelect(null, scopes.firstOrNull { it.first == step.scope }?.second ?: step.scope.name, scopes.map { it.second }, { label -> onStep(step.copy(scope = scopes.first { it.second == label }.first)) }, Modifier.width(130.dp))
    if (step.scope == TimeoutScopeKind.Level) {
        // The lookup gets the index of the first level with the picked name, or -1 if none has it.
        // A level id that matches no level shows as "this level".
        DropSelect(null, levels.firstOrNull { it.id == step.level }?.name ?: "this level", levels.map { it.name }, { name -> DoStepEditorStepChange(onStep, step, levels, 3)(levels.indexOfFirst { it.name == name }) }, Modifier.width(130.dp))
    }
    // The duration box is shown for every scope, after the optional level picker.
    SecondsBox(step.durationMs, DoStepEditorInputChange(8, step, onStep))
}
