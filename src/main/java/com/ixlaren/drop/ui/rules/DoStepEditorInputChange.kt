/*
 * Applies one edited input to a rule step: variant picks the DoStep subtype and field, the value
 * is cast, parsed or clamped, and the copy goes to onStepChange. Unparseable text skips the
 * callback for some fields and clears optional ones for others.
 */
package com.ixlaren.drop.ui.rules

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.core.model.StartMode
import com.ixlaren.drop.ui.rules.editor.withStart

class DoStepEditorInputChange(val variant: Int, val step: DoStep, val onStepChange: (DoStep) -> Unit) : (Any?) -> Unit {
  override fun invoke(value: Any?) {
    when(variant) {
      0 -> onStepChange((step as DoStep.IncreaseLevel).copy((value as Long).toInt(), to = null))
      // Percent text is clamped then scaled: "150" gives 1.0f, "40" gives 0.4f.
      1 -> (value as String).trim().toIntOrNull()?.let { pct -> (step as DoStep.PlayAudio).copy(volume = pct.coerceIn(0, 100) / 100.0f) }?.let(onStepChange) ?: return
      2 -> onStepChange((step as DoStep.PlayAudio).copy(looped = value as Boolean))
      // Option 1 means the whole screen; any other index means a region.
      3 -> onStepChange((step as DoStep.ApplyEffect).copy(scope = if ((value as Int) == 1) Scope.WholeScreen else Scope.Region))
      4 -> onStepChange((step as DoStep.FlashScreen).copy(word = value as String))
      5 -> onStepChange((step as DoStep.FlashScreen).copy(durationMs = value as Long))
      // Seconds become milliseconds clamped to 500–30000: "0.2" gives 500, "2.5" gives 2500.
      6 -> onStepChange((value as String).trim().toDoubleOrNull()?.let { sec -> (step as DoStep.WaitPose).copy(holdMs = (sec * 1000).toLong().coerceIn(500L, 30000L)) } ?: return)
      // Accepts whole seconds only; "1.5" fails to parse and changes nothing.
      7 -> onStepChange((value as String).trim().toIntOrNull()?.let { sec -> (step as DoStep.ChasterAddTime).copy(seconds = sec.coerceIn(1, 86400)) } ?: return)
      8 -> onStepChange((step as DoStep.Timeout).copy(durationMs = value as Long))
      9 -> onStepChange((step as DoStep.PlayVideo).copy(pattern = value as String))
      10 -> {
        val ms = (value as String).trim().toDoubleOrNull()?.let { sec -> (sec * 1000).toLong() }
        // Zero, negative or unparseable input stores null instead of a timeout.
        onStepChange((step as DoStep.WaitBlink).copy(timeoutMs = ms?.takeIf { it > 0 }))
      }
      11 -> onStepChange((step as DoStep.AdjustSystemVolume).copy(byPercent = (value as Long).coerceIn(-100L, 100L).toFloat()))
      12 -> onStepChange((step as DoStep.ApplyEffect).copy(length = value as Lifetime))
      13 -> onStepChange((step as DoStep.StopAudio).copy(asset = value as String))
      14 -> onStepChange((step as DoStep.Marker).copy(name = value as String))
      15 -> onStepChange((step as DoStep.Wait).copy(durationMs = value as Long))
      16 -> {
        val stopAt = (value as String).trim().toDoubleOrNull()?.let { sec -> (sec * 1000).toLong() }
        onStepChange(
          (step as DoStep.Wait).copy(
            maxMs = stopAt?.takeIf { it > (step as DoStep.Wait).durationMs },
          )
        )
      }
      17 -> onStepChange((step as DoStep.PlayAudio).copy(asset = value as String))
      else -> onStepChange(step.withStart(if ((value as Int) == 1) StartMode.AfterPrevious else StartMode.WithPrevious))
    }
  }
}
