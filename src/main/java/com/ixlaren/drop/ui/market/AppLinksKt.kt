/*
 * Builds two Market bottom sheets: a detail sheet for one effect and an "Advanced" filter sheet
 * for browsing. MarketEffectSheetHost finds the effect by name in the effect catalog, reads
 * install stats from the view model and wraps its test and install actions as callbacks.
 * MarketFilterSheet reads browse state and the tag and fx vocabularies from the view model's state
 * flows, and its controls write back through view model setters, so the sheet redraws from the
 * updated state. Scope chips are the exception: they go out through onShowing. From the same
 * browse state it derives the selected scope chip, the sort choices and a subtitle that sums up
 * the results.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import com.ixlaren.drop.ui.components.FrostIcons
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlaren.drop.market.EffectStats
import com.ixlaren.drop.market.MarketRepository
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostField
import com.ixlaren.drop.ui.components.FrostSheet
import com.ixlaren.drop.ui.effects.PickableEffect
import com.ixlaren.drop.ui.effects.rememberEffectCatalog
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostSans
import com.ixlaren.drop.ui.theme.FrostType

@Composable
fun MarketEffectSheet(
    effect: PickableEffect?,
    stats: EffectStats,
    onTest: () -> Unit,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
) {
    FrostSheet(onDismiss = onDismiss) {
        // A null effect still opens the sheet, but with an empty body; the host returns before
        // calling this when no effect matches.
        if (effect == null) return@FrostSheet
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Banner: the effect's preview drawable, or its built-in glyph.
            if (effect.drawable != null) Banner {
                EffectCard(effect = effect, muted = false, size = 150.dp, modifier = Modifier.align(Alignment.Center))
            } else {
                BuiltinGlyphBanner(effect)
            }

            // Name and blurb are each clipped to a single line with an ellipsis, so long names
            // don't push the metrics down.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    effect.name,
                    color = DropColors.InkWarm,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = FrostSans.styles.mono.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                )
                Text(
                    effectBlurb(effect),
                    color = DropColors.InkCool,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = FrostSans.styles.note,
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // The market serves installs and trending counts only.
                Metric(stats[effect.name]?.total, "installed")
                // When the stats hold no entry for this name, both metrics receive null rather
                // than a number.
                Metric(stats[effect.name]?.trending?.toInt(), "in ${stats.trendingDays} days")
            }

            // Both buttons only invoke the callbacks; the sheet does not dismiss itself after Try
            // or Install.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FrostButton(
                    text = "Try",
                    onClick = onTest,
                    icon = FrostIcons.eye,
                    variant = ButtonVariant.Ghost,
                )
                FrostButton(
                    text = "Install",
                    onClick = onInstall,
                    icon = Icons.Outlined.Add,
                    variant = ButtonVariant.Ghost,
                )
            }
        }
    }
}

/** Shows the Market sheet for the catalog effect named [effectName]; shows nothing when no catalog effect has that name. */
@Composable
fun MarketEffectSheetHost(vm: MarketViewModel, effectName: String?, onDismiss: () -> Unit) {
    val catalog by rememberEffectCatalog()
    val stats by vm.effectStats.collectAsState()
    // Remembered per view model so rememberEffectTest receives the same function reference on
    // every recomposition.
    val doNotify: (String) -> Unit = remember(vm) { vm::notify }
    val test = rememberEffectTest(doNotify)
    // Lookup is by name, so if two catalog effects share a name the first one in catalog order is
    // shown.
    val effect = catalog.firstOrNull { it.name == effectName }
    if (effect == null) return
    MarketEffectSheet(
        effect = effect,
        stats = stats,
        onTest = remember(test, effect) { { test(effect) } },
        onInstall = remember(vm, effect) { { vm.installEffect(effect) } },
        onDismiss = onDismiss,
    )
}

@Composable
private fun Metric(value: Int?, label: String) {
    // Draws the compacted number in bold mono above its caption, centred on each other.
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(1.dp)) {
        Text(
            compact(value), color = DropColors.InkWarm,
            style = FrostSans.styles.mono.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
        )
        Text(label, color = DropColors.InkFaint, style = FrostType.caption)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MarketFilterSheet(
    vm: MarketViewModel,
    tab: Int,
    onShowing: (Int, Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val browse by vm.browse.collectAsState()
    val vocab by vm.vocab.collectAsState()
    val fxVocab by vm.fxVocab.collectAsState()
    val catalog = rememberEffectCatalog()
    var browseCatalog by remember { mutableStateOf<List<PickableEffect>?>(null) }
    // Scope chip selected on open: tab 1 always picks chip 1, otherwise the browse kind decides.
    val kindChip = when {
        tab == 1 -> 1
        browse.kind == MarketRepository.BrowseKind.All    -> 0
        browse.kind == MarketRepository.BrowseKind.Sequence -> 3
        else -> 2
    }
    // "Best match" is offered only while a query is typed; if the sort is still "relevance" after
    // the query is cleared, no sort chip shows as selected.
    val sortLabels = buildList {
        if (browse.query.isNotBlank()) add("relevance" to "Best match")
        add("top" to "Top"); add("trending" to "Trending"); add("new" to "New"); add("downloads" to "Installs")
    }

    // Prefixes the effect's symbol when it has one, e.g. a symbol and name "Rain" give "<symbol>
    // Rain".
    fun PickableEffect.label(): String = if (symbol != null) "$symbol $name" else name
    // Reads catalog.value inside the lambda, so each call uses the catalog as it is at that
    // moment; an unknown id is shown as the raw id.
    val fxName: (String) -> String = remember(catalog) {
        { id -> catalog.value.firstOrNull { it.id == id }?.label() ?: id }
    }

    // Result count plus the active filters; only shown off tab 1 once filtered results are loaded.
    val desc = if (tab != 1 && browse.filtered && browse.loaded) {
        val b = browse
        val n = b.shown.size
        // A trailing "+" marks that more pages exist, e.g. 20 shown with hasMore gives "20+".
        val count = "$n${if (b.hasMore) "+" else ""}"
        val forQuery = b.query.takeIf { it.isNotBlank() }?.let { "for \u201c${it.trim()}\u201d" }
        val tagged = b.tags.takeIf { it.isNotEmpty() }?.let { "tagged ${it.joinToString(" + ")}" }
        // Fx ids are turned into readable labels through fxName before joining.
        val using = b.fx.takeIf { it.isNotEmpty() }?.let { "using ${it.joinToString(" + ", transform = fxName)}" }
        val parts = arrayOf(
            forQuery,
            tagged,
            using,
            if (b.creatorsOnly) "by creators" else null,
            if (b.supporterOnly) "supporter only" else null,
        ).filterNotNull().joinToString(" ")
        "$count result${if (n != 1 || b.hasMore) "s" else ""} $parts".trim()
    } else {
        null
    }

    FrostSheet(
        onDismiss = onDismiss,
        title = "Advanced",
        subtitle = desc,
    ) {
        // Order must match the indices produced by kindChip and passed to onShowing.
        val scopeChipLabels = listOf("Agents", "Creators", "My Agents", "Sequences")
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            FrostField(
                value = browse.query,
                onValueChange = { vm.setQuery(it) },
                label = "Search the Market",
                placeholder = "an agent, a creator, a tag…",
            )
            ChipRow {
                FxField(
                    value = browse.fx,
                    known = fxVocab,
                    onChange = { vm.setFx(it) },
                    knowCatalog = { browseCatalog = browseCatalog.orEmpty() + it },
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Scope", color = DropColors.InkWarm, style = FrostSans.styles.note)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping a chip passes the current tab and the chip index to onShowing; the
                    // sheet itself does not change the browse kind.
                    scopeChipLabels.forEachIndexed { i, label ->
                        Chip(label, i == kindChip) { onShowing(tab, i) }
                    }
                }
            }

            // Sort and the agent facets are hidden on tab 1.
            if (tab != 1) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Sort", color = DropColors.InkWarm, style = FrostSans.styles.note)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        sortLabels.forEach { (value, label) ->
                            Chip(label, value == browse.sort) { vm.setSort(value) }
                        }
                    }
                }
                ChipRow {
                    TagField(
                        tags = browse.tags,
                        label = "Tags",
                        vocab = vocab,
                        onChange = { vm.setTags(it) },
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    CheckBox("From followed creators", browse.creatorsOnly) { vm.setCreatorsOnly(it) }
                    // The supporter filter appears only when AppGate.supporterOn is set.
                    if (AppGate.supporterOn) CheckBox("Supporter only", browse.supporterOnly) { vm.setSupporterOnly(it) }
                }
            }

            if (tab == 1) {
                CheckBox(
                    label = "Show followed creators’ Agents",
                    checked = browse.creatorsOnly,
                    onCheckedChange = { vm.setCreatorsOnly(it) },
                )
                // Explains an empty followed-creators feed on its own line.
                val followedEmpty = browse.creatorsOnly && !browse.loadingMore &&
                    browse.error == null && browse.agents?.isEmpty() != false
                // When AppGate.eraserOn is off, the support prompt is shown instead of the
                // empty-feed hint, whatever followedEmpty is.
                if (!AppGate.eraserOn) {
                    Text("support Drop to follow butterflies and see the agents they drop.", color = DropColors.InkFaint, style = FrostSans.styles.note)
                } else if (followedEmpty) {
                    Text("you don’t follow anyone by name yet — their agents show here once you do.", color = DropColors.InkFaint, style = FrostSans.styles.note)
                }
            }
        }
    }
}
