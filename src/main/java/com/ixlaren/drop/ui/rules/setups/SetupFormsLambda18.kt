/*
 * Builds an updated copy of the current setup values with one field replaced and passes it to
 * onChange; kind selects both the expected values type and the input type. Kinds 0 and 1 need
 * NudityValues, kinds 2 and 3 need WordsValues, and kinds 4, 5 and any other value need
 * SpiralValues. A mismatch fails the cast only when the callback is invoked.
 */
package com.ixlaren.drop.ui.rules.setups

import com.ixlaren.drop.core.model.DoStep

/** Copies Nudity, Words or Spiral values with one changed part and hands them on. */
@Suppress("UNCHECKED_CAST")
class SetupFormsLambda18(
  private val onChange: Function1<*, *>,
  private val values: SetupValues,
  private val kind: Int,
) : Function1<Any?, Unit> {

  public override operator fun invoke(p1: Any?) {
    val set = onChange as (SetupValues) -> Any?
    when (kind) {
      0 -> {
        val categories = p1 as Set<String>
        set((values as NudityValues).copy(categories = categories))
      }
      // Only effect, scope and style are taken from the ApplyEffect step, and every other field of
      // the values is kept as it was.
      1 -> {
        val effect = p1 as DoStep.ApplyEffect
        set((values as NudityValues).copy(effect = effect.effect, scope = effect.scope, style = effect.style))
      }
      2 -> {
        val words = p1 as List<String>
        set((values as WordsValues).copy(words = words))
      }
      3 -> {
        val effect = p1 as DoStep.ApplyEffect
        set((values as WordsValues).copy(effect = effect.effect, scope = effect.scope, style = effect.style))
      }
      // The index maps directly onto SpiralMode.entries order, so an index past the last entry
      // throws.
      4 -> {
        val index = p1 as Int
        set((values as SpiralValues).copy(mode = SpiralMode.entries[index]))
      }
      5 -> {
        val phrases = p1 as List<String>
        set((values as SpiralValues).copy(phrases = phrases))
      }
      else -> {
        val categories = p1 as Set<String>
        set((values as SpiralValues).copy(categories = categories))
      }
    }
  }
}
