package com.ixlaren.drop.ui.market

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.ixlaren.drop.ui.components.FrostRow

// The pages MarketHome's stack shows, over the screens that draw them.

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
