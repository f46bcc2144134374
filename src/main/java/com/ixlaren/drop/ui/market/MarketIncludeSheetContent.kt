package com.ixlaren.drop.ui.market

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.market.ShareFilter
import com.ixlaren.drop.market.SharePick
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.components.SheetFooter

/**
 * The include sheet's body: rules by level, manual triggers and sequences to tick, the custom
 * effects in [audiences] (added automatically), and Cancel / Apply.
 */
@Composable
internal fun SequencesTabSheetContent(
    pick: SharePick,
    rules: MutableState<Set<String>>,
    manual: MutableState<Set<String>>,
    sets: MutableState<Set<String>>,
    audiences: Set<String>?,
    onDismiss: () -> Unit,
    onApply: (ShareFilter) -> Unit,
) {
    // The note shows only when all three lists are empty.
    if (pick.ruleIds.isEmpty() && pick.manual.isEmpty() && pick.sets.isEmpty()) Note("This profile is empty.")
    // Grows up to 420 dp tall and scrolls past that; the footer stays outside the scroll.
    Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
        // Levels with no rules get no header.
        for (level in pick.levels.filter { it.rules.isNotEmpty() }) {
            val items = level.rules.map { it as com.ixlaren.drop.market.SharePickItem }
            GroupHeader(level.name, items.count { it.id in rules.value }, items.size,
                MarketIncludeSheetRuleToggle(level, rules, 0)::invoke, MarketIncludeSheetRuleToggle(level, rules, 1)::invoke)
            items.forEachIndexed { index, item ->
                PickRow(item, item.id in rules.value, index == 0) { MarketIncludeSheetItemToggle(item, rules, 0).invoke(it) }
            }
        }
        if (pick.manual.isNotEmpty()) {
            // Unlike a level header, the count is the whole selected set.
            GroupHeader("Manual triggers", manual.value.size, pick.manual.size,
                MarketIncludeSheetPickSelect(pick, manual, 0)::invoke) { manual.value = emptySet() }
            pick.manual.forEachIndexed { index, item ->
                PickRow(item, item.id in manual.value, index == 0) { MarketIncludeSheetItemToggle(item, manual, 2).invoke(it) }
            }
        }
        if (pick.sets.isNotEmpty()) {
            GroupHeader("Sequences", sets.value.size, pick.sets.size,
                MarketIncludeSheetPickSelect(pick, sets, 1)::invoke) { sets.value = emptySet() }
            pick.sets.forEachIndexed { index, item ->
                PickRow(item, item.id in sets.value, index == 0) { MarketIncludeSheetItemToggle(item, sets, 1).invoke(it) }
            }
        }
        // Only the required custom effects are listed, without toggles.
        val required = pick.effects.filter { it.id in audiences.orEmpty() }
        if (required.isNotEmpty()) {
            SectionLabel("custom effects")
            Note("Required custom effects are included automatically.")
            required.forEachIndexed { index, item -> FrostRow(item.label, first = index == 0) }
        }
    }
    SheetFooter(
        leading = { FrostButton("Cancel", onDismiss, variant = ButtonVariant.Secondary) },
    ) {
        FrostButton("Apply", {
            // A list left whole is passed as null ("everything").
            onApply(ShareFilter(
                rules.value.takeUnless { it.containsAll(pick.ruleIds) },
                manual.value.takeUnless { it.size == pick.manual.size },
                sets.value.takeUnless { it.size == pick.sets.size },
            ))
            onDismiss()
        })
    }
}

/** A pick group's header with its selected count; the action ticks all, or none once all are ticked. */
@Composable
internal fun GroupHeader(name: String, count: Int, total: Int, onAll: () -> Unit, onNone: () -> Unit) {
    SectionLabel("$name \u00b7 $count/$total", action = if (count < total) "All" else "None",
        onAction = if (count < total) onAll else onNone)
}
