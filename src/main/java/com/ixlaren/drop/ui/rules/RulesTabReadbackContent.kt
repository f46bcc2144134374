/*
 * Renders a rule's readback in two forms: ReadbackLines hands the whole readback to
 * ReadbackClause, and ReadbackContent lays the readback out piece by piece inside a flow row.
 * ReadbackContent emits each token in list order and then the optional warning, with every child
 * centered vertically in the row.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.GrammarWord
import com.ixlaren.drop.ui.components.RuleChip
import com.ixlaren.drop.ui.components.RuleChipTone

/**
 * Rules tab readback content: the rule row's readback clause ([ReadbackLines]);
 * the readback's grammar tokens followed by its warning chip, if any ([ReadbackContent]).
 */
@Composable
fun ReadbackLines(readback: RuleReadback) {
    // The bare Modifier companion is passed, so no size or placement is set here.
    ReadbackClause(readback, Modifier)
}

/**
 * As an extension on FlowRowScope this can only be called inside a FlowRow, and that scope
 * supplies the Modifier.align used on each child.
 */
@Composable
fun FlowRowScope.ReadbackContent(readback: RuleReadback) {
                    // An empty token list leaves only the warning chip, or nothing at all when
                    // warn is null.
                    for (tok in readback.tokens) {
                        // Any ReadToken subtype other than Word or Pill throws
                        // NoWhenBranchMatchedException during composition.
                        when (tok) {
                            is ReadToken.Word ->
                                GrammarWord(tok.text, Modifier.align(Alignment.CenterVertically))
                            is ReadToken.Pill ->
                                ReadChipView(tok.chip, Modifier.align(Alignment.CenterVertically))
                            else ->
                                throw kotlin.NoWhenBranchMatchedException()
                        }
                    }
                    // The warning always comes after every token.
                    readback.warn?.let {
                        RuleChip(
                            label = it,
                            modifier = Modifier.align(Alignment.CenterVertically),
                            icon = FrostIcons.warning,
                            tone = RuleChipTone.Warn,
                        )
                    }
}
