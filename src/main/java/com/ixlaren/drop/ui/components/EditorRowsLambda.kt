package com.ixlaren.drop.ui.components

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Repeats either FieldFlow or RuleGrammar with the same modifier and content. The classId given to
 * the constructor picks which one.
 */
@Composable
fun EditorRowsLambda(modifier: Modifier, content: @Composable FlowRowScope.() -> Unit, classId: Int) {
        // 0 means FieldFlow. Any other value means RuleGrammar.
        when (classId) {
            0 -> FieldFlow(modifier, content = content)
            else -> RuleGrammar(modifier, content)
        }
}
