/*
 * Draws one rule control per id and wires it to the AdvancedSectionLambda1 mutator for the same
 * field. Callbacks are remembered on onChange and rule, so each edit copies the current rule
 * rather than an older one.
 */
package com.ixlaren.drop.ui.rules.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.ui.components.FrostToggle
import com.ixlaren.drop.ui.components.NumberField
import com.ixlaren.drop.ui.components.Seg
import com.ixlaren.drop.ui.components.formatSeconds

/**
 * Rule controls for the advanced section, picked by [id]:
 * `0` track toggle, `1` wait field, `2` recount field, else exclusive level choice.
 */
internal class AdvancedSectionLambda12(private val id: Int, private val rule: Rule, private val onChange: (Rule) -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        when (id) {
            0 -> {
                FrostToggle(rule.track, remember(onChange, rule) { AdvancedSectionLambda1(3, rule, onChange) })
            }
            1 -> {
                // An unset wait shows "0"; an empty or non-positive entry sets it back to null.
                NumberField(rule.waitMs?.let { formatSeconds(it) } ?: "0", remember(onChange, rule) { AdvancedSectionLambda1(2, rule, onChange) }, width = 72.dp, keyboardType = KeyboardType.Decimal)
            }
            2 -> {
                // Id 5 reaches the mutator's recount text branch, which raises any value under one
                // second to one second.
                NumberField(formatSeconds(rule.recountMs ?: DEFAULT_RECOUNT_MS), remember(onChange, rule) { AdvancedSectionLambda1(5, rule, onChange) }, width = 72.dp, keyboardType = KeyboardType.Decimal)
            }
            else -> {
                // Only index 1 makes the mutator set exclusive, so the label order must match.
                Seg(listOf("this level and above", "only this level"), if (rule.exclusive) 1 else 0, remember(onChange, rule) { AdvancedSectionLambda1(1, rule, onChange) })
            }
        }
    }
}
