/*
 * Calls GlitchImageLayer with the captured spec and function plus the composer passed in,
 * returning Unit, so the layer call can be run later from stored arguments.
 */
package com.ixlaren.drop.effects

class GlitchImageLayerLambda0(
  private val spec: com.ixlaren.drop.core.model.GlitchImageSpec,
  private val function: kotlin.jvm.functions.Function2<Any?, Any?, Any?>,
  private val changed: Int,
  private val classId: Int,
) : kotlin.jvm.functions.Function2<Any?, Any?, Any?> {
  /**
   * p1 must be a ComposerImpl or the cast throws; changed is OR-ed with 1 before passing on, so 4
   * becomes 5.
   */
  override fun invoke(p1: Any?, p2: Any?): Any? {
    if (classId == 0) {
      GlitchImageLayer(
        spec,
        function,
        p1 as androidx.compose.runtime.ComposerImpl,
        androidx.compose.runtime.AnchoredGroupPath.updateChangedFlags(changed or 1),
      )
      return Unit
    }
    GlitchImageLayer(
      spec,
      function,
      p1 as androidx.compose.runtime.ComposerImpl,
      androidx.compose.runtime.AnchoredGroupPath.updateChangedFlags(changed or 1),
    )
    return Unit
  }
}
