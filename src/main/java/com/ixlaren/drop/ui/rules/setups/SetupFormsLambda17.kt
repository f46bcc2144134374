/*
 * Renders the Words field of a rule setup form. It takes the current word list and its setter from
 * the caller and reads the in-progress typed text from texts under "words". Edits to that text are
 * sent through setText by way of a remembered SetupFormsLambda2 of kind 0.
 */
package com.ixlaren.drop.ui.rules.setups

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl

/** Words list field; the typed text is kept under the "words" key. */
@Suppress("UNCHECKED_CAST")
class SetupFormsLambda17(
  private val texts: Map<String, String>,
  private val setText: Function2<*, *, *>,
  private val values: SetupValues,
) : Function4<Any?, Any?, Any?, Any?, Unit> {

  public override operator fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?) {
    val list = p1 as List<String>
    val onList = p2 as (List<String>) -> Unit
    val composer = p3 as ComposerImpl
    val changed = p4 as Int
    val typed = texts["words"] ?: ""
    val onText = setText
    // The text callback is rebuilt only when setText changes, which keeps one stable lambda across
    // recompositions.
    val textChanged = composer.changed(onText)
    var onWords = composer.rememberedValue()
    if (textChanged || onWords === Composer.Empty) {
      onWords = SetupFormsLambda2(onText, 0)
      composer.updateRememberedValue(onWords)
    }
    WordsField("Words", list, typed, onWords as (String) -> Unit, onList, "type a word or phrase",
      "Any match will fire the rule, * is a wildcard", 0, values is WordsValues, composer,
      (changed shl 3 and 0x70) or 0x1b0006 or (changed shl 9 and 0xe000), 128)
  }
}
