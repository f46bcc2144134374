/*
 * Returns one property of an EffectInstance, chosen by classId. Any unknown id falls back to
 * region.
 */
package com.ixlaren.drop.overlay

import com.ixlaren.drop.core.engine.MatchedText
import com.ixlaren.drop.effects.AnswerView

internal class CensorWindowsLambda7(private val instance: EffectInstance, private val classId: Int) : () -> Any? {
  override fun invoke(): Any? = when (classId) {
    0 -> instance.answer as AnswerView
    1 -> instance.matchedText
    2 -> instance.region
    3 -> {
      // The verify alpha is scaled by the current alpha. For example, 0.5 × 0.8 gives 0.4.
      val alpha = instance.alpha.value
      instance.verifyAlpha * alpha
    }
    else -> instance.region
  }
}
