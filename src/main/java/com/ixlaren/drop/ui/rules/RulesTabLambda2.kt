/*
 * Draws the enabled dot of the captured rule unless Compose allows the call to be skipped.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.Composer
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.ui.components.EnabledDot

/** Draws the enabled dot of a rule. */
class RulesTabLambda2(
    private val rule: Rule,
    private val classId: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        when (classId) {
            // Skips only when the low two bits of changed equal 2: changed 2 skips and changed 0
            // draws. The other branch does the same, so classId has no effect.
            0 -> if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                EnabledDot(rule.enabled, null, composer, 0)
            } else {
                composer.skipToGroupEnd()
            }
            else -> if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                EnabledDot(rule.enabled, null, composer, 0)
            } else {
                composer.skipToGroupEnd()
            }
        }
    }
}
