package com.ixlaren.drop.ui.market

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.market.ListingKind
import com.ixlaren.drop.market.MarketDetail
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.Chip
import com.ixlaren.drop.ui.components.ChipFlow
import com.ixlaren.drop.ui.components.CoverSize
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostInput
import com.ixlaren.drop.ui.components.FrostSheet
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.SectionLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The detail screen's parts: its lazy items, its sheets and what their buttons do.

/** The sheet a listing's install button raises: import, Creator Sync, update or download. */
internal fun installSheetFor(listing: MarketListing, badge: String?): DetailSheet = when {
    listing.kind == ListingKind.Sequence -> DetailSheet.ImportSeq.INSTANCE
    listing.creatorSync -> DetailSheet.CreatorSync(badge == "update")
    badge == "update" -> DetailSheet.Update.INSTANCE
    else -> DetailSheet.Download.INSTANCE
}

/** The detail page: cover, title and tags, the install row, description, versions, reviews and more from the creator. */
internal fun LazyListScope.detailItems(
    listing: MarketListing?, vm: MarketViewModel, d: MarketViewModel.DetailUi, onOpenUser: (String) -> Unit,
    context: Context, onTokenOpened: ((String) -> Unit)?, installedName: String?, setSheet: (DetailSheet?) -> Unit,
    installBadge: String?, isSequence: Boolean, isMine: Boolean, onBrowseCategory: ((String) -> Unit)?,
    referralApplied: Boolean, setReferral: (Boolean) -> Unit, viaScan: Boolean,
    filePicker: ManagedActivityResultLauncher<String, Uri?>, detail: MarketDetail?, wifiPulse: Boolean,
    setWifiPulse: (Boolean) -> Unit, onShare: ((String) -> Unit)?, signedIn: Boolean, onSignIn: () -> Unit,
    menuOpen: Boolean, setMenuOpen: (Boolean) -> Unit, myUsername: String?, onOpenListing: (String) -> Unit,
) {
    if (listing == null) {
        // Without a listing, an error offers a retry; else the page is still loading.
        item {
            Column(Modifier.padding(horizontal = 16.dp)) {
                d.error?.let { MarketError(it, { vm.openDetail(d.id, true) }) } ?: QuietLine("loading\u2026")
            }
        }
        return
    }
    item { ListingCover(listing, Modifier.padding(horizontal = 16.dp), CoverSize.Banner) }
    item {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Spacer(Modifier.height(4.dp))
            CatalogueText(listing, installBadge.orEmpty(), false, "by ${listing.owner} \u00b7 ${ver(listing.version)}",
                Modifier.clickable { onOpenUser(listing.owner) })
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { MarkerTags(listing) }
            if (listing.tags.isNotEmpty()) ChipFlow {
                listing.tags.forEach { t -> Chip("#$t", onClick = onBrowseCategory?.let { { it(t) } }) }
            }
            d.error?.let { MarketError(it, { vm.openDetail(listing.id, true) }) }
            if (!listing.live) Note("Unpublished")
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (listing.live) {
                    // A sequence always reads "Import"; an installed listing shows its label, disabled.
                    val size = listing.sizeBytes.takeIf { it > 0L }?.let { " \u00b7 " + fmtBytes(it) } ?: ""
                    val label = when {
                        d.busy -> "Working\u2026"
                        isSequence -> "Import$size"
                        installBadge == "update" -> "Update$size"
                        installBadge == "installed" -> "Installed"
                        else -> "Install$size"
                    }
                    FrostButton(label, { setSheet(installSheetFor(listing, installBadge)) }, Modifier.weight(1f),
                        ButtonVariant.Primary, ButtonSize.Big, FrostIcons.download,
                        enabled = !d.busy && installBadge != "installed")
                }
                FrostButton("More", { setMenuOpen(!menuOpen) }, variant = ButtonVariant.Secondary, size = ButtonSize.Big)
            }
            if (menuOpen) {
                // Save is always offered; a copy only of a profile; delete only on one's own listing.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FrostButton("Save as file\u2026", { setMenuOpen(false); filePicker.launch("*/*") }, variant = ButtonVariant.Ghost, size = ButtonSize.Small)
                    if (!isSequence && listing.live) FrostButton("Import a copy\u2026", { setMenuOpen(false); setSheet(DetailSheet.ImportCopy.INSTANCE) }, variant = ButtonVariant.Ghost, size = ButtonSize.Small)
                    if (isMine) FrostButton("Delete\u2026", { setMenuOpen(false); setSheet(DetailSheet.Delete.INSTANCE) }, variant = ButtonVariant.Ghost, size = ButtonSize.Small)
                    else FrostButton("Report\u2026", { setMenuOpen(false); setSheet(DetailSheet.Report.INSTANCE) }, variant = ButtonVariant.Ghost, size = ButtonSize.Small)
                }
            }
            // The installed version shows only while an update is pending.
            if (installBadge == "update" && installedName != null) Note("Installed " + ver(installedName))
            detail?.description?.takeIf { it.isNotBlank() }?.let { Note(it) }
            detail?.setup?.takeIf { it.isNotBlank() }?.let { SectionLabel("setup"); Note(it) }
            VersionsSection(listing, installedName, listing.live)
            SectionLabel("reviews")
            // Writing a review needs an account; one's own listing can't be reviewed.
            if (signedIn && !isMine) YourRatingRow(d.reviews.firstOrNull { it.username == myUsername }?.rating ?: 0, { setSheet(DetailSheet.Review.INSTANCE) })
            else if (!signedIn) SignInHint(vm, onSignIn)
            if (d.reviews.isEmpty() && detail != null) QuietLine("No reviews yet.")
        }
    }
    items(d.reviews, key = { it.userId }) { ReviewRow(it, Modifier.padding(horizontal = 16.dp)) }
    val more = detail?.moreFromCreator.orEmpty()
    if (more.isNotEmpty()) item {
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionLabel("more from ${listing.owner}")
            more.forEach { ListingCard(it, { onOpenListing(it.id) }, Modifier.fillMaxWidth()) }
        }
    }
}

/** A listing that is no longer live can't be installed: its open sheet closes. */
internal fun detailEffect(listing: MarketListing?, setSheet: (DetailSheet?) -> Unit, setViaScan: (Boolean) -> Unit) {
    if (listing != null && !listing.live) {
        setSheet(null)
        setViaScan(false)
    }
}

/** The link's install or invite prompt, raised once its listing is shown (see [marketDetailInstallPrompt]). */
internal suspend fun marketDetailEffect(
    prompt: String?, listing: MarketListing?, onShown: (() -> Unit)?, badge: String?, listId: String?,
    setInvited: (Boolean) -> Unit, setSheet: (DetailSheet?) -> Unit,
) {
    val invited = mutableStateOf(false)
    val sheet = mutableStateOf<DetailSheet?>(null)
    marketDetailInstallPrompt(prompt, listing, { onShown?.invoke() }, badge.orEmpty(), listId ?: listing?.id.orEmpty(), invited, sheet)
    sheet.value?.let {
        setInvited(invited.value)
        setSheet(it)
    }
}

/** Writes the listing's bundle into the file picked for "Save as file". */
internal fun pickedFile(scope: CoroutineScope, vm: MarketViewModel, detail: () -> MarketViewModel.DetailUi, context: Context, uri: Uri?) {
    if (uri == null) return
    val id = detail().id
    scope.launch {
        val text = vm.bundleText(id) ?: return@launch
        runCatching { context.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(text.toByteArray()) } }
            .onSuccess { vm.notify("saved", true) }
            .onFailure { vm.notify("couldn't save the file", false) }
    }
}

/** Install or update: [confirm] installs the listing as its own profile, [choose] merges it into the active one. */
@Composable
internal fun InstallChoiceSheet(title: String, name: String, isUpdate: Boolean, confirm: () -> Unit, choose: () -> Unit, onDismiss: () -> Unit) {
    FrostSheet(onDismiss = onDismiss, title = title) {
        Note(if (isUpdate) "\u201c$name\u201d replaces the installed copy." else "\u201c$name\u201d installs as its own profile, or merges into your current one.")
        Row(Modifier.fillMaxWidth().padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!isUpdate) FrostButton("Merge into current", { onDismiss(); choose() }, variant = ButtonVariant.Secondary)
            FrostButton(if (isUpdate) "Update" else "Install", { onDismiss(); confirm() }, Modifier.weight(1f), ButtonVariant.Primary)
        }
    }
}

/** "Import a copy": the copy's name, then [namePrompt] installs it under that name. */
@Composable
internal fun ImportCopySheet(name: String, namePrompt: (String) -> Unit, onDismiss: () -> Unit) {
    var copyName by remember { mutableStateOf("$name copy") }
    FrostSheet(onDismiss = onDismiss, title = "Import a copy") {
        FieldLabel("name")
        FrostInput(copyName, { copyName = it }, Modifier.fillMaxWidth())
        FrostButton("Import", { onDismiss(); namePrompt(copyName.trim()) }, Modifier.padding(top = 14.dp), fill = true, enabled = copyName.isNotBlank())
    }
}

internal fun installAction(vm: MarketViewModel, listing: MarketListing?, isUpdate: Boolean, d: MarketViewModel.DetailUi) {
    listing ?: return
    vm.installProfile(listing.id, listing.title, isUpdate)
}

/** The install sheet's other choice: the listing merges into the active profile. */
internal fun installCancelAction(vm: MarketViewModel, listing: MarketListing?, d: MarketViewModel.DetailUi) {
    listing ?: return
    vm.mergeProfile(listing.id)
}

/** Creator Sync listings install as their own profile. */
internal fun creatorSyncAction(vm: MarketViewModel, listing: MarketListing?, s: DetailSheet.CreatorSync, d: MarketViewModel.DetailUi) {
    listing ?: return
    vm.installProfile(listing.id, listing.title, s.update)
}

internal fun importSeqAction(vm: MarketViewModel, d: MarketViewModel.DetailUi) = vm.importSequence(d.id)

internal fun importCopyAction(vm: MarketViewModel, d: MarketViewModel.DetailUi, name: String) = vm.installProfile(d.id, name, false)

internal fun deleteAction(vm: MarketViewModel, onDeleted: (() -> Unit)?, d: MarketViewModel.DetailUi) {
    val listing = d.detail?.listing ?: d.seed ?: return
    vm.unpublish(listing)
    onDeleted?.invoke()
}

/** Sends a report; the sheet stays busy until the answer, and open with the reason if it is refused. */
internal fun reportFilterChange(vm: MarketViewModel, d: MarketViewModel.DetailUi, reason: String, sub: MarketSubmission, close: () -> Unit) {
    sub.submit(close) { after -> vm.report(d.id, reason, after) }
}

/** Posts the review; the sheet closes once it is stored (a refused one stays, with its text). */
internal fun reviewSubmit(vm: MarketViewModel, d: MarketViewModel.DetailUi, rating: Int, body: String, sub: MarketSubmission, close: () -> Unit) {
    sub.submit(close) { after -> vm.submitReview(d.id, rating, body, after) }
}

/** Removes one's own review. */
internal fun reviewPick(vm: MarketViewModel, d: MarketViewModel.DetailUi, review: com.ixlaren.drop.market.MarketReview) = vm.deleteReview(d.id)
