package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.TimeoutScopeKind
import com.ixlaren.drop.ui.components.DropSelect
import com.ixlaren.drop.ui.components.ColourEditor
import com.ixlaren.drop.ui.components.FieldFlow
import com.ixlaren.drop.ui.components.NumberField
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.formatSeconds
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
 * Input that NumberField cannot parse comes through as null and is dropped, so the step keeps its
 * last value rather than being cleared.
 */
@Composable
fun SecondsBox(seconds: Long, onChange: (Long) -> Unit) = NumberField(
  text = formatSeconds(seconds),
  onChange = { seconds -> seconds?.let { s -> onChange(s) } },
  suffix = "s",
  width = 64.dp,
  keyboardType = KeyboardType.Decimal,
)

// The poses a `wait_pose` step can watch for, as id to label.
/** The editing fields for each kind of step. */
@Composable
fun StepFields(step: DoStep, onStep: (DoStep) -> Unit, effectNames: List<String>,
               setNames: List<String>, levels: List<String>,
               showLevels: Boolean = true,
               labels: List<String> = emptyList(),
               varNames: List<String> = emptyList(),
               varTypes: Map<String, String> = emptyMap()) = when (step) {
  is DoStep.ApplyEffect -> {
    Column(Modifier.fillMaxWidth()) {
      // Only a hint; the fields still render so an existing step stays editable with an empty
      // library.
      if (effectNames.isEmpty()) {
        Note("No effects in the library yet. Add one from the Effects tab.")
      }
      val names = rememberEffectNames()
      val effects = effectNames.map(names::of)
      // Looks up an effect's file by name.
      val files = rememberEffectFiles()
      // remember(files) keeps the same lookup lambda across recompositions until files changes; it
      // reads files.value at call time, so a reload is seen.
      val byName = remember(files) { { name: String -> files.value[name] } }
      // Worked out once and passed to both the effect fields and the level sheet so the two always
      // agree on whether this is an unlock step.
      val isUnlock = isUnlockStep(step, byName)
      FieldFlow {
        EffectStepFields(names, step, effects, onStep, effectNames, showLevels, byName, isUnlock)
      }
      if (showLevels) {
        FieldFlow { LevelSheet(step, onStep, isUnlock) }
      }
    }
  }
  is DoStep.FlashScreen -> {
    Column(Modifier.fillMaxWidth()) {
      FieldFlow {
        FlashStepFields(step, onStep)
      }
      ColourEditor(
        null, "Background", step.bg,
        onChange = { onStep(step.copy(bg = it)) },
      )
    }
  }
  is DoStep.PlayAudio -> FieldFlow {
    AudioStepFields(step, onStep)
  }
  is DoStep.StopAudio -> FieldFlow {
    fadeOut(step, onStep)
  }
  is DoStep.PlayVideo -> FieldFlow {
    PlayVideoFields(step, onStep)
  }
  is DoStep.StopVideo -> Note("Runs on desktop.")
  is DoStep.IncreaseLevel -> {
    // Setting a target level is what makes the change manual; a null target leaves it automatic.
    val manual = step.to != null
    FieldFlow {
      LevelChangeFields(step, levels, manual, onStep)
    }
  }
  is DoStep.Timeout -> {
    val scopes =
      listOf(TimeoutScopeKind.ThisEffect to "this effect", TimeoutScopeKind.ThisRule to "this rule", TimeoutScopeKind.Level to "this level", TimeoutScopeKind.AllEffects to "all effects")
    FieldFlow {
      TimeoutStepFields(scopes, step, levels, onStep)
    }
  }
  is DoStep.ApplyEffectSet -> {
    Column(Modifier.fillMaxWidth()) {
      // As with effects, the picker still shows with no sequences so a saved name is not lost.
      if (setNames.isEmpty()) Note("No sequences yet. Make one on the Sequences tab.")
      FieldFlow { DropSelect("sequence", step.sequence, setNames, onChange = { sequence -> onStep(step.copy(sequence = sequence)) }, modifier = Modifier.width(180.dp)) }  // picked by name, not typed
    }
  }
  is DoStep.Wait -> FieldFlow { Icon("wait", null); SecondsBox(step.seconds) { onStep(step.copy(seconds = it)) }; Note("exactly") }
  is DoStep.WaitBlink -> FieldFlow { Icon("blink wait", null); Note("keep going for"); SecondsBox(step.seconds) { onStep(step.copy(seconds = it)) }; Note("up to, for a blink") }
  is DoStep.WaitPose -> Column(Modifier.fillMaxWidth()) {
    // A saved pose missing from POSES is put first with its id as its own label, so the select can
    // still show and keep it.
    val names = if (POSES.any { it.first == step.pose }) POSES else listOf(step.pose to step.pose) + POSES  // keep a pose that is not in the list
    FieldFlow { Icon("wait", null); Note("for the pose"); DropSelect("pose", step.pose, names.map { it.first }, { onStep(step.copy(pose = it)) }, labels = names.toMap(), modifier = Modifier.width(130.dp)); Note("keep going for"); SecondsBox(step.seconds) { onStep(step.copy(seconds = it)) } }
    Note("Runs on desktop.")
  }
  is DoStep.AdjustSystemVolume -> Column(Modifier.fillMaxWidth()) {
    FieldFlow { Icon("volume", null); PercentControl(step.percent, null) { onStep(step.copy(percent = it)) }; Note("while the effect plays") }
    Note("Runs on desktop.")
  }
  is DoStep.ChasterAddTime -> FieldFlow { Icon("sub time", null); SecondsBox(step.seconds) { onStep(step.copy(seconds = it)) } }
  is DoStep.OpenShock -> OpenShockFields(step) { onStep(it) }
  is DoStep.Buttplug -> ButtplugFields(step) { onStep(it) }
  is DoStep.DiscordShame -> ShameWallFields(step) { onStep(it) }
  is DoStep.SendNotification -> Column(Modifier.fillMaxWidth()) { NotifyStepFields(step) { onStep(it) } }
  is DoStep.Marker -> FieldFlow { MarkerStepFields(step, onStep) }
  is DoStep.Goto -> GotoFields(step, labels, setNames, onStep)
  is DoStep.If -> IfFields(step, varNames, varTypes, onStep)
  is DoStep.Else, is DoStep.End -> {}  // plain labels: no value to edit
  is DoStep.SetVar -> SetVarFields(step, varTypes, onStep)
}

/** Picks how long a step lasts. */
@Composable
fun FlowRowScope.StepLengthFields(lifetime: Lifetime?, onChange: (Lifetime?) -> Unit) {
  // "keep current" is appended only when the length is non-null and none of the other four choices
  // names it, so choices[4] exists exactly when the else branch below is reached.
  val choices = listOf("set by rule", "while detected", "for", "until off") + if (lifetime != null && lifetime !is Lifetime.ConditionEnds && lifetime !is Lifetime.For && lifetime != Lifetime.TurnedOff) listOf("keep current") else emptyList()
  // "keep current" only shows for a length that none of the other choices names.
  DropSelect(
    null, when (lifetime) {
      // These indexes follow the order of the choices list; reordering that list means updating
      // both this mapping and the string cases in onChange.
      null -> choices[0]
      is Lifetime.ConditionEnds -> choices[1]
      is Lifetime.For -> choices[2]
      Lifetime.TurnedOff -> choices[3]
      else -> choices[4]
    }, choices,
    onChange = {
      onChange(
        when (it) {
          "set by rule" -> null
          "while detected" -> Lifetime.ConditionEnds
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
