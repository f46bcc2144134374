/*
 * Shows a creator's profile header and a two-column grid of their creations, built from the user
 * state that `MarketViewModel` exposes. Each change to that state recomposes the screen. The
 * chosen sort order is kept locally and re-sorts the listings on every recomposition. Tapping a
 * profile link copies its URL to the clipboard, and tapping a card passes the listing id to
 * `onOpenListing`.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.components.Chip
import com.ixlaren.drop.ui.components.DropSelect
import com.ixlaren.drop.ui.components.RankGate
import com.ixlaren.drop.ui.components.SectionHead
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.components.TwoUp

/** Labels of the sort options for a creator's creations, indexed by the selected sort. */
internal val CREATION_SORTS = listOf("Most popular", "Highest rated", "Newest")

@Composable
internal fun MarketUserScreen(
    vm: MarketViewModel,
    onOpenListing: (String) -> Unit,
) {
    val st by vm.user.collectAsState()
    val clip = LocalClipboardManager.current
    // The index into CREATION_SORTS starts at 0 ("Most popular"). It is held with plain
    // `remember`, so it resets whenever the screen leaves composition.
    var sortIdx by remember { mutableStateOf(0) }
    // When `st.view` is null, `profile` is null and `listings` is empty, so the header falls back
    // to `st.name` and the creations section is hidden.
    val profile = st.view?.profile
    val listings = st.view?.listings.orEmpty()
    // The lambda is rebuilt only when the clipboard or view model changes. Only URLs beginning
    // with "http" are copied, any failure from `setText` is swallowed, and nothing is opened.
    val onLink = remember(clip, vm) {
        { url: String ->
            if (url.startsWith("http"))
                runCatching { clip.setText(AnnotatedString(url)) }
        }
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            SectionHead(label = profile?.username ?: st.name, meta = "// profile")
            Column(Modifier.padding(horizontal = 16.dp)) {
                Column(Modifier.fillMaxWidth()) {
                    profile?.bio.orEmpty().takeIf { it.isNotEmpty() }?.let {
                        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                    // Role chips appear in the order verified, moderator, admin. If the profile
                    // has none of these, or is null, a single "creator" chip is shown instead. The
                    // chips do nothing when tapped.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        (profile?.let { p -> listOfNotNull("verified".takeIf { p.verified }, "moderator".takeIf { p.moderator }, "admin".takeIf { p.admin }) }.orEmpty().takeIf { it.isNotEmpty() } ?: listOf("creator")).take(3).forEach { t ->
                            Chip(t, onClick = {})
                        }
                    }
                    // The rating note appears only once a profile has loaded, and it is always
                    // passed as unlocked with no cost.
                    if (profile != null) {
                        RankGate(0, cost = null, unlocked = true) {
                            Text("raters see your ★", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    for (link in profile?.links.orEmpty()) {
                        TextButton(onClick = { onLink(link.url) }) {
                            // A label "Site" with icon "web" shows as "Site  web". When both are
                            // empty, the raw URL is shown instead.
                            val lbl = listOfNotNull(link.label.takeIf { it.isNotEmpty() }, link.icon.takeIf { it.isNotEmpty() })
                                .joinToString("  ")
                            Text(lbl.ifEmpty { link.url }, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
            }
        }
        item {
            Column(Modifier.padding(horizontal = 16.dp)) {
                if (listings.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SectionLabel("creations", Modifier.weight(1f))
                        // A choice from the dropdown is mapped back to its position in
                        // CREATION_SORTS to update the sort index.
                        DropSelect(null, value = CREATION_SORTS[sortIdx], options = CREATION_SORTS, onSelect = { sortIdx = CREATION_SORTS.indexOf(it) }, modifier = Modifier.width(150.dp))
                    }
                    // Sorting by the negated value gives descending order, so ratings 4.5 and 3.0
                    // sort as -4.5 and -3.0, which puts 4.5 first. Both sorts are stable, so ties
                    // keep their incoming order. The "Newest" option sorts ids in descending
                    // string order.
                    val ordered = when (sortIdx) {
                        1 -> listings.sortedBy { -it.ratingAvg }
                        2 -> listings.sortedByDescending { it.id }
                        else -> listings.sortedBy { -it.downloads }
                    }
                    // Five listings give rows of 2, 2 and 1, so the last row holds a single card.
                    for (row in ordered.chunked(2)) {
                        TwoUp {
                            for (listing in row) {
                                ListingCard(listing, { onOpenListing(listing.id) }, Modifier.weight(1f))
                            }
                        }
                        // A gap follows every row, including the last.
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }
        }
    }
}
