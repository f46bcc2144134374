/*
 * Builds the LazyColumn content for a profile's rules. The caller's header items come first. Each
 * level then gets a header item, followed by its rule rows and an add-rule row unless its id is in
 * collapsedLevelIds. One add-level row closes the list. Item keys use distinct prefixes, so the
 * header, rules and add row of one level never share a key.
 */
package com.ixlaren.drop.ui.rules

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.remember
import com.ixlaren.drop.ui.components.AddRow
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.ui.DropAppActions

/** Content of the rules list: a header per level, its rules and an add-rule row while expanded, then an add-level row. */
class RulesTabLambda15(
    private val header: (LazyListScope) -> Unit,
    private val profile: Profile,
    private val collapsedLevelIds: MutableState<List<String>>,
    private val currentLevelIndex: Int,
    private val levelEditor: MutableState<Any?>,
    private val settings: SettingsRepository.Settings,
    private val effectNames: EffectNames,
    private val actions: DropAppActions,
    private val viewModel: RulesViewModel,
    private val ruleRowState: State<Boolean>,
    private val context: Context,
    private val ruleRowSecondaryState: State<Boolean>,
    private val ruleRowSelection: MutableState<Any?>
) : Function1<LazyListScope, Unit> {
    override fun invoke(`$this$LazyColumn`: LazyListScope) {
        header(`$this$LazyColumn`)
        profile.levels.forEachIndexed { index, level ->
            val isClosed = level.id in collapsedLevelIds.value
            `$this$LazyColumn`.item(key = "level-${level.id}") {
                RulesTabLambda24(
                        level,
                        index,
                        currentLevelIndex,
                        !isClosed,
                        collapsedLevelIds,
                        levelEditor
                )
            }
            if (!isClosed) {
                val rules = level.rules
                // Keys join the level and rule ids: level a with rules r1 and r2 gives rule-a-r1
                // and rule-a-r2. Two rules with the same id in one level would give duplicate
                // keys, which LazyColumn rejects.
                `$this$LazyColumn`.items(
                    rules.size,
                    { i -> "rule-" + level.id + "-" + rules[i].id },
                ) { i ->
                        RulesItemContent(
                            rules,
                            profile,
                            settings,
                            effectNames,
                            actions,
                            level,
                            viewModel,
                            ruleRowState.value,
                            context,
                            ruleRowSecondaryState,
                            ruleRowSelection,
                            i
                        )
                }
                `$this$LazyColumn`.item(key = "addrule-${level.id}") {
                    // Keyed on actions and level, so the callback is rebuilt when the level
                    // changes; it opens the rule editor with this level's id and null.
                    val onAdd = remember(actions, level) { { actions.openRuleEditor(level.id, null) } }
                    AddRow("Add rule", onAdd)
                }
            }
        }
        `$this$LazyColumn`.item(key = "add-level") {
            // remember has no keys here, so the callback is built once and keeps the levelEditor
            // state it first captured.
            AddRow(
                label = "Add level",
                onClick = remember { RulesTabLambda7(0, levelEditor) },
                first = true,
            )
        }
    }
}
