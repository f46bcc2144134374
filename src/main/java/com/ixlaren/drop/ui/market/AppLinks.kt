/*
 * Compose building blocks for the Market screen. They show a browse list's status line, a
 * listing's title, subtitle, stats and install state, a character counter, and an error row with a
 * Retry button. The status line chooses one state from a MarketViewModel.BrowseUi snapshot and
 * reuses the error row for failures. All callbacks pass straight through to buttons, so these
 * functions keep no state of their own.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.market.MarketRepository.BrowseKind
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.EmptyState
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostSans

/**
 * The line under the browse tabs: an error with retry, a loading hint, an empty state, or
 * the "Show more" button while further pages exist.
 */
@Composable
fun BrowseStatus(
    ui: MarketViewModel.BrowseUi,
    onRetry: () -> Unit,
    onClear: () -> Unit,
    onMore: () -> Unit,
) {
    // The empty-state checks use shown, while the guard below checks listings, so whether anything
    // is loaded and whether anything is displayed are tested separately.
    val shown = ui.shown
    val loading = ui.loading
    val error = ui.error
    val hasMore = ui.hasMore
    // An error wins over every other state, even while a page is loading or listings exist, so
    // Retry is always reachable.
    if (error != null) {
        MarketError(error, onRetry)
    } else if (ui.loaded && (!loading || ui.listings.isNotEmpty())) {
        // The search-empty message needs hasMore to be false. With shown empty, filtered true and
        // hasMore true, the code falls through to the "Show more" button, since later pages may
        // still match.
        if (shown.isEmpty() && ui.filtered && !hasMore) {
            EmptyState(
                FrostIcons.search,
                "Nothing matches that search.",
                action = { FrostButton("Clear search", onClear, variant = ButtonVariant.Secondary) },
            )
        } else if (shown.isEmpty() && !hasMore) {
            // An empty, unfiltered list with no further pages gets a message that depends on the
            // browse kind.
            EmptyState(
                FrostIcons.marketplace,
                if (ui.kind == BrowseKind.Sequence) "No sequences shared yet." else "Nothing published yet.",
            )
        } else if (hasMore) {
            // This branch also covers loading a next page over existing listings. The button stays
            // in place, disabled and labelled "Loading…". With shown non-empty and hasMore false,
            // nothing is drawn.
            FrostButton(
                if (loading) "Loading\u2026" else "Show more",
                onMore,
                variant = ButtonVariant.Secondary,
                fill = true,
                enabled = !loading,
            )
        }
    } else {
        // Not loaded yet, or a first page still in flight with nothing to show.
        QuietLine("loading\u2026")
    }
}

/**
 * A null contentDescription makes the icon decorative for accessibility services.
 */
@Composable
fun CatalogueStat(icon: ImageVector, text: String, contentDescription: String?) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription, Modifier.size(13.dp), tint = DropColors.Mut)
        Text(text, color = DropColors.Mut, style = FrostSans.styles.body)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CatalogueText(
    listing: MarketListing,
    status: String,
    compact: Boolean,
    subtitle: String,
    modifier: Modifier = Modifier,
) {
    // The title is capped at two lines and the subtitle at one, both ellipsized, so long text
    // cannot push the stats down without limit.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            listing.title,
            color = DropColors.Tx,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = FrostSans.styles.body.copy(
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            ),
        )
        // A subtitle that is empty or only whitespace is skipped entirely, so the column's 4.dp
        // spacing leaves no gap.
        if (!subtitle.isBlank()) {
            Text(
                subtitle,
                color = DropColors.Mut,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = FrostSans.styles.body,
            )
        }
        // FlowRow wraps the stats onto further lines when the width runs out, rather than clipping
        // them.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            CatalogueStats(listing, compact)
        }
        // The status is matched against exact strings. Any other value, including different
        // casing, shows no status line.
        if (status == "installed") {
            Text("Installed", color = DropColors.AccHi, style = FrostSans.styles.body)
        } else if (status == "update") {
            Text("Update available", color = DropColors.Warn, style = FrostSans.styles.body)
        }
    }
}

@Composable
fun CharCount(count: Int, max: Int) {
    Row(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.End,
    ) {
        // The weighted spacer takes the leftover width and pushes the note to the right edge.
        Spacer(Modifier.weight(1f))
        // With count 12 and max 280 this shows "12 / 280". A count above max is shown unchanged.
        Note("$count / $max")
    }
}

/**
 * A Market error row: the message plus a Retry button.
 */
@Composable
fun MarketError(error: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The weight lets a long message fill the remaining width and wrap, while the Retry button
        // keeps its own size.
        Text(error, color = DropColors.Err, style = FrostSans.styles.note, modifier = Modifier.weight(1f))
        FrostButton(text = "Retry", onClick = onRetry, variant = ButtonVariant.Ghost, size = ButtonSize.Small)
    }
}
