/*
 * Converts an editor value for display from a Compose State's current value: effect names become
 * an effect file type or picker label, else stay unchanged; a Density becomes a pixel offset.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.core.model.DropEffectFile
import com.ixlaren.drop.core.model.EffectIds
import com.ixlaren.drop.core.model.effectNamed
import com.ixlaren.drop.ui.effects.PickableEffect

class DoStepEditorDisplayLookup(val state: State<*>, val variant: Int) : (Any?) -> Any {
  override fun invoke(value: Any?): Any = when(variant) {
    0 -> (state.value as List<DropEffectFile>).effectNamed(value as String)?.type ?: value
    // x rounds the Dp held in state to pixels; y is a fixed 3dp.
    1 -> with(value as Density) { IntOffset(x = (state.value as Dp).roundToPx(), y = 3.dp.roundToPx()) }
    2 -> {
      // Picker entries match on the converted id, not the raw name.
      val androidName = EffectIds.toAndroid(value as String)
      (state.value as List<PickableEffect>).firstOrNull { it.name == androidName }?.label ?: value
    }
    else -> (state.value as List<DropEffectFile>).effectNamed(value as String)?.type ?: value
  }
}
