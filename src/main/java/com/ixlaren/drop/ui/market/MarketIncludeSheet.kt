/*
 * Defines two composables for the market screen: a sheet for choosing which rules, manual items
 * and sets a share filter includes, and a row of buttons that switches the market layout. The
 * sheet keeps three id selections in remembered state and passes them, with the pick, audiences
 * and both callbacks, to SequencesTabSheetContent. The toggle holds no state: the caller owns the
 * current layout and changes it through onSelect.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.model.MarketLayout
import com.ixlaren.drop.market.ShareFilter
import com.ixlaren.drop.market.SharePick
import com.ixlaren.drop.ui.components.FrostIconButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostSheet
import com.ixlaren.drop.ui.components.IconButtonVariant

@Composable
internal fun MarketIncludeSheet(
    pick: SharePick,
    audiences: Set<String>?,
    filter: ShareFilter,
    onApply: (ShareFilter) -> Unit,
    onDismiss: () -> Unit,
) {
    // Each selection starts from the filter, or from everything the pick holds when the filter leaves it open.
    val rules = remember { mutableStateOf(filter.rules ?: pick.ruleIds.toSet()) }
    // remember has no keys, so each selection is seeded once; a new filter or pick passed while
    // the sheet stays open does not reset it.
    val manual = remember { mutableStateOf(filter.manual ?: pick.manual.map { it.id }.toSet()) }
    val sets = remember { mutableStateOf(filter.sets ?: pick.sets.map { it.id }.toSet()) }
    FrostSheet(onDismiss = onDismiss, title = "Include") {
        // The selections are passed as MutableState, so the content can write to them; applying
        // and dismissing are left to it through onApply and onDismiss.
        SequencesTabSheetContent(
            pick = pick,
            rules = rules,
            manual = manual,
            sets = sets,
            audiences = audiences,
            onDismiss = onDismiss,
            onApply = onApply,
        )
    }
}

@Composable
internal fun MarketLayoutToggle(
    selected: MarketLayout,
    onSelect: (MarketLayout) -> Unit,
) {
    Row(
        modifier = Modifier.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Draws one button per enum entry in declaration order, and because both when expressions
        // must be exhaustive, a new layout will not compile until it has a label and an icon.
        MarketLayout.entries.forEach { mode ->
            val label = when (mode) {
                MarketLayout.Gallery -> "Gallery"
                MarketLayout.Grid -> "Small gallery"
                MarketLayout.List -> "List"
            }
            val icon = when (mode) {
                MarketLayout.Gallery -> FrostIcons.cards
                MarketLayout.Grid -> FrostIcons.grid
                MarketLayout.List -> FrostIcons.list
            }
            // Both the selected semantics inside the selectable group and the On variant come from
            // the same comparison, so what screen readers report and what is drawn always agree.
            FrostIconButton(
                icon = icon,
                contentDescription = label,
                onClick = { onSelect(mode) },
                modifier = Modifier.semantics { this.selected = mode == selected },
                variant = if (mode == selected) IconButtonVariant.On else IconButtonVariant.Plain,
            )
        }
    }
}
