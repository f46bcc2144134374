package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ixlaren.drop.core.model.Level

/** Header item of one level in the rules list. */
@Composable
fun RulesTabLambda24(
    level: Level,
    index: Int,
    currentIndex: Int,
    expanded: Boolean,
    collapsedLevelIds: MutableState<List<String>>,
    levelEditor: MutableState<Any?>
) {
            // With currentIndex 2, index 2 is Current, indexes 0 and 1 are Active, and 3 and above
            // are Dormant.
            val state = when {
                index == currentIndex -> LevelState.Current
                index < currentIndex -> LevelState.Active
                else -> LevelState.Dormant
            }
            val hasRules = level.rules.isNotEmpty()
            // Callbacks are remembered and only rebuilt when the values they capture change.
            // onOpen is rebuilt only when level changes. A new levelEditor state object alone
            // keeps the old callback.
            val onOpen = remember(level) { { levelEditor.value = LevelSheetTarget(level) } }
            // onToggle is rebuilt when expanded, collapsedLevelIds or level change. This way it
            // never acts on a stale expanded value.
            val onToggle = remember(expanded, collapsedLevelIds, level) { RulesTabLambda1(level, collapsedLevelIds, expanded, 0) }
            LevelHeader(
                level,
                state,
                expanded,
                hasRules,
                onOpen,
                onToggle,
            )
}
