/*
 * Builds the market share screens: a list of the user's published listings with a
 * confirm-before-remove step, local profiles offered for publishing, a pull-to-refresh indicator
 * and a report sheet. MarketSharesScreen reads its data from MarketViewModel flows and asks the
 * view model to refresh the user's listings whenever the sign-in state changes. Removing a listing
 * takes two steps: the row's button only stores it in confirmRemove, and the confirmation sheet
 * calls vm.unpublish. ReportSheet keeps one MarketSubmission across recompositions, and its busy
 * flag blocks dismissal and a second send.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.market.SharePickItem
import com.ixlaren.drop.ui.components.CenterSheet
import com.ixlaren.drop.ui.components.FrostTextArea
import com.ixlaren.drop.ui.components.FrostHeroButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostSheet
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.theme.DropColors

@Composable
fun MarketSharesScreen(
    vm: MarketViewModel,
    onOpenListing: (MarketListing) -> Unit,
    onPublish: (SharePickItem) -> Unit,
    onSignIn: () -> Unit,
    onEdit: ((MarketListing) -> Unit)?,
) {
    val mine by vm.mine.collectAsState()
    val signedIn by vm.signedIn.collectAsState()
    val myPublic by vm.myPublic.collectAsState()
    // localProfiles needs an explicit initial value here, so the profile rows stay empty until its
    // first emission.
    val profiles by vm.localProfiles.collectAsState(emptyList())
    // Listing awaiting confirmation before it is pulled from the catalogue
    var confirmRemove by remember { mutableStateOf<MarketListing?>(null) }
    // Keyed on signedIn, so the refresh runs on first composition and again on each sign-in or
    // sign-out.
    LaunchedEffect(signedIn) { vm.refreshMine() }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 12.dp, 16.dp, 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Signed-out users see only the prompt and button; the early return skips both listing and
        // profile rows.
        if (!signedIn) {
            item { QuietLine("Sign in to publish shares.") }
            item { FrostHeroButton("Sign in", onClick = onSignIn) }
            return@LazyColumn
        }
        // invoke returns Unit, which is never null, so onOpenListing runs only when onEdit is
        // null.
        items(mine.listings) { listing ->
            FrostRow(
                listing.title,
                onClick = { onEdit?.invoke(listing) ?: onOpenListing(listing) },
                trailing = { TextButton(onClick = { confirmRemove = listing }) { Text("Remove") } },
            )
        }
        // Each local profile becomes a pick shown unchecked; tapping the checkbox publishes that
        // profile whatever value it reports.
        items(profiles.map { SharePickItem(it.id, it.displayTitle()) }) { pick -> PickRow(pick, false, false) { onPublish(pick) } }
    }
    // Copied to a local val so the null check smart-casts; the delegated var cannot be smart-cast.
    val listing = confirmRemove
    if (listing != null) {
        // The confirm lambda is remembered per vm and listing so it always unpublishes the listing
        // named in the text.
        CenterSheet(
            "Remove this share?",
            "Remove \u201c${listing.title}\u201d from the catalogue without deleting installed copies.",
            "Remove",
            remember(vm, listing) { { vm.unpublish(listing) } },
            remember { { confirmRemove = null } },
            danger = true,
        )
    }
}

@Composable
fun PickRow(item: SharePickItem, picked: Boolean, last: Boolean, onToggle: (Boolean) -> Unit) {
    FrostRow(
        item.label,
        trailing = { Checkbox(checked = picked, onCheckedChange = onToggle) },
    )
}

@Composable
fun QuietLine(text: String, modifier: Modifier = Modifier) {
    Note(text, Modifier.fillMaxWidth())
}

// Pull-down refresh indicator; hidden until the pull starts
@Composable
fun RefreshMark(state: PullToRefreshState, refreshing: Boolean, modifier: Modifier) {
    // While refreshing the mark is fully shown; otherwise it follows the pull, capped at 1.5. A
    // pull of 0.5 gives alpha 0.5 and icon scale 0.5; an over-pull of 1.3 gives alpha 1 and scale
    // 1.3.
    val progress = if (refreshing) 1f else state.distanceFraction.coerceIn(0f, 1.5f)
    // Draws nothing before the pull begins.
    if (progress <= 0f) return
    Box(
        modifier.graphicsLayer { alpha = progress.coerceAtMost(1f) }
            .size(36.dp).clip(CircleShape).background(DropColors.SurfaceRaised),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            FrostIcons.refresh, null,
            Modifier.size(18.dp).graphicsLayer { scaleX = progress; scaleY = progress },
            tint = DropColors.AccHi,
        )
    }
}

// "Report this share": a free-text reason sent through onSend.
@Composable
fun ReportSheet(signedIn: Boolean, onSignIn: () -> Unit, onSend: (String, MarketSubmission) -> Unit, onDismiss: () -> Unit) {
    var reason by remember { mutableStateOf("") }
    val sub = remember { MarketSubmission() }
    // Reads sub.busy when called, so closing the sheet is ignored while a send is in progress.
    val dismiss: () -> Unit = remember(onDismiss) { { if (!sub.busy) onDismiss() } }
    FrostSheet(
        onDismiss = dismiss,
        title = "Report this share",
        enabled = !sub.busy,
    ) {
        if (!signedIn) {
            // Calls onDismiss directly, not the busy-guarded dismiss, then starts sign-in.
            FrostHeroButton("Sign in") { onDismiss(); onSignIn() }
        } else {
            FrostTextArea(
                reason, { reason = it },
                placeholder = "What is wrong with this share?",
                minHeight = 132.dp,
            )
            // Sends the reason text as typed, which can be empty, together with the shared
            // submission state.
            FrostHeroButton("Report", enabled = !sub.busy) { onSend(reason, sub) }
        }
    }
}
