/*
 * Adapts a one-argument field callback to a two-argument one, turning the field's value into the
 * pair that kind calls for.
 */
package com.ixlaren.drop.ui.rules.setups

import com.ixlaren.drop.market.MarketRepository

/** Forwards a field change to a two-argument callback. */
@Suppress("UNCHECKED_CAST")
class SetupFormsLambda2(private val callback: Function2<*, *, *>, private val kind: Int) : Function1<Any?, Unit> {

  public override operator fun invoke(p1: Any?) {
    val call = callback as (Any?, Any?) -> Any?
    when (kind) {
      0 -> {
        val text = p1 as String
        call("words", text)
      }
      1 -> {
        val checked = p1 as Boolean
        // Checked sends (true, null), and unchecked sends (false, false).
        call(checked, if (checked) null else false)
      }
      2 -> {
        val checked = p1 as Boolean
        call(null, checked)
      }
      3 -> {
        // Segment index to browse page and kind
        when (p1 as Int) {
          0 -> call(2, MarketRepository.BrowseKind.All)
          1 -> call(1, null)
          2 -> call(2, MarketRepository.BrowseKind.Profile)
          else -> call(3, MarketRepository.BrowseKind.Sequence)
        }
      }
      else -> {
        val text = p1 as String
        call("custom", text)
      }
    }
  }
}
