package com.ixlaren.drop.ui.market

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.SearchField

// The pages MarketHome's stack shows, over the screens that draw them.

/** The browse root: the search over the listings and the listing wall. */
@Composable
internal fun Browse(
    vm: MarketViewModel, list: MarketViewModel.BrowseUi,
    query: String, onQuery: (String) -> Unit, kind: String?, onKind: (String?) -> Unit,
    sort: String?, onSort: (String?) -> Unit, tab: Int, onTab: (Int) -> Unit,
    browsing: Boolean, onBrowsing: (Boolean) -> Unit, linkListing: String?,
    onOpen: (String) -> Unit, onUser: (String) -> Unit, onPublish: () -> Unit, onCatalogue: () -> Unit,
    actions: DropAppActions,
) {
    val installs by vm.installs.collectAsState()
    val layout by vm.layout.collectAsState()
    // The first visit loads the listings for the saved query; later visits keep what is loaded.
    LaunchedEffect(Unit) { if (!list.loaded) vm.setQuery(query) }
    Column(Modifier.fillMaxSize()) {
        SearchField(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), query,
            "Search profiles, creators, tags") {
            onQuery(it)
            vm.setQuery(it)
        }
        MarketCatalogue(list, installs, layout, vm::setLayout, { onOpen(it.id) },
            vm::retryBrowse, vm::clearFilters, vm::loadMore, null)
    }
}

/** A creator's page; its listings open their detail. */
@Composable
internal fun UserPage(vm: MarketViewModel, name: String, back: () -> Unit, onOpen: (String) -> Unit) {
    LaunchedEffect(name) { vm.openUser(name) }
    MarketUserScreen(vm, onOpen)
}

/** "My Shares": the signed-in user's listings; signed out, its button opens the account page. */
@Composable
internal fun MySharePage(vm: MarketViewModel, back: () -> Unit, onUpdate: (String) -> Unit, onNew: () -> Unit, onCreatorSync: (String) -> Unit, onSignIn: () -> Unit) {
    // A Creator Sync share opens its console (the "cs:" page), the others their update form.
    MarketSharesScreen(vm, { onUpdate(it.id) }, { onNew() }, onSignIn, { if (it.creatorSync) onCreatorSync(it.id) else onUpdate(it.id) })
}

/** The whole listing catalogue under the current filters. */
@Composable
internal fun CatalogueList(vm: MarketViewModel, onClose: () -> Unit) {
    val list by vm.browse.collectAsState()
    val installs by vm.installs.collectAsState()
    val layout by vm.layout.collectAsState()
    MarketCatalogue(list, installs, layout, vm::setLayout, { onClose() }, vm::retryBrowse, vm::clearFilters, vm::loadMore, null)
}

/** The share form, for a new listing or an edit or update of one. */
@Composable
internal fun PublishPage(vm: MarketViewModel, entry: PublishEntry, back: () -> Unit) {
    val d by vm.detail.collectAsState()
    MarketPublishForm(vm, entry, d.detail, back, back)
}

/** A listing's detail page; another listing of the maker opens as a link to it would, sign-in on the account page. */
@Composable
internal fun Detail(vm: MarketViewModel, id: String, back: () -> Unit, onUser: (String) -> Unit, onCreatorSync: () -> Unit, onSignIn: () -> Unit) {
    val prompt by vm.linkPrompt.collectAsState()
    val mine by vm.mine.collectAsState()
    val own = mine.listings.firstOrNull { it.id == id }
    Column(Modifier.fillMaxSize()) {
        // One's own live Creator Sync share leads to its console.
        if (own?.creatorSync == true && own.live) FrostRow("Creator Sync", subtitle = "fire its triggers for your listeners", onClick = onCreatorSync)
        MarketDetailScreen(vm, id, { vm.open(AppLink.Market("", it, AppLink.Market.Mode.View)) }, onUser, onSignIn,
            prompt?.takeIf { it.first == id }?.second, { vm.linkPrompt.value = null }, null, back, null, null)
    }
}
