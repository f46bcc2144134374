package com.ixlaren.drop.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.market.EffectStats
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.EmptyState
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.effects.PickableEffect
import com.ixlaren.drop.ui.effects.rememberEffectCatalog
import java.util.Locale
/**
 * The Effects tab: the effect catalogue filtered by the search query (and, optionally, to
 * premium effects only), ordered by the chosen sort and revealed eight at a time behind
 * "Show more".
 */
@Composable
fun MarketEffectsTab(
    vm: MarketViewModel,
    query: String,
    sort: String,
    onSort: (String) -> Unit,
    premiumOnly: Boolean,
) {
    val market by rememberEffectCatalog()
    val stats by vm.effectStats.collectAsState()
    val effects = rememberEffectTest(vm::notify)
    // Counts pages, not items. It starts at 1 and survives recreation.
    var visible by rememberSaveable { mutableIntStateOf(1) }
    var detail by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) { vm.loadHome() }
    // A new search, sort or filter starts again from the first page.
    LaunchedEffect(query, sort, premiumOnly) { visible = 1 }

    val filtered = remember(market, query, premiumOnly) {
        market.filter { matchesEffect(it, query) && (!premiumOnly || it.premium) }
    }
    val ordered = remember(filtered, stats, sort) { sortEffects(filtered, stats, sort) }
    // Eight effects per page.
    val shown = ordered.take(visible * 8)
    val installedCount = market.count { it.installed }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            MarketSortHeader(installedCount, sort, onSort, market, stats)
        }
        // Keys must be unique in a LazyColumn, so effect names must not repeat.
        items(shown, key = { it.name }) { effect ->
            EffectShelfRow(effect, stats, { detail = effect.name }, { effects(effect) }, { vm.toggleInstall(effect) })
        }
        item {
            // Order matters: an empty catalogue also leaves filtered empty, so "loading" must be
            // checked first. The all-installed note shows only once nothing is left to reveal.
            when {
                market.isEmpty() -> QuietLine("loading\u2026")
                filtered.isEmpty() -> EmptyState(FrostIcons.search, "Nothing matches that search.")
                shown.size < ordered.size ->
                    FrostButton("Show more", { visible += 1 }, variant = ButtonVariant.Secondary, fill = true)
                installedCount == market.size -> Note("Every effect is installed.")
            }
        }
    }

    detail?.let { name -> MarketEffectSheetHost(vm, name) { detail = null } }
}
