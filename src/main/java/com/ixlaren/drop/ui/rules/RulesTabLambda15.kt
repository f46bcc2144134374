package com.ixlaren.drop.ui.rules

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.datastore.core.`SimpleActor$1`
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.DropAppLambda6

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
    private val ruleRowState: MutableState<Any?>,
    private val context: Context,
    private val ruleRowSecondaryState: MutableState<Any?>,
    private val ruleRowSelection: MutableState<Any?>
) : Function1<LazyListScope, Unit> {
    /**
     * Item order is the list order: the header, then each level, then a single add-level row last.
     */
    override fun invoke(`$this$LazyColumn`: LazyListScope) {
        header(`$this$LazyColumn`)
        // index is the position in profile.levels. It is compared with currentLevelIndex to pick
        // Current, Active or Dormant.
        profile.levels.forEachIndexed { index, level ->
            val isClosed = level.id in collapsedLevelIds.value
            // Lazy list keys must be unique, so a repeated level id would break the list. The
            // "level-" and "addrule-" prefixes keep a level's two rows from sharing a key.
            `$this$LazyColumn`.item(
                key = "level-${level.id}",
                content = composableLambdaInstance(
                    137888780,
                    true,
                    RulesTabLambda24(
                        level,
                        index,
                        currentLevelIndex,
                        !isClosed,
                        collapsedLevelIds,
                        levelEditor
                    )
                ) as (@Composable LazyItemScope.() -> Unit)
            )
            // A collapsed level shows only its header. Its rules and add-rule row are left out, so
            // the item count drops by rules.size + 1.
            if (!isClosed) {
                val rules = level.rules
                // One item per rule, with keys and content types built from the level and its
                // rules. An empty rules list adds no items.
                `$this$LazyColumn`.items(
                    rules.size,
                    `SimpleActor$1`(DropAppLambda6(14, level), rules, 21),
                    ManualTabLambda(rules, 6),
                    composableLambdaInstance(
                        -1091073711,
                        true,
                        RuleItemsContent(
                            rules,
                            profile,
                            settings,
                            effectNames,
                            actions,
                            level,
                            viewModel,
                            ruleRowState,
                            context,
                            ruleRowSecondaryState,
                            ruleRowSelection
                        )
                    ) as (@Composable LazyItemScope.(Int) -> Unit)
                )
                // This row follows the level's rules and appears only while the level is expanded.
                `$this$LazyColumn`.item(
                    key = "addrule-${level.id}",
                    content = composableLambdaInstance(
                        -237772171,
                        true,
                        RulesHomeLambda(actions, level, 14)
                    ) as (@Composable LazyItemScope.() -> Unit)
                )
            }
        }
        // This row is added even when the profile has no levels, so the list is never empty.
        `$this$LazyColumn`.item(
            key = "add-level",
            content = composableLambdaInstance(
                1422689131,
                true,
                RulesTabLambda27(0, levelEditor)
            ) as (@Composable LazyItemScope.() -> Unit)
        )
    }
}
