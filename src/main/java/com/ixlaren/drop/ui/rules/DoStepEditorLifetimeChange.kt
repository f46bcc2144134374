/*
 * Turns a lifetime picker choice or mantra field edit into a new Lifetime, selected by variant,
 * and passes it to onLifetimeChange.
 */
package com.ixlaren.drop.ui.rules

import com.ixlaren.drop.core.model.Lifetime

class DoStepEditorLifetimeChange(val onLifetimeChange: (Lifetime?) -> Unit, val lifetime: Lifetime, val variant: Int) : (Any?) -> Unit {
  override fun invoke(value: Any?) {
    when(variant) {
      // Unknown option indices keep the current lifetime
      0 -> onLifetimeChange(when (value as Int) {
          // Index 0 clears the lifetime; indices 1 and 2 start with fixed default durations.
          0 -> null
          1 -> Lifetime.ConditionEnds(500L)
          2 -> Lifetime.For(30_000L)
          3 -> Lifetime.TurnedOff
          else -> lifetime
        })
      // Both mantra variants require a MantraSpoken lifetime.
      1 -> onLifetimeChange((lifetime as Lifetime.MantraSpoken).copy(prompt = value as Boolean))
      else -> onLifetimeChange((lifetime as Lifetime.MantraSpoken).let { spoken -> spoken.copy(phrase = spoken.phrase.copy(value as String)) })
    }
  }
}
