/*
 * Draws one phrase control per id. Each reads its shown value from the current phrases and writes
 * through the matching AdvancedSectionLambda0 mutator, which maps over the phrases and passes the
 * new rule to onChange. Callbacks are remembered on onChange, rule and phrases, so edits start
 * from the current list.
 */
package com.ixlaren.drop.ui.rules.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.core.model.Phrase
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.ui.components.FrostToggle
import com.ixlaren.drop.ui.components.NumberField

/**
 * Phrase controls for the advanced section, picked by [id]:
 * `0` minimum word length field, `1` case-sensitivity toggle, else whole-word toggle.
 */
internal class AdvancedSectionLambda20(private val id: Int, private val rule: Rule, private val phrases: List<Phrase>, private val onChange: (Rule) -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        when (id) {
            0 -> {
                // Mutator 0 parses the typed text and clamps it to 2..45, so 1 becomes 2; text
                // that is not a number leaves the rule unchanged.
                NumberField(matchMinLenOf(phrases).toString(), remember(onChange, rule, phrases) { AdvancedSectionLambda0(0, rule, phrases, onChange) }, width = 72.dp)
            }
            1 -> {
                val matchCase = matchCaseOf(phrases)
                FrostToggle(matchCase, remember(onChange, rule, phrases) { AdvancedSectionLambda0(3, rule, phrases, onChange) })
            }
            else -> {
                val matchWholeWord = matchWholeWordOf(phrases)
                FrostToggle(matchWholeWord, remember(onChange, rule, phrases) { AdvancedSectionLambda0(2, rule, phrases, onChange) })
            }
        }
    }
}
