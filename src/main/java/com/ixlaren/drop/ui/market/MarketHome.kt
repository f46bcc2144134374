/*
 * Hosts the marketplace browser as one composable that keeps its own stack of string-encoded
 * sub-page routes, decodes the top entry into a MarketPage, and renders either the storefront or
 * that page. Outside navigation requests and app links from the view model both clear the stack
 * before pushing their route. Each change of the top page tells the view model to open or close a
 * listing, and publishes a matching SubChrome to the app shell. That chrome is withdrawn when the
 * composable leaves.
 */
package com.ixlaren.drop.ui.market

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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

/** The "Share" browser host — owns its own detail back stack. */
@Composable
fun MarketHome(vm: MarketViewModel, actions: AppActions, nav: MarketNav?, navSeq: Int) {
  // The sub-page stack, each entry encoded as `d:`/`u:`/`m`/`pn`/…
  val stack = rememberSaveable(
    saver = listSaver<SnapshotStateList<String>, String>(
      save = { it.toList() },
      restore = { it.toMutableStateList() },
    ),
  ) { mutableStateListOf() }
  // These browse settings are saveable, so they survive recreation along with the stack.
  var tab by rememberSaveable { mutableIntStateOf(0) }
  var query by rememberSaveable { mutableStateOf("") }
  var kind by rememberSaveable { mutableStateOf<String?>(null) }
  var sort by rememberSaveable { mutableStateOf<String?>(null) }
  var browsing by rememberSaveable { mutableStateOf(false) }
  var linkListing by rememberSaveable { mutableStateOf<String?>(null) }
  val list by vm.browse.collectAsState()
  val det by vm.detail.collectAsState()
  // Keyed on Unit, so effect stats load once each time the host enters composition.
  LaunchedEffect(Unit) { vm.loadEffectStats() }

  val push: (String) -> Unit = { stack.add(it) }
  // `back` pops one sub-page off the stack.
  val back: () -> Unit = { stack.removeLastOrNull() }
  // An empty stack yields null here, which renders the storefront root.
  val top = stack.lastOrNull()
  // Prefix tests decode the top route; for example "pu:abc" becomes Publish(Update("abc")). Exact
  // matches such as "c" and "pn" do not collide with "cs:" or "pnp:". An unrecognised string also
  // falls to null and shows the storefront, while the stack stays non-empty.
  val sub: MarketPage? = when {
    top?.startsWith("d:") == true -> MarketPage.Detail(top!!.removePrefix("d:"))
    top?.startsWith("u:") == true -> MarketPage.User(top!!.removePrefix("u:"))
    top == "m"          -> MarketPage.Mine
    top == "c"          -> MarketPage.Catalogue
    top?.startsWith("cs:") == true -> MarketPage.CreatorSync(top!!.removePrefix("cs:"))
    top == "pn"         -> MarketPage.Publish(PublishEntry.New())
    // "pnp:" passes its remainder as the first argument of New, while "pns:" passes it as the
    // named sequence.
    top?.startsWith("pnp:") == true -> MarketPage.Publish(PublishEntry.New(top?.removePrefix("pnp:")))
    top?.startsWith("pns:") == true -> MarketPage.Publish(PublishEntry.New(sequence = top?.removePrefix("pns:")))
    top?.startsWith("pu:") == true -> MarketPage.Publish(PublishEntry.Update(top!!.removePrefix("pu:")))
    top?.startsWith("pe:") == true -> MarketPage.Publish(PublishEntry.Edit(top!!.removePrefix("pe:")))
    else -> null
  }
  // An outside request to show a market page, keyed on its counter so a
  // repeated request lands too: reset the stack and browse state to it.
  LaunchedEffect(navSeq) {
    // A null nav leaves all state untouched, even when the counter changes.
    if (nav == null) return@LaunchedEffect
    stack.clear()
    browsing = false
    linkListing = null
    tab = nav.tab
    kind = nav.kind
    // The route is pushed as given, so it must use the same encodings decoded above.
    nav.route?.let { stack.add(it) }
  }
  // App-link open: clear the stack and surface the linked listing's detail.
  val linkNav by vm.linkNav.collectAsState()
  LaunchedEffect(linkNav) {
    // Only a non-null link resets the stack. Its detail route is pushed before consumeLinkNav
    // hands the link back to the view model.
    val link = linkNav ?: return@LaunchedEffect
    stack.clear()
    browsing = false
    linkListing = link.id
    stack.add("d:${link.id}")
    vm.consumeLinkNav()
  }
  LaunchedEffect(sub) {
    // Detail and CreatorSync both open their listing through openDetail with false.
    when (val p = sub) {
      is MarketPage.Detail -> vm.openDetail(p.listingId, false)
      is MarketPage.CreatorSync -> vm.openDetail(p.listingId, false)
      else -> Unit
    }
    // Only the storefront and catalogue close the listing. User, Mine and Publish pages leave
    // whatever listing was open.
    when (sub) {
      null, MarketPage.Catalogue -> vm.closeListing()
      else -> Unit
    }
  }
  // The sub-page's top-bar chrome, reported up to the app shell and
  // withdrawn on exit.
  val chrome: com.ixlaren.drop.ui.SubChrome? = when (val s = sub) {
    null, MarketPage.Catalogue -> null
    is MarketPage.Detail -> {
      val d = det
      val shown = d.detail
      // Before the full detail arrives, the seed listing supplies the title. With neither, the
      // title is "Share" and the crumb is "Profiles", because only a Sequence kind selects
      // "Sequences".
      val listing: MarketListing? = if (shown != null) shown.listing else d.seed
      com.ixlaren.drop.ui.SubChrome(
        title = listing?.title ?: "Share",
        crumb = if (listing?.kind == ListingKind.Sequence) "Sequences" else "Profiles",
        onBack = back,
      )
    }
    is MarketPage.User -> com.ixlaren.drop.ui.SubChrome(s.name, "Marketplace", back)
    MarketPage.Mine -> com.ixlaren.drop.ui.SubChrome("My Shares", "Marketplace", back)
    is MarketPage.CreatorSync -> com.ixlaren.drop.ui.SubChrome(
      syncTitle(vm, s.listingId), "Creator Sync", back,
    )
    is MarketPage.Publish -> com.ixlaren.drop.ui.SubChrome(
      if (s.entry is PublishEntry.Edit) "Edit the listing" else "Create a Share",
      "Marketplace", back,
    )
  }
  // Republishes only when title or crumb changes, for example when the loaded detail replaces the
  // seed's title.
  LaunchedEffect(chrome?.title, chrome?.crumb) { actions.subChrome.value = chrome }
  // Clears the shell's chrome when the host leaves composition, so no stale top bar remains.
  DisposableEffect(Unit) { onDispose { actions.subChrome.value = null } }
  // Back pops one sub-page; with an empty stack the system handles it.
  BackHandler(enabled = stack.isNotEmpty(), onBack = back)
  val openCatalogue: () -> Unit = { tab = 0; push("c") }
  CompositionLocalProvider(
    LocalRemoteImages provides vm::image,
  ) {
    when (val s = sub) {
      // The browse root is the first commit's storefront: Home, Effects, Profiles, Sequences.
      null -> StorefrontPage(vm, tab, { tab = it }, query, { query = it }, { push("d:$it") }, actions::openAccount)
      is MarketPage.User -> { UserPage(vm, s.name, back) { push("d:$it") } }
      // Mine's callbacks push an update route, a new-share route and a creator-sync route.
      MarketPage.Mine -> { MySharePage(vm, back, { push("pu:$it") }, { push("pn") }, { push("cs:$it") }, actions::openAccount) }
      // The catalogue closes the listing before popping itself.
      MarketPage.Catalogue -> { CatalogueList(vm) { vm.closeListing(); back() } }
      is MarketPage.CreatorSync -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        MarketCreatorSyncPage(s.listingId, syncTitle(vm, s.listingId), actions::message)
      }
      is MarketPage.Publish -> PublishPage(vm, s.entry, back)
      is MarketPage.Detail -> {
        // Creator sync is pushed above the detail with the same listing id, so back returns to
        // this detail.
        Detail(vm, s.listingId, back, { push("u:$it") }, { push("cs:${s.listingId}") }, actions::openAccount)
      }
    }
  }
}
