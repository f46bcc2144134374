package com.ixlaren.drop.ui.market

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.IxlaRen.SubControl.R
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.model.MarketLayout
import com.ixlaren.drop.core.model.EffectIds
import com.ixlaren.drop.effects.InstalledFx
import com.ixlaren.drop.market.EffectStat
import com.ixlaren.drop.market.EffectStats
import com.ixlaren.drop.market.MarketHome
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.market.MarketRepository.BrowseKind
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIconButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.MarketCard
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.SearchField
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.components.Tag
import com.ixlaren.drop.ui.components.Tone
import com.ixlaren.drop.ui.effects.EffectIcon
import com.ixlaren.drop.ui.effects.EffectIconAsset
import com.ixlaren.drop.ui.effects.EffectIconAssetsKt
import com.ixlaren.drop.ui.effects.PickableEffect
import com.ixlaren.drop.ui.rules.compactNumber
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius
import com.ixlaren.drop.ui.theme.FrostType
import com.ixlaren.drop.ui.theme.SansStyles
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// The storefront's parts that MarketStorefront, MarketHomeTab, MarketBrowseTab,
// MarketEffectsTabScreen and AppLinksKt call, written for the build.

// ----- the Market tab's root -----

/**
 * The Market tab's root page: the first commit's Storefront over MarketHome's tab ([mode]) and
 * search. The Effects tab searches on its own text; the other tabs search the listings.
 */
@Composable
internal fun StorefrontPage(
    vm: MarketViewModel, mode: Int, onMode: (Int) -> Unit, query: String, onQuery: (String) -> Unit,
    onOpen: (String) -> Unit, onSignIn: () -> Unit,
) {
    val browse by vm.browse.collectAsState()
    var filters by rememberSaveable { mutableStateOf(false) }
    Storefront(
        vm, mode, onMode,
        if (mode == 1) query else browse.query,
        {
            if (mode == 1) onQuery(it) else vm.setQuery(it)
            // Typing on Home takes the search to the listings.
            if (mode == 0 && it.isNotBlank()) onMode(2)
        },
        onMode, "", onOpen, { onMode(2) }, filters, { filters = it },
        // Home's "See all" rows take the storefront to a tab.
        onMode,
        // The first commit hands Storefront's last callback the shell's openAccount (MarketHomeLambda7).
        onSignIn,
    )
}

/** How a storefront catalogue tab is titled and which kind it lists. */
data class CatalogConfig(
    val title: String,
    val modeTag: String,
    val statIcon: ImageVector,
    val ratingsShown: Boolean,
    val ariaType: String,
    val isSequence: Boolean = false,
    val isSettings: Boolean = false,
)

/**
 * Home (the home feed) or a listing wall of profiles or sequences. [onRowSwipeDelete] takes the
 * storefront to another tab (Home's "See all"); [onClearFilters] opens the account (Home's sign-in).
 */
@Composable
fun CatalogMode(
    config: CatalogConfig,
    model: MarketViewModel,
    query: String,
    onOpenEffect: (String) -> Unit,
    onClearFilters: () -> Unit,
    onRowSwipeDelete: (Int) -> Unit = {},
    selectedId: String = "",
    onToggleRunning: () -> Unit = {},
) {
    if (config.title == "Home") {
        MarketHomeTab(
            model, onOpenEffect,
            onSeeAll = { key -> model.setSort(if (key == "updated" || key == "new") "new" else "trending"); onRowSwipeDelete(2) },
            onBrowse = { onRowSwipeDelete(2) },
            onSeeEffects = { onRowSwipeDelete(1) },
            onSignIn = onClearFilters,
        )
        return
    }
    val kind = if (config.isSequence) BrowseKind.Sequence else BrowseKind.Profile
    LaunchedEffect(kind) { model.selectKind(kind) }
    MarketBrowseTab(model, { onOpenEffect(it.id) }, null)
}

/** Profiles over every kind with no search: the whole wall; a listing opens as its link would. */
@Composable
fun AllSettingsMode(model: MarketViewModel, onSortChange: (Int) -> Unit, onTabSelected: (Int) -> Unit) {
    MarketBrowseTab(model, { model.open(AppLink.Market(it.owner, it.id, AppLink.Market.Mode.View)) }, { onTabSelected(1) })
}

/** The Effects tab, in the order picked in its sort header; supporter-only follows the filter sheet. */
@Composable
fun SuperMode(model: MarketViewModel, query: String, onOpenEffect: (String) -> Unit, onClearFilters: () -> Unit) {
    val browse by model.browse.collectAsState()
    var sort by rememberSaveable { mutableStateOf(FX_SORTS.first()) }
    MarketEffectsTab(model, query, sort, { sort = it }, browse.supporterOnly)
}

/** Pull-down refresh around the storefront's content. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MarketPullRefresh(refreshing: Boolean, onRefresh: () -> Unit, modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val state = rememberPullToRefreshState()
    PullToRefreshBox(
        isRefreshing = refreshing, onRefresh = onRefresh, modifier = modifier.fillMaxWidth(), state = state,
        indicator = { RefreshMark(state, refreshing, Modifier.align(Alignment.TopCenter).padding(top = 8.dp)) },
        content = content,
    )
}

// ----- view model -----

/** Reloads everything the market shows, with the refresh mark up meanwhile. */
fun MarketViewModel.refresh() {
    _refreshing.value = true
    viewModelScope.launch { refreshAll() }
}

/** The browse wall's kind (the Profiles and Sequences tabs). */
fun MarketViewModel.selectKind(kind: BrowseKind) = setKind(kind)

/** A browse wall coming up: the effect stats, and the listings when none have loaded. */
fun MarketViewModel.marketHomeEffect() {
    loadEffectStats()
    if (!_browse.value.loaded && !_browse.value.loading) relaunchBrowse()
}

fun MarketViewModel.setSort(sort: String) {
    _browse.update { it.copy(sort = sort, sortPicked = true) }
    relaunchBrowse()
}

fun MarketViewModel.setTags(tags: List<String>) {
    // As toggleTag: five tags at most.
    _browse.update { it.copy(tags = tags.distinct().take(5)) }
    relaunchBrowse()
}

fun MarketViewModel.setFx(fx: List<String>) {
    _browse.update { it.copy(fx = fx.distinct()) }
    relaunchBrowse()
}

fun MarketViewModel.setCreatorsOnly(on: Boolean) {
    _browse.update { it.copy(creatorsOnly = on) }
    relaunchBrowse()
}

/** Supporter-only narrows what is shown (BrowseUi.shown); nothing is asked again. */
fun MarketViewModel.setSupporterOnly(on: Boolean) {
    _browse.update { it.copy(supporterOnly = on) }
}

/** The home's search text. */
fun MarketViewModel.searchInput(query: String) {
    _home.update { it.copy(query = query) }
}

/** The home asked again. */
fun MarketViewModel.refreshHome() = loadHome(true)

/** A failure message (an effect's Try). */
fun MarketViewModel.notify(message: String) = notify(message, false)

fun MarketViewModel.installEffect(effect: PickableEffect) = installEffect(effect.name, effect.label)

/** Installs a built-in effect off the shelf, or puts an installed one back on it. */
fun MarketViewModel.toggleInstall(effect: PickableEffect) {
    if (!effect.installed) return installEffect(effect)
    // A user's own effect is always in the library.
    if (effect.custom) return
    viewModelScope.launch {
        AppGraph.settingsRepository.update { it.copy(installedFx = (InstalledFx.ids(it) - effect.name).joinToString(",")) }
        notify("${effect.label} uninstalled", true)
    }
}

/** The listings a browse has loaded; null before it has. */
val MarketViewModel.BrowseUi.agents: List<MarketListing>? get() = if (loaded) shown else null

/** A page is being fetched. */
val MarketViewModel.BrowseUi.loadingMore: Boolean get() = loading

/** The home's trending listings. */
val MarketHome?.trendingRulesets: List<MarketListing> get() = this?.trending.orEmpty()

/** A home shelf item: a listing. */
typealias MarketItem = MarketListing

/** Gates of the filter sheet: supporter filters and the followed-creators feed need a supporter account. */
object AppGate {
    val supporterOn: Boolean get() = AppGraph.accountManager.entitlements.state.value?.premium == true
    val eraserOn: Boolean get() = supporterOn
}

// ----- effect stats and fields -----

/** The stats row of effect [ref] (its name or the desktop id the server counts it under). */
operator fun EffectStats.get(ref: String): EffectStat? = byId[ref] ?: byId[EffectIds.toDesktop(ref)]

/** Installs counted by the server. */
val EffectStat.total: Int get() = installs.toInt()

data class EffectTileStats(val installs: Long, val trending: Long)

fun EffectStat.toEffectTileStats() = EffectTileStats(installs, trending)

/** A count the short way: 950, 1.2k, 3.4M; a dash when unknown. */
fun compact(value: Int?): String = when {
    value == null -> "\u2014"
    value >= 1_000_000 -> compactNumber(Math.round(value / 100_000.0) / 10.0) + "M"
    value >= 1_000 -> compactNumber(Math.round(value / 100.0) / 10.0) + "k"
    else -> value.toString()
}

val PickableEffect.id: String get() = name
val PickableEffect.title: String get() = label
val PickableEffect.effectRef: String get() = name
/** Built-in effects come with Drop; the user made their own. */
val PickableEffect.author: String get() = if (custom) "you" else "Drop"
/** Effects carry no symbol of their own. */
val PickableEffect.symbol: String? get() = null

private fun PickableEffect.icon(): EffectIconAsset? {
    @Suppress("UNCHECKED_CAST")
    val aliases = EffectIconAssetsKt.effectIconAliases as Map<String, String>
    val id = EffectIds.toDesktop(type).ifEmpty { EffectIds.toDesktop(name) }
    return EffectIconAssetsKt.effectIconsById[aliases[id] ?: id]
}

/** The effect's icon drawable, null when it has none of its own. */
val PickableEffect.drawable: Int? get() = icon()?.drawable

/** The effect's icon colours, light then dark, as hex; the "unknown" icon's when it has none. */
val PickableEffect.swatch: List<String>
    get() {
        val icon = icon() ?: EffectIconAssetsKt.effectIconsById.getValue("unknown")
        return listOf(icon.light, icon.dark).map { "#%08X".format(Color(it.toULong()).toArgb()) }
    }

fun Color.Companion.parseHex(hex: String): Color = Color(android.graphics.Color.parseColor(hex))

fun PickableEffect.matchesEffect(query: String): Boolean = matchesEffect(this, query)

/** What a tile's marker draws: the effect's category. */
fun effectMarkerKind(effect: PickableEffect): String = effect.category

/** Spacing steps of the market's rows. */
object Sp {
    val s2: Dp = 8.dp
}

// ----- tiles and rows -----

/** What a market tile shows above its title. */
sealed interface MarketMarker {
    /** An effect: its colours and kind. */
    data class Effect(val colors: List<Color>, val kind: String) : MarketMarker
}

data class CardBadge(val text: String)

/** A market card with its marker, badge, install state and served stats. */
@Composable
fun MarketTile(
    title: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onTest: (() -> Unit)? = null,
    subtitle: String? = null,
    marker: MarketMarker,
    badge: CardBadge? = null,
    installed: Boolean = false,
    stats: EffectTileStats? = null,
) {
    MarketCard(
        title, modifier, subtitle, onClick,
        marker = {
            when (marker) {
                is MarketMarker.Effect -> Box(
                    Modifier.fillMaxWidth().height(64.dp).clip(FrostRadius.Rl)
                        .background(Brush.linearGradient(marker.colors.ifEmpty { listOf(DropColors.Sf, DropColors.Sf) }.let { if (it.size == 1) it + it else it })),
                    contentAlignment = Alignment.BottomStart,
                ) { Text(marker.kind, Modifier.padding(6.dp), style = FrostType.mono, color = Color.White) }
            }
        },
        badge = {
            badge?.let { Tag(it.text, tone = Tone.Acc) }
            if (installed) Tag("Installed", tone = Tone.Ok)
            stats?.let { Text("${compact(it.installs.toInt())} installs", style = FrostType.mono, color = DropColors.Mut) }
            if (onTest != null) Text("Try", Modifier.clickable(onClick = onTest), style = FrostType.mono, color = DropColors.Acc)
        },
    )
}

/** A titled market section with an action link. */
@Composable
fun MarketSection(title: String, subtitle: String?, action: String?, onAction: () -> Unit, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, style = FrostType.body, color = DropColors.Tx)
                if (subtitle != null) Note(subtitle)
            }
            if (action != null) Text(action, Modifier.clickable(onClick = onAction).padding(6.dp), style = FrostType.note, color = DropColors.Acc)
        }
        content()
    }
}

/** The Effects tab's header: how many are installed and the sort chips. */
@Composable
fun MarketSortHeader(installedCount: Int, sort: String, onSort: (String) -> Unit, market: List<PickableEffect>, stats: EffectStats) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Note("$installedCount of ${market.size} installed")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FX_SORTS.forEach { key ->
                Chip(key.replaceFirstChar { it.uppercase() }, key == sort) { onSort(key) }
            }
        }
        // Trending counts installs over the server's window.
        if (sort == "trending" && stats.byId.isNotEmpty()) Note("installs over the last ${stats.trendingDays} days")
    }
}

/** An effect row: icon, name, blurb and served installs, Try and Install (or Uninstall). */
@Composable
fun EffectShelfRow(effect: PickableEffect, stats: EffectStats, onOpen: () -> Unit, onTest: () -> Unit, onToggleInstall: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        EffectIcon(effect.name, type = effect.type)
        Column(Modifier.weight(1f)) {
            Text(effect.label, style = FrostType.body, color = DropColors.Tx, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val line = listOfNotNull(effectBlurb(effect).ifEmpty { null }, stats[effect.name]?.let { "${compact(it.total)} installs" })
            if (line.isNotEmpty()) Text(line.joinToString(" \u00b7 "), style = FrostType.note, color = DropColors.Mut, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        FrostButton("Try", onTest, variant = ButtonVariant.Ghost, size = ButtonSize.Small)
        when {
            effect.custom -> Tag("Yours")
            effect.installed -> FrostButton("Uninstall", onToggleInstall, variant = ButtonVariant.Secondary, size = ButtonSize.Small)
            else -> FrostButton("Install", onToggleInstall, size = ButtonSize.Small)
        }
    }
}

// ----- effect sheet -----

/** The effect sheet's banner: the plain placeholder image with [content] over it. */
@Composable
fun Banner(content: @Composable BoxScope.() -> Unit) {
    Box(Modifier.fillMaxWidth().height(170.dp).clip(FrostRadius.Rl)) {
        Image(painterResource(R.drawable.Banner), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        content()
    }
}

/** The effect's icon on its colours. */
@Composable
fun EffectCard(effect: PickableEffect, muted: Boolean, size: Dp, modifier: Modifier = Modifier) {
    val colors = effect.swatch.map(Color::parseHex)
    Box(
        modifier.size(size).clip(FrostRadius.Rl).background(Brush.linearGradient(colors)),
        contentAlignment = Alignment.Center,
    ) {
        effect.drawable?.let { Image(painterResource(it), effect.label, Modifier.size(size * 0.6f), alpha = if (muted) 0.5f else 1f) }
    }
}

/** The banner of an effect with no icon of its own: its glyph on its colours. */
@Composable
fun BuiltinGlyphBanner(effect: PickableEffect) {
    Box(
        Modifier.fillMaxWidth().height(170.dp).clip(FrostRadius.Rl).background(Brush.linearGradient(effect.swatch.map(Color::parseHex))),
        contentAlignment = Alignment.Center,
    ) {
        EffectIcon(effect.name, Modifier.size(72.dp), type = effect.type)
    }
}

/** The sheet's mono text. */
val SansStyles.mono get() = FrostType.mono

// ----- filter sheet -----

/** A row of filter chips. */
@Composable
fun ChipRow(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
}

/** A filter chip. */
@Composable
fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    com.ixlaren.drop.ui.components.Chip(text, selected = selected, onClick = onClick)
}

/** A check box with its label. */
@Composable
fun CheckBox(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.clickable { onCheckedChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onCheckedChange)
        Text(label, style = FrostType.note, color = DropColors.Tx)
    }
}

/** The effects a listing uses, picked from the effect counts the market serves. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FxField(value: List<String>, known: List<String>, onChange: (List<String>) -> Unit, knowCatalog: (PickableEffect) -> Unit) {
    Text("Effects used", style = FrostType.note, color = DropColors.Mut)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        (value + known).distinct().forEach { fx ->
            Chip(fx, fx in value) { onChange(if (fx in value) value - fx else value + fx) }
        }
    }
}

/** Tags picked from the market's tag counts (five at most). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TagField(tags: List<String>, label: String, vocab: List<String>, onChange: (List<String>) -> Unit) {
    Text(label, style = FrostType.note, color = DropColors.Mut)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        visibleMarketFacets(tags, vocab).forEach { tag ->
            Chip(tag, tag in tags) { onChange(if (tag in tags) tags - tag else tags + tag) }
        }
    }
}

// ----- home feed -----

/** A home shelf's header with its action. */
@Composable
fun HomeShelf(title: String, action: String, onAction: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = FrostType.body, color = DropColors.Tx)
        Text(action, Modifier.clickable(onClick = onAction).padding(6.dp), style = FrostType.note, color = DropColors.Acc)
    }
}

/** The home's search: typing keeps the text, the search button launches it. */
@Composable
fun SearchLaunchRow(query: String, onChange: (String) -> Unit, onLaunch: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        SearchField(Modifier.weight(1f), query, "Search the Market", onChange)
        FrostIconButton(FrostIcons.search, "Search", onLaunch)
    }
}

/** Signed out: what signing in brings, and the way to it. */
@Composable
fun SignInCard(onSignIn: () -> Unit) {
    com.ixlaren.drop.ui.components.Banner(
        "Sign in to rate, review and share.",
        Modifier.padding(vertical = 6.dp),
        action = { FrostButton("Sign in", onSignIn, size = ButtonSize.Small) },
    )
}

/** Featured listings, side by side. */
@Composable
fun ShowcaseShelf(items: List<MarketItem>, onOpen: (String) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        SectionLabel("\u2b50 Featured")
        ListingCards(items, { onOpen(it.id) })
    }
}

/** A peek at a home shelf: "new" the newest listings, "updated" the latest updated; nothing serves "audit". */
@Composable
fun ShelfPeek(vm: MarketViewModel, shelf: String, onOpen: (MarketItem) -> Unit) {
    val ui by vm.home.collectAsState()
    val h = ui.home
    val items = when (shelf) {
        "new" -> h?.newest.orEmpty()
        "updated" -> listOfNotNull(h).flatMap { it.trending + it.newest + it.topRated }.distinctBy { it.id }.sortedByDescending { it.updatedAt }
        else -> emptyList()
    }
    if (items.isEmpty()) Note(if (ui.loading) "loading\u2026" else "Nothing here yet.", Modifier.padding(vertical = 6.dp))
    else ListingCards(items, onOpen)
}

@Composable
private fun ListingCards(items: List<MarketItem>, onOpen: (MarketItem) -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        items.forEach { l ->
            MarketCard(l.title, Modifier.width(150.dp), "by ${l.owner}", { onOpen(l) }, marker = {
                Box(Modifier.fillMaxWidth().height(56.dp).clip(FrostRadius.Rl).background(DropColors.Sf), contentAlignment = Alignment.Center) {
                    Text(coverInitials(l.title), style = FrostType.body, color = DropColors.Mut)
                }
            }) {
                Text("${compact(l.downloads.toInt())} installs", style = FrostType.mono, color = DropColors.Mut)
            }
        }
    }
}

@Composable
internal fun MarketHomeTabShelfHeader(title: String, actionLabel: String, onOpen: (String) -> Unit) {
    HomeShelf(title, actionLabel) { onOpen(title) }
}

@Composable
internal fun MarketHomeTabShelfItems(items: List<MarketItem>, onOpenItem: (MarketItem) -> Unit) {
    ListingCards(items, onOpenItem)
}

/** The listing wall with an optional [header] over it (the browse tab's effect strip). */
@Composable
fun MarketCatalogue(
    // First, so the build's positional calls (the wall's own parameters) never reach this one.
    header: (@Composable () -> Unit)?,
    state: MarketViewModel.BrowseUi,
    installed: MarketViewModel.Installs,
    layout: MarketLayout,
    onLayoutChange: (MarketLayout) -> Unit,
    onOpenListing: (MarketListing) -> Unit,
    onRetry: () -> Unit,
    onClearFilters: () -> Unit,
    onLoadMore: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        header?.invoke()
        MarketCatalogue(state, installed, layout, onLayoutChange, onOpenListing, onRetry, onClearFilters, onLoadMore, null)
    }
}
