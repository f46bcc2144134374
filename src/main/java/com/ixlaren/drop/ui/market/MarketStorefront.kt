package com.ixlaren.drop.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.market.MarketRepository.BrowseKind
import com.ixlaren.drop.ui.components.FrostIconButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostTabs
import com.ixlaren.drop.ui.components.IconButtonVariant
import com.ixlaren.drop.ui.components.SearchField
import com.ixlaren.drop.ui.components.TabSpec
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostType
import kotlin.math.roundToInt

/**
 * `Storefront` — mode 0 Home · 1 Effects · 2 Profiles · 3 Sequences.
 */
@Composable
fun Storefront(
    model: MarketViewModel,
    mode: Int,
    onTabSelected: (Int) -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
    onSortChange: (Int) -> Unit,
    selectedId: String,
    onOpenEffect: (String) -> Unit,
    onToggleRunning: () -> Unit,
    showFilterSheet: Boolean,
    onFilterSheetChange: (Boolean) -> Unit,
    onProfileRemove: (Int) -> Unit,
    onClearFilters: () -> Unit,
) {
    // Collected as state so browse or refresh changes recompose the tabs, highlight and content.
    val browse by model.browse.collectAsState()
    val refreshing by model.refreshing.collectAsState()
    val focus = LocalFocusManager.current

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Search field + filter button (highlighted while filters are active)
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 12.dp, top = 10.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SearchField(Modifier.weight(1f), query, if (mode == 1) "Search effects" else "Search profiles, creators, tags", onQueryChange)
            // In Effects the highlight reflects only supporterOnly; every other mode uses
            // browse.filtered.
            FrostIconButton(icon = FrostIcons.filter, contentDescription = "Advanced filters",
                onClick = {
                    focus.clearFocus()
                    onFilterSheetChange(true)
                },
                variant = if (if (mode == 1) browse.supporterOnly else browse.filtered) IconButtonVariant.On else IconButtonVariant.Plain)
        }

        // No tab is highlighted while Profiles browses the "All" kind.
        val kind = browse.kind
        // Tab indices 0–3 match mode values, so onSelect reports the new mode directly; -1 matches
        // no tab.
        FrostTabs(
            tabs = listOf(TabSpec("Home"), TabSpec("Effects"), TabSpec("Profiles"), TabSpec("Sequences")),
            current = if (mode == 2 && kind == BrowseKind.All) -1 else mode,
            onSelect = onTabSelected,
        )

        // Pull-to-refresh wraps the content of the selected tab.
        MarketPullRefresh(refreshing, model::refresh, Modifier.weight(1f)) {
            // Any mode other than 0, 1 or 2 falls to the else branch and renders Sequences, so
            // out-of-range values show that tab.
            when (mode) {
                1 -> SuperMode(model, query, onOpenEffect, onClearFilters)
                // Only Profiles with kind All and a blank query shows AllSettingsMode;
                // whitespace-only counts as blank, and any real text switches to the searchable
                // catalog. Home always uses the catalog.
                0, 2 -> if (mode == 2 && kind == BrowseKind.All && query.isBlank())
                    AllSettingsMode(model, onSortChange, onTabSelected)
                else
                    CatalogMode(CatalogConfig(title = if (mode == 0) "Home" else "Profiles", modeTag = "Profile",
                        statIcon = FrostIcons.layers, ratingsShown = true, ariaType = "profile"), model, query, onOpenEffect, onClearFilters, onRowSwipeDelete = onProfileRemove)
                else -> CatalogMode(CatalogConfig(title = "Sequences", modeTag = "Sequence", isSequence = true,
                    isSettings = true, statIcon = FrostIcons.sequences, ratingsShown = true, ariaType = "sequence"), model, query, onOpenEffect, onClearFilters,
                    selectedId = selectedId,
                    onToggleRunning = onToggleRunning)
            }
        }
    }

    // Placed after the Column, so the sheet is composed on top of the storefront only while
    // showFilterSheet is true.
    if (showFilterSheet) MarketFilterSheet(
        model,
        mode,
        { sort, _ -> onSortChange(sort) },
        {
            // Focus is cleared when the sheet opens and again when it closes, so the search field
            // is not left focused around the sheet.
            focus.clearFocus()
            onFilterSheetChange(false)
        },
    )
}
