/*
 * Shows one market listing's detail page in Compose and hosts whichever modal sheet the user has
 * opened on it. View-model flows are collected into locals, and remembered flags (sheet, scan
 * origin, wifi pulse, menu, referral) are handed with setter lambdas to helpers that build the
 * list items and run effects. Two LaunchedEffects can also set the sheet when the listing or the
 * link invite changes. The final `when` maps each DetailSheet case to a sheet whose confirm
 * callbacks go to action helpers, and each dismissal sets the sheet back to null.
 */
package com.ixlaren.drop.ui.market

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.market.ListingKind
import com.ixlaren.drop.ui.components.CenterSheet

/**
 * Market detail screen: the listing laid out in a lazy column, plus the
 * action sheet currently chosen on it.
 */
@Composable
fun MarketDetailScreen(
    vm: MarketViewModel, listId: String?,
    onOpenListing: (String) -> Unit, onOpenUser: (String) -> Unit,
    onSignIn: () -> Unit, linkInvite: String?, onEndLinkInvite: (() -> Unit)?,
    onBrowseCategory: ((String) -> Unit)?, onDeleted: (() -> Unit)?,
    onTokenOpened: ((String) -> Unit)?, onShare: ((String) -> Unit)?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every new value of vm.detail recomposes the screen, and `d` is read again by the sheet
    // callbacks below.
    val d by vm.detail.collectAsState()
    val installs by vm.installs.collectAsState()
    val signedIn by vm.signedIn.collectAsState()
    val myUsername by vm.ownUsername.collectAsState()
    // Null means no sheet is shown. Any non-null DetailSheet selects one branch of the `when` at
    // the end.
    var sheet by remember { mutableStateOf<DetailSheet?>(null) }
    var viaScan by remember { mutableStateOf(false) }
    var wifiPulse by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    var referralApplied by remember { mutableStateOf(false) }

    // Prefers the loaded detail's listing and falls back to `d.seed`, so the page can render
    // before the full detail arrives. It is null only when both are absent.
    val listing = d.detail?.listing ?: d.seed
    val detail = d.detail
    // Both the listing and the username must be non-null, so a signed-out user never owns a
    // listing. For example, owner "ana" with myUsername null gives false.
    val isMine = listing != null && myUsername != null && listing.owner == myUsername
    val installBadge = listing?.let { installs.badge(it) }
    val isSequence = listing?.kind == ListingKind.Sequence
    // Own listings never show an installed name. Other listings look it up by id in
    // `installs.installed`, and a missing id gives null.
    val installedName = if (isMine) null else listing?.let { installs.installed[it.id] }

    // Re-runs when the listing or its live flag changes.
    LaunchedEffect(listing?.id, listing?.live) { detailEffect(listing, { sheet = it }, { viaScan = it }) }

    // `{ d }` is passed as a lambda, so pickedFile reads the detail current when the picker
    // returns rather than the value captured when the launcher was remembered.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        pickedFile(scope, vm, { d }, context, it) }
    // Keyed on the invite and the listing id, so it runs again when either changes, even if the
    // install badge or listId change alone.
    LaunchedEffect(linkInvite, listing?.id) {
        marketDetailEffect(linkInvite, listing, onEndLinkInvite, installBadge, listId, { referralApplied = it }, { sheet = it }) }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        // The setter lambdas let the item builders change this screen's remembered state without
        // holding it themselves.
        detailItems(listing, vm, d, onOpenUser, context, onTokenOpened, installedName, { sheet = it }, installBadge, isSequence, isMine, onBrowseCategory, referralApplied, { referralApplied = it }, viaScan, filePicker, detail, wifiPulse, { wifiPulse = it }, onShare, signedIn, onSignIn, menuOpen, { menuOpen = it }, myUsername, onOpenListing)
    }

    // Sheet title while the referral applies and the listing names an owner.
    val listingOwner = listing?.owner
    // With referralApplied true and owner "ana", this gives "ana invited you". An empty or null
    // owner gives null, so the sheets fall back to their own titles.
    val inviteTitle = if (referralApplied && !listingOwner.isNullOrEmpty()) "$listingOwner invited you" else null

    // Binding `s` lets branches read case data such as `s.update`. The Report and Review sheets
    // close through a trailing lambda passed to their submit helpers, while Review's remove path
    // closes at once. The review prefilled is the first one whose username matches, and there is
    // none when signed out.
    when (val s = sheet) {
        null -> {}
        is DetailSheet.Download, is DetailSheet.Update -> {
            // Download and update share one sheet; the flag picks the update wording.
            val isUpdate = s is DetailSheet.Update
            // The title comes from the invite title if present, otherwise "Update" or "Install". A
            // missing listing gives an empty name.
            InstallChoiceSheet(inviteTitle ?: if (isUpdate) "Update" else "Install", listing?.title ?: "", isUpdate, confirm = { installAction(vm, listing, isUpdate, d) }, choose = { installCancelAction(vm, listing, d) }, onDismiss = { sheet = null })
        }
        is DetailSheet.CreatorSync -> {
            // A null or empty owner becomes "its creator".
            val owner = listing?.owner.orEmpty().ifEmpty { "its creator" }
            // Only a fresh install gets the extra sentence about installing as its own profile.
            val body = "This uses Creator Sync, allowing ${owner} to control it, when on, at any time." + if (s.update) "" else " It installs as its own profile."
            CenterSheet(
                title = "Creator Sync share",
                body = body,
                confirmLabel = if (s.update) "Update" else "Install as a new profile",
                onConfirm = { creatorSyncAction(vm, listing, s, d) },
                onDismiss = { sheet = null },
            )
        }
        is DetailSheet.ImportSeq -> {
            val name = listing?.title ?: ""
            CenterSheet(
                title = inviteTitle ?: "Import",
                body = "\u201c$name\u201d merges into your current profile.",
                confirmLabel = "Import",
                onConfirm = { importSeqAction(vm, d) },
                onDismiss = { sheet = null },
            )
        }
        is DetailSheet.ImportCopy -> {
            val name = listing?.title ?: ""
            // `namePrompt` receives the name the user enters and passes it on to importCopyAction.
            ImportCopySheet(name, namePrompt = { importCopyAction(vm, d, it) }, onDismiss = { sheet = null })
        }
        is DetailSheet.Delete -> CenterSheet(
            title = "Delete this share?",
            body = "Remove this listing from the catalogue without deleting installed copies.",
            confirmLabel = "Delete", danger = true,
            onConfirm = { deleteAction(vm, onDeleted, d) },
            onDismiss = { sheet = null },
        )
        is DetailSheet.Report -> ReportSheet(signedIn, onSignIn = onSignIn, onSend = { reason, note -> reportFilterChange(vm, d, reason, note) { sheet = null } }, onDismiss = { sheet = null })
        is DetailSheet.Review -> ReviewSheet(
            existing = d.reviews.firstOrNull { myUsername != null && it.username == myUsername },
            onPost = { rating, title, text -> reviewSubmit(vm, d, rating, title, text) { sheet = null } },
            onRemove = { reviewPick(vm, d, it); sheet = null },
            onDismiss = { sheet = null },
        )
    }
}
