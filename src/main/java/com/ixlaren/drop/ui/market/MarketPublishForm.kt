/*
 * Builds the market publish screen for sharing a profile or a set of sequences, or for editing an
 * existing listing, on top of MarketViewModel state flows. A ShareForm is remembered per entry: it
 * is restored from vm.shareDrafts when the last saved draft belongs to the same entry, and written
 * back there when the form leaves composition. The profile bundle is loaded through shareSource
 * and narrowed into the shared bundle, and its file list is derived from that; all three feed the
 * include summary, the missing-files note and the canPublish check. Publishing hands the entry,
 * form and verification holder to vm.publish, and the Turnstile dialog appears whenever that
 * holder reports showing. distinctLabels keeps dropdown labels unique so that a picked label maps
 * back to its position with indexOf.
 */
package com.ixlaren.drop.ui.market

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.components.TurnstileDialog
import com.ixlaren.drop.core.model.ProfileBundle
import com.ixlaren.drop.market.ListingKind
import com.ixlaren.drop.market.MarketDetail
import com.ixlaren.drop.market.retainShared
import com.ixlaren.drop.market.sequenceShareBundle
import com.ixlaren.drop.market.shareIncludeSummary
import com.ixlaren.drop.market.sharePickOf
import com.ixlaren.drop.online.applyMarketDetail
import com.ixlaren.drop.ui.account.BannerMakerSheet
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.DropSelect
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostInput
import com.ixlaren.drop.ui.components.FrostPill
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostSwitch
import com.ixlaren.drop.ui.components.FrostTextArea
import com.ixlaren.drop.ui.components.FrostTile
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.components.Seg
import com.ixlaren.drop.ui.components.TwoUp
import kotlinx.coroutines.launch

/**
 * The publish form: gathers the share draft, reads the shared profile and its
 * files, and lays out the fields, the verification dialog, and the include
 * and banner sheets.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MarketPublishForm(
    vm: MarketViewModel,
    entry: PublishEntry,
    detail: MarketDetail?,
    onCancel: () -> Unit,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val profiles by vm.localProfiles.collectAsState()
    val activeSequences by vm.activeSequences.collectAsState()
    val mine by vm.mine.collectAsState()
    val myPublic by vm.myPublic.collectAsState()
    val vocab by vm.vocab.collectAsState()
    val busy by vm.publishBusy.collectAsState()
    val publishError by vm.publishError.collectAsState()
    val publishProgress by vm.publishProgress.collectAsState()

    // Kept for the life of this composition and dismissed when the screen leaves composition.
    val verification = remember { MarketPublishVerification() }
    DisposableEffect(verification) {
        onDispose { verification.dismiss() }
    }

    val isEdit = entry is PublishEntry.Edit
    val listing = detail?.listing

    // A draft left behind for this same entry is picked up again.
    val form = remember(entry) {
        // Only the single last draft is kept, as a pair of entry and form; a draft saved for a
        // different entry is ignored and a fresh ShareForm is built from detail and the profiles
        // value at that moment.
        vm.shareDrafts.last?.takeIf { it.first == entry }?.second
            ?: ShareForm(entry, detail, profiles)
    }
    DisposableEffect(form) {
        // onDispose uses the entry captured when the effect started, so a form replaced by a new
        // entry is saved under its own entry and not under the new one.
        onDispose { vm.shareDrafts.last = entry to form }
    }

    // Own listings of the kind being shared, the candidates for an update.
    val candidates = mine.listings.filter { (it.kind == ListingKind.Sequence) == form.sequenceMode }

    // Keyed on Unit, so it runs once when the form enters composition and not on recomposition.
    LaunchedEffect(Unit) {
        vm.refreshMine()
    }
    // Runs again on every new profiles emission, including the first one, so the form can match
    // its profile choice to the current list.
    LaunchedEffect(profiles) {
        form.onProfilesChanged(entry, profiles)
    }

    var fillError by remember(form) { mutableStateOf<String?>(null) }
    // Incrementing this counter is the only way to rerun the fill effect while the form and the
    // update target stay the same; MarketError's retry action increments it.
    var retry by remember(form) { mutableIntStateOf(0) }
    // A change to any key cancels the running fill and starts a new one, for example when the user
    // switches between new listing and update, or picks another target.
    LaunchedEffect(form, form.asUpdate, form.updateTarget, retry) {
        // A local holder receives the error from applyMarketDetail, and fillError is set only
        // after that call returns.
        val error = mutableStateOf<String?>(null)
        applyMarketDetail(form, vm, error, isEdit)
        fillError = error.value
    }

    // An empty profileId is passed as null. isEdit and sequenceMode are keys too, so switching
    // modes reloads the source even though only the id is passed.
    val source by produceState<ProfileBundle?>(null, form.profileId, isEdit, form.sequenceMode) {
        value = vm.shareSource(form.profileId.ifEmpty { null })
    }
    // What actually gets shared: the picked sets in sequence mode, else the
    // profile narrowed by the include filter.
    val shared = remember(source, form.include, form.sequenceMode, form.pickedSets) {
        // Stays null while source is loading, so the include summary shows its placeholder and the
        // file list stays empty.
        source?.let {
            if (form.sequenceMode) sequenceShareBundle(it, form.pickedSets)
            else retainShared(it, form.include)
        }
    }
    // Recomputed whenever shared changes, and empty while shared is null.
    val files by produceState(emptyList<SharedFile>(), shared) {
        value = shared?.let { sharedFiles(it) } ?: emptyList()
    }
    val missing = files.any { it.missing }

    // A cancelled pick returns a null uri, which is ignored; a chosen image is handed to the view
    // model in a coroutine bound to this composition.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { vm.useBannerImage(context, form, uri) }
    }
    var showInclude by remember { mutableStateOf(false) }
    var showBannerMaker by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, bottom = 32.dp),
    ) {
        // Edit hides the whole content-picking section. Only a New entry shows the mode toggle;
        // other non-edit entries keep whatever mode the form already has.
        if (!isEdit) {
            if (entry is PublishEntry.New) {
                SectionLabel("what to share")
                Seg(
                    options = listOf("Profile", "Sequence"),
                    selected = if (form.sequenceMode) 1 else 0,
                    onSelect = { form.sequenceMode = it == 1 },
                    fill = true,
                    enabled = !busy,
                )
                Spacer(Modifier.height(12.dp))
            }
            if (!form.sequenceMode) {
                // If profileId is not in the list, the index is -1 and getOrNull falls back to an
                // empty label. A selection maps back through titles.indexOf, which works only
                // because the labels are distinct.
                val titles = distinctLabels(profiles.map { it.displayTitle() })
                val index = profiles.indexOfFirst { it.id == form.profileId }
                DropSelect(
                    "profile",
                    titles.getOrNull(index) ?: "",
                    titles,
                    { form.profileId = profiles[titles.indexOf(it)].id },
                    enabled = !busy,
                )
                // Until the shared bundle is known, a placeholder is shown and the Edit button
                // stays disabled.
                val summary = shared?.let { shareIncludeSummary(it) } ?: "reading the profile\u2026"
                FrostRow(
                    "Include",
                    value = summary,
                    trailing = {
                        FrostButton(
                            "Edit",
                            { showInclude = true },
                            variant = ButtonVariant.Ghost,
                            enabled = shared != null && !busy,
                        )
                    },
                    stacked = true,
                )
            } else {
                FieldLabel("sequences from the active profile")
                if (activeSequences.isEmpty()) {
                    Note("No sequences in the active profile.")
                } else {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Selection state comes from form.pickedSets, and each click toggles that
                        // sequence through the form.
                        activeSequences.forEach { sequence ->
                            FrostPill(
                                sequence,
                                selected = sequence in form.pickedSets,
                                enabled = !busy,
                                onClick = { form.togglePickedSet(sequence) },
                            )
                        }
                    }
                }
            }
            // The row appears only when at least one file would be uploaded, and the names are
            // joined with a middle dot.
            val uploaded = uploadedFiles(files)
            if (uploaded.isNotEmpty()) {
                FrostRow("Files uploaded too", value = uploaded.joinToString(" \u00b7 "))
            }
            Spacer(Modifier.height(4.dp))
        }

        SectionLabel("the listing")
        // Asked only when creating a share while the user has no public profile yet.
        if (!isEdit && myPublic == null) {
            FieldLabel("pick a username (public, permanent)", "a-z, 0-9, _")
            FrostInput(form.username, { form.username = it }, Modifier.fillMaxWidth(), enabled = !busy)
            Spacer(Modifier.height(12.dp))
        }
        // The hint shows the current title length next to 80.
        FieldLabel("title", "${form.title.length} / 80")
        FrostInput(form.title, { form.title = it }, Modifier.fillMaxWidth(), enabled = !busy)
        Spacer(Modifier.height(12.dp))
        FieldLabel("description")
        FrostTextArea(
            form.description,
            { form.description = it },
            placeholder = "what it does, who it's for",
            enabled = !busy,
        )
        Spacer(Modifier.height(12.dp))

        if (!isEdit) {
            TwoUp {
                FrostTile("New listing", selected = !form.asUpdate, enabled = !busy, onClick = { form.asUpdate = false })
                FrostTile("Update a listing", selected = form.asUpdate, enabled = !busy, onClick = { form.asUpdate = true })
            }
            if (form.asUpdate) {
                Spacer(Modifier.height(8.dp))
                // Unpublished listings get a suffix, then labels are deduplicated so indexOf maps
                // a choice back to its candidate.
                val options = distinctLabels(candidates.map { it.title + if (it.live) "" else " (unpublished)" })
                val index = candidates.indexOfFirst { it.id == form.updateTarget }
                DropSelect(
                    null,
                    options.getOrNull(index) ?: "",
                    options,
                    { form.updateTarget = candidates[options.indexOf(it)].id },
                    enabled = !busy,
                )
            }
            Spacer(Modifier.height(12.dp))
        }

        // A banner counts when one was picked, or the listing has one that is not being removed.
        val hasBanner = form.banner != null || (listing?.bannerUrl != null && !form.removeBanner)
        MarketPublishOptional(
            form.bannerPreview,
            hasBanner,
            form.setup,
            form.tags,
            vocab,
            !busy,
            { launcher.launch("image/*") },
            { showBannerMaker = true },
            { form.clearBanner() },
            { form.setup = it },
            { form.tags = it },
        )
        Spacer(Modifier.height(12.dp))

        // Allowed only for profile shares by a verified public user; the same flag goes to
        // vm.publish.
        val creatorSyncAllowed = !form.sequenceMode && myPublic?.verified == true
        if (!isEdit && creatorSyncAllowed) {
            FrostRow(
                "Creator Sync",
                value = "fire this share's manual triggers live on everyone running it. They see who you are and opt in on their side.",
                trailing = {
                    FrostSwitch(form.creatorSync, { form.creatorSync = it }, enabled = !busy)
                },
                stacked = true,
            )
            Spacer(Modifier.height(12.dp))
        }

        // Edit needs only a non-blank title and no publish running. An update also needs a target
        // among the candidates and a finished fill for that exact target; for example, right after
        // picking a target, filledFor still differs and the button stays off. Sequence mode needs
        // at least one pick, and profile mode needs the source loaded.
        val canPublish = form.title.isNotBlank() && !busy &&
            (isEdit || !form.asUpdate || candidates.any { it.id == form.updateTarget }) &&
            (isEdit || !form.asUpdate || form.filledFor == form.updateTarget) &&
            (isEdit || form.sequenceMode || source != null) &&
            (isEdit || !form.sequenceMode || form.pickedSets.isNotEmpty())

        if (!isEdit && missing) {
            Note("Missing files excluded")
            Spacer(Modifier.height(8.dp))
        }
        // Fill errors matter only when a new share updates an existing listing; retry reruns the
        // fill effect.
        if (!isEdit && form.asUpdate) {
            fillError?.let {
                MarketError(it, { retry++ })
                Spacer(Modifier.height(8.dp))
            }
        }
        // Progress only shows while a publish is running; an error wins over it.
        val status = publishError ?: publishProgress?.takeIf { busy }
        if (status != null) {
            Note(status)
            Spacer(Modifier.height(8.dp))
        }

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FrostButton("Cancel", onCancel, variant = ButtonVariant.Ghost)
            // Order matters: a running publish shows Working first, and an error turns the button
            // into Retry before the mode labels apply.
            val label = when {
                busy -> "Working\u2026"
                publishError != null -> "Retry"
                isEdit -> "Save changes"
                form.asUpdate -> "Publish update"
                else -> "Publish"
            }
            // The same call serves a retry, since the arguments come from the current form.
            FrostButton(
                label,
                { vm.publish(entry, isEdit, form, creatorSyncAllowed, verification, onDone) },
                Modifier.weight(1f),
                ButtonVariant.Primary,
                enabled = canPublish,
            )
        }
    }

    // The token and dismiss callbacks go back to the holder that vm.publish received.
    if (verification.showing) {
        TurnstileDialog(
            vm.verificationUrl,
            verification::onToken,
            verification::dismiss,
        )
    }

    // source is a delegated property, so it cannot be smart-cast; the local copy allows the null
    // check below.
    val sourceBundle = source
    if (showInclude && !form.sequenceMode && sourceBundle != null && shared != null) {
        // Recomputed only when the source bundle changes.
        val pick = remember(sourceBundle) { sharePickOf(sourceBundle) }
        // Effect names come from the bundle after the include filter, not from the full source.
        val effectNames = shared.effects.mapNotNull { effectDefName(it) }.toSet()
        MarketIncludeSheet(pick, effectNames, form.include, { form.include = it }, { showInclude = false })
    }

    // A finished banner is passed to the view model in a coroutine.
    if (showBannerMaker) {
        BannerMakerSheet(
            { made -> scope.launch { vm.useMadeBanner(form, made) } },
            { showBannerMaker = false },
        )
    }
}

// Gives repeated labels a numbered suffix so each label maps back to one position.
private fun distinctLabels(labels: List<String>): List<String> {
    val seen = mutableSetOf<String>()
    return labels.map { base ->
        var label = base
        var n = 2
        // The suffix counter keeps rising until an unused label is found. For example, ["A", "A
        // (2)", "A"] gives "A", "A (2)", then "A (3)" for the third entry, because "A (2)" is
        // already taken.
        while (!seen.add(label)) label = "$base (${n++})"
        label
    }
}
