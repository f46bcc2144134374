/*
 * Renders the market browse results: a header row with a result count and the layout toggle, then
 * a lazy grid of listing entries followed by at most one trailing full-width item. The trailing
 * item is chosen from the browse state: a demo note, a retry prompt, a paging spinner that
 * requests the next page, or an empty state. Every entry goes through MarketCatalogueEntry, which
 * switches between a row and a column from the same layout value that sets the grid's columns.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.model.MarketLayout
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.ui.components.CoverSize
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.hairlineTop

/** The catalogue result wall: a result count and the layout toggle above the listing grid. */
@Composable fun MarketCatalogue(
    ui: MarketViewModel.BrowseUi,
    installs: MarketViewModel.Installs,
    layout: MarketLayout,
    onLayout: (MarketLayout) -> Unit,
    onOpenListing: (MarketListing) -> Unit,
    onRetry: () -> Unit,
    onClearFilters: () -> Unit,
    onLoadMore: () -> Unit,
    onAction: ((MarketListing, String) -> Unit)?,
) {
    // Grid columns grow with larger font scales, never shrink below their base width
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    // Read once per composition so the header count, the grid items and the paging key all work
    // from the same list and flag.
    val shown = ui.shown
    val more = ui.hasMore

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The count shows only after a finished load with no load running and no error, so it
            // never reports a partial or stale total.
            if (ui.loaded && !ui.loading && ui.error == null) {
                // With 5 shown and more pending this reads "5+ results". With 1 shown and nothing
                // more it reads "1 result". With 0 shown it reads "0 results".
                Note("${shown.size}${if (more) "+" else ""} result${if (shown.size == 1 && !more) "" else "s"}")
            }
            Spacer(Modifier.weight(1f))
            MarketLayoutToggle(layout, onLayout)
        }
        val minColumn = 300.dp
        val columns = when (layout) {
            // Adaptive fits as many columns as the width allows, each at least this wide. At a
            // font scale of 1.5 the minimum becomes 450dp, so a 1000dp-wide grid gets 2 columns
            // instead of 3.
            MarketLayout.Grid -> GridCells.Adaptive(minColumn * fontScale)
            MarketLayout.Gallery -> GridCells.Adaptive(152.dp * fontScale)
            MarketLayout.List -> GridCells.Fixed(1)
        }
        val gap = 24.dp
        // The grid scrolls itself (the browse page around it doesn't); the trailing progress item
        // asks for the next page.
        LazyVerticalGrid(
            columns = columns,
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(if (layout == MarketLayout.List) 0.dp else gap),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Keys must be unique. Compose lazy grids reject duplicate keys, so two listings with
            // the same id would fail at runtime.
            items(shown, key = { it.id }) {
                // A non-null install highlights the entry and supplies its badge.
                val installed = installs.installed[it.id]
                MarketCatalogueEntry(it, installs.badge(it), layout, installed != null, onOpen = { onOpenListing(it) })
            }
            when {
                ui.demo -> item(span = { GridItemSpan(maxLineSpan) }) {
                    Note("Updated to today's demo bundle. ")
                }
                ui.error != null -> item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(
                        Modifier.fillMaxWidth()
                            .hairlineTop()
                            .padding(vertical = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Note("Can't reach SpaceX. ")
                        Button(onClick = onRetry) { Text("Retry") }
                    }
                }
                more -> item(span = { GridItemSpan(maxLineSpan) }) {
                    // The effect is keyed on the item count. It fires when the spinner first
                    // appears and again each time a page grows the list. If a page adds no items
                    // while more is still true, it does not fire again unless the spinner leaves
                    // the composition and comes back.
                    LaunchedEffect(shown.size) { onLoadMore() }
                    Column(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(Modifier.size(28.dp))
                    }
                }
                // The empty state also needs loaded, so an empty list before the first load shows
                // no trailer at all.
                ui.loaded && shown.isEmpty() -> item(span = { GridItemSpan(maxLineSpan) }) {
                    // Empty catalogue, with a way out when filters are set
                    Column(
                        Modifier.fillMaxWidth().heightIn(min = 320.dp).padding(vertical = 40.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        MarketEmptyMotif(Modifier.size(156.dp))
                        // Counts how many filter kinds are active. For example, tags plus a
                        // non-blank query gives 2 and the plural message. A blank query counts as
                        // unset.
                        val clearable = listOf(ui.tags.isNotEmpty(), ui.fx.isNotEmpty(), ui.query.isNotBlank()).count { it }
                        Text(
                            if (clearable >= 2) "Nothing matches these filters."
                            else if (clearable != 0) "Nothing matches this filter."
                            else "No listings yet.",
                            textAlign = TextAlign.Center,
                        )
                        if (clearable != 0) {
                            Button(onClick = onClearFilters) { Text("Clear filters") }
                        }
                    }
                }
                else -> {}
            }
        }
    }
}

/** The shared listing entry: a row in the list layout, a column otherwise. */
@Composable fun MarketCatalogueEntry(
    listing: MarketListing,
    badge: String?,
    layout: MarketLayout,
    highlighted: Boolean,
    onOpen: () -> Unit,
    credit: String? = listing.owner,
) {
    // A single clickable modifier, exposed to accessibility as a button, is shared by both shapes,
    // so the whole entry opens the listing.
    val rowMod = Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onOpen)
    if (layout == MarketLayout.List) {
        Row(
            rowMod.hairlineTop().padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The list row uses the smaller cover, and the text takes the remaining width through
            // its weight.
            ListingCover(listing, size = CoverSize.M)
            // A null badge or credit is passed on as an empty string, so CatalogueText always gets
            // non-null values.
            CatalogueText(listing, badge.orEmpty(), highlighted, credit.orEmpty(), Modifier.weight(1f))
        }
    } else {
        Column(rowMod, verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The column shape puts the wide cover above the text and fills the grid cell's width.
            ListingCover(listing, size = CoverSize.Wide)
            CatalogueText(listing, badge.orEmpty(), highlighted, credit.orEmpty())
        }
    }
}
