/*
 * Holds everything needed to call one composable again, either SetupForm or SequenceStepPage, and
 * replays that call when invoked with a ComposerImpl. Its parameters are packed into shared
 * untyped slots whose meaning depends on kind, so each constructor fixes both the kind and the
 * slot layout that invoke reads back.
 */
package com.ixlaren.drop.ui.rules.setups

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.ui.rules.editor.SequenceStepPage

/** Recomposes either a SetupForm (kind 0) or a SequenceStepPage (kind 1). */
@Suppress("UNCHECKED_CAST")
class SetupFormsLambda25 private constructor(
  private val kind: Int,
  private val number: Int,
  private val first: Any?,
  private val onChange: Function1<*, *>,
  private val third: Any?,
  private val list: List<*>,
  private val fifth: Any?,
  private val map: Map<*, *>,
  private val callback: Function<*>,
) : Function2<Any?, Any?, Unit> {

  /**
   * The slot order differs from the parameter order: list1 goes into third, list goes into list,
   * and list2 goes into fifth, while the flags argument is not stored.
   */
  constructor(
    index: Int,
    step: DoStep,
    list: List<*>,
    list1: List<*>,
    list2: List<*>,
    onChange: Function1<*, *>,
    onBack: Function0<*>,
    map: Map<*, *>,
    flags: Int,
  ) : this(1, index, step, onChange, list1, list, list2, map, onBack)

  constructor(
    values: SetupValues,
    onChange: Function1<*, *>,
    vocab: NsfwVocab,
    list: List<*>,
    spiral: EffectSpec.HypnoSpiral,
    map: Map<*, *>,
    setText: Function2<*, *, *>,
    changed: Int,
  ) : this(0, changed, values, onChange, vocab, list, spiral, map, setText)

  public override operator fun invoke(p1: Any?, p2: Any?) {
    val composer = p1 as ComposerImpl
    p2 as Int
    when (kind) {
      0 -> {
        val values = first as SetupValues
        val vocab = third as NsfwVocab
        val spiral = fifth as EffectSpec.HypnoSpiral
        val setText = callback as (String, String) -> Unit
        // For kind 0, number holds the caller's changed flags, and OR-ing in 1 before
        // updateChangedFlags forces the replayed call to run its body instead of skipping.
        SetupForm(values, onChange as (SetupValues) -> Unit, vocab, list, spiral, map as Map<String, String>, setText,
          composer, updateChangedFlags(number or 1))
      }
      else -> {
        val step = first as DoStep
        val second = third as List<*>
        val fourth = fifth as List<*>
        val onBack = callback as () -> Unit
        // Passing list, then third, then fifth restores the constructor's original list, list1,
        // list2 order for SequenceStepPage.
        SequenceStepPage(number, step, list, second, fourth, onChange, onBack, map, composer,
          updateChangedFlags(1572865))
      }
    }
  }
}
