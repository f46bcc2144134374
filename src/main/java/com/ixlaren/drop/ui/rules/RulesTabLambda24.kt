package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.ixlaren.drop.core.model.Level

/** Header item of one level in the rules list. */
class RulesTabLambda24(
    private val level: Level,
    private val index: Int,
    private val currentIndex: Int,
    private val expanded: Boolean,
    private val collapsedLevelIds: MutableState<List<String>>,
    private val levelEditor: MutableState<Any?>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(`$this$item`: LazyItemScope, composer: Composer, changed: Int) {
        // The header is drawn unless changed marks the scope argument as unchanged with no forced
        // run. Otherwise the group is skipped.
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            // With currentIndex 2, index 2 is Current, indexes 0 and 1 are Active, and 3 and above
            // are Dormant.
            val state = when {
                index == currentIndex -> LevelState.Current
                index < currentIndex -> LevelState.Active
                else -> LevelState.Dormant
            }
            val hasRules = level.rules.isNotEmpty()
            // Callbacks are remembered and only rebuilt when the values they capture change.
            val levelChanged = composer.changedInstance(level)
            // onOpen is rebuilt only when level changes. A new levelEditor state object alone
            // keeps the old callback.
            var onOpen = composer.rememberedValue()
            if (levelChanged || onOpen === Composer.Empty) {
                onOpen = RulesTabLambda0(level, levelEditor, 0)
                composer.updateRememberedValue(onOpen)
            }
            // onToggle is rebuilt when expanded, collapsedLevelIds or level change. This way it
            // never acts on a stale expanded value.
            val collapsedChanged = composer.changed(collapsedLevelIds)
            val toggleInputsChanged =
                composer.changed(expanded) or collapsedChanged or composer.changedInstance(level)
            var onToggle = composer.rememberedValue()
            if (toggleInputsChanged || onToggle === Composer.Empty) {
                onToggle = RulesTabLambda1(level, collapsedLevelIds, expanded, 0)
                composer.updateRememberedValue(onToggle)
            }
            // Changed flags of 0 give no stability hints, so LevelHeader compares its own
            // arguments.
            LevelHeader(
                level,
                state,
                expanded,
                hasRules,
                onOpen as Function0<Unit>,
                onToggle as Function0<Unit>,
                composer,
                0
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
}
