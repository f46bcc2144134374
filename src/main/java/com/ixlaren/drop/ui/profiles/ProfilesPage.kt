/*
 * Shows the profile list from ProfilesViewModel's flows and layers the per-profile sheets over it:
 * row menu, details, import wizard, new profile and delete confirmation. Each sheet opens by
 * setting a local nullable id, and renders only while that id matches a profile in the current
 * list, so a profile that disappears also closes its sheet. Export and import go through system
 * file launchers whose results are passed to the view model. An import Uri handed in by the caller
 * takes the same path as one picked here.
 */
package com.ixlaren.drop.ui.profiles

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.NavScreen
import com.ixlaren.drop.ui.components.CenterSheet
import com.ixlaren.drop.ui.market.MarketNav

/**
 * Profile management page. Owns all profile state/dialogs (rename, edit details, duplicate, change
 * image, delete, import).
 */
@Composable
fun ProfilesPage(
    actions: DropAppActions,
    onBack: () -> Unit,
    importUri: Uri?,
    onImportConsumed: (() -> Unit)?,
) {
    // Every flow below is collected as Compose state, so any new emission from the view model
    // recomposes the whole page.
    val vm: ProfilesViewModel = viewModel()
    val profiles by vm.profiles.collectAsState()
    val active by vm.activeId.collectAsState()
    val unreadable by vm.unreadable.collectAsState()
    val counts by vm.counts.collectAsState()
    val unlocks by vm.unlocks.collectAsState()
    val lockSwitches by vm.lockSwitches.collectAsState()
    val updates by vm.updates.collectAsState()
    val sessionOn by vm.sessionOn.collectAsState()
    val importing by vm.importing.collectAsState()
    val creatorSync by vm.creatorSync.collectAsState()

    // These ids choose which profile a sheet is open for, with null meaning closed; an id whose
    // profile has gone from the list renders nothing.
    var detailsId by remember { mutableStateOf<String?>(null) }
    var deleteId by remember { mutableStateOf<String?>(null) }
    var pendingExport by remember { mutableStateOf<String?>(null) }
    var showNewProfile by remember { mutableStateOf(false) }

    // The file-creation result carries only a Uri, so the profile id is stored in pendingExport
    // before launch.
    val exportTo = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri: Uri? ->
        val target = pendingExport
        // The stored id is cleared on every result, including a cancel, so a later export never
        // reuses an old target.
        pendingExport = null
        // A cancelled picker gives a null uri, and then nothing is exported.
        if (uri != null && target != null) vm.export(target, uri)
    }

    val importPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) vm.importCandidate(uri)
    }

    // Keyed on importUri, so the effect reruns only when that value changes; it hands the uri to
    // the import flow and then calls onImportConsumed if one was given.
    LaunchedEffect(importUri) { importUri?.let { vm.importCandidate(it); onImportConsumed?.invoke() } }

    // Profile row actions (⋮ menu).
    var moreId by remember { mutableStateOf<String?>(null) }
    // Row taps switch profiles directly, while the ⋮ action only records moreId so that the menu
    // below appears.
    ProfileList(
        profiles = profiles,
        activeId = active,
        unreadable = unreadable,
        counts = counts,
        unlocks = unlocks,
        updates = updates,
        effectsOn = sessionOn,
        creatorSync = creatorSync,
        onUse = { vm.switch(it.id) },
        onMenu = { moreId = it.id },
        onImport = { importPicker.launch("*/*") },
        onNew = { showNewProfile = true },
    )

    // Row ⋮ menu.
    profiles.find { it.id == moreId }?.let { pm ->
        ProfileRowMenu(
            meta = pm,
            isCurrent = pm.id == active,
            update = updates.firstOrNull { it.profileId == pm.id },
            canUse = !sessionOn,
            actions = ProfileRowActions(
                onUpdate = { vm.syncProfile(pm, updates) },
                onUse = { vm.switch(pm.id) },
                onDetails = { detailsId = pm.id },
                onCopy = { vm.duplicate(pm.id) },
                onExport = { pendingExport = pm.id; exportTo.launch("${pm.displayTitle()}.subcontrol") },
                onOpenListing = { pm.market?.listingId?.let {
                    // Opening a listing closes any overlay, sets the market target and increments
                    // marketNavSeq, so each request gets a new counter value even when the listing
                    // id repeats, and then switches to the Market screen.
                    actions.overlay.value = null; actions.marketNav.value = MarketNav("listing", it)
                    actions.marketNavSeq.intValue += 1; actions.screen.value = NavScreen.Market
                } },
                onShare = { actions.openCreateShare("profile", pm.id) },
                onDelete = { deleteId = pm.id },
            ),
            onDismiss = { moreId = null },
        )
    }

    // Details sheet with the lock switch value.
    profiles.find { it.id == detailsId }?.let { pm ->
        ProfileDetailsSheet(
            meta = pm,
            lockSwitch = lockSwitches[pm.id] ?: "no_changes",
            onLockSwitch = { vm.setLockSwitch(pm.id, it) },
            onSave = { title, description, creator, version ->
                vm.editDetails(pm.id, title, description, creator, version)
            },
            onDismiss = { detailsId = null },
        )
    }

    // Import wizard.
    importing?.let { cand ->
        ImportProfileSheet(
            candidate = cand,
            onImport = vm::confirmImport,
            onDismiss = vm::closeImport,
        )
    }

    // Unlike the other sheets, this one is gated by a plain flag because it does not belong to an
    // existing profile.
    if (showNewProfile) {
        NewProfileSheet(onCreate = vm::createBlank, onDismiss = { showNewProfile = false })
    }

    // Delete confirm.
    profiles.find { it.id == deleteId }?.let { pm ->
        CenterSheet(
            title = "Delete “${pm.displayTitle()}”?",
            body = "Its levels, rules and sequences are deleted too. This cannot be undone.",
            confirmLabel = "Delete",
            onConfirm = { vm.delete(pm.id) },
            onDismiss = { deleteId = null },
            dismissLabel = "Keep it",
            danger = true,
        )
    }
}
