package com.ixlaren.drop.ui.market

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.market.ListingKind
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.ui.DropAppActions as AppActions
import com.ixlaren.drop.ui.SubChrome
import com.ixlaren.drop.ui.components.LocalRemoteImages
import com.ixlaren.drop.ui.effects.rememberEffectCatalog

@Composable fun MarketHomeTab(
  vm: MarketViewModel,
  onOpenListing: (String) -> Unit, onSeeAll: (String) -> Unit, onBrowse: () -> Unit,
  onSeeEffects: (String) -> Unit, onSignIn: () -> Unit,
) {
  val home by vm.home.collectAsState()
  val stats by vm.effectStats.collectAsState()
  val catalogue by rememberEffectCatalog()
  // A tapped shelf effect opens its catalogue sheet right here on the landing.
  var sheetRef by remember { mutableStateOf<String?>(null) }
  val h = home.home
  LaunchedEffect(Unit) { vm.loadHome() }

  // A titled row of effects whose entries open their sheet. Nothing when
  // there's nothing to show.
  fun LazyListScope.effectShelf(title: String, key: String, refs: List<String>) {
    // An empty list drops the header as well as the body.
    if (refs.isEmpty()) return
    item { HomeShelf(title, "See all", { onSeeEffects(key) }) }
    item {
      com.ixlaren.drop.ui.effects.EffectCatalogueBody(
        slugs = refs, model = vm,
        onRowClick = { _, slug -> sheetRef = slug },
      )
    }
  }

  LazyColumn(
    Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
  ) {
    // Submitting a blank query opens full browsing, and any other query refreshes the landing
    // results.
    item { SearchLaunchRow(home.query, { vm.searchInput(it) }, { if (home.query.isBlank()) onBrowse() else vm.refreshHome() }) }
    if (!home.signedIn) item { SignInCard(onSignIn) }
    // Effects are ranked by total, highest first, and a ref with no stats counts as 0. For
    // example, totals 5, none and 12 order as 12, 5, none.
    effectShelf("🔥 Popular this week", "popular", home.effects.sortedByDescending { stats[it]?.total ?: 0 })
    effectShelf("✨ Effects", "all", catalogue.map { it.effectRef })
    if (home.featured.isNotEmpty()) item { ShowcaseShelf(home.featured, onOpenListing) }
    // Only the trending header depends on data. The other shelf headers always show.
    if (h.trendingRulesets.isNotEmpty())
      item { HomeShelf("🔥 Trending rulesets", "See all", { onSeeAll("trending") }) }
    item { HomeShelf("🧩 New scripts", "See all", { onSeeAll("new") }) }
    item { ShelfPeek(vm, "new") { onOpenListing(it.id) } }
    item { HomeShelf("🛡 Awaiting audit", "See all", { onSeeAll("audit") }) }
    item { ShelfPeek(vm, "audit") { onOpenListing(it.id) } }
    item { HomeShelf("🕘 Recently updated", "See all", { onSeeAll("updated") }) }
    item { ShelfPeek(vm, "updated") { onOpenListing(it.id) } }
  }
  // Dismissing the sheet clears the ref, which removes the host from composition.
  sheetRef?.let { ref ->
    MarketEffectSheetHost(vm, ref) { sheetRef = null }
  }
}

internal fun LazyListScope.marketHomeTabListingShelf(
    onOpen: (String) -> Unit,
    onOpenItem: (MarketItem) -> Unit,
    title: String,
    actionLabel: String,
    items: List<MarketItem>,
) {
    // An empty shelf adds no lazy items at all, so neither the header nor an empty row appears.
    if (items.isEmpty()) return
    // Header and items are separate lazy items, so the list can compose and recycle each one on
    // its own.
    item { MarketHomeTabShelfHeader(title, actionLabel, onOpen) }
    item { MarketHomeTabShelfItems(items, onOpenItem) }
}
