/*
 * Compose sheets for the profiles tab: importing a profile bundle, creating an empty profile by
 * name, editing a profile's details and lock-switch setting, and the action menu for one profile
 * row. Each sheet keeps its edits in remembered local state and passes results out only through
 * its callbacks, usually when the footer's primary button is pressed. In ImportProfileSheet,
 * PickList toggles keys in three sets that end up in ProfileMerge.Picks. Both the import-mode
 * control and the lock-switch control map between a segment index and a value by list position, so
 * the paired lists must stay in the same order.
 */
package com.ixlaren.drop.ui.profiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.core.model.ProfileMeta
import com.ixlaren.drop.data.ProfileMerge
import com.ixlaren.drop.data.effectsUsed
import com.ixlaren.drop.effects.PremiumFx
import com.ixlaren.drop.market.ListingUpdate
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.Cover
import com.ixlaren.drop.ui.components.CoverSize
import com.ixlaren.drop.ui.components.DropTextField
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostCheck
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.FrostSheet
import com.ixlaren.drop.ui.components.FrostTextArea
import com.ixlaren.drop.ui.components.MenuDivider
import com.ixlaren.drop.ui.components.MenuItem
import com.ixlaren.drop.ui.components.MenuRow
import com.ixlaren.drop.ui.components.MenuTone
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.components.Seg
import com.ixlaren.drop.ui.components.SheetFooter
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostSans
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import com.ixlaren.drop.ui.market.coverInitials

/**
 * Matched by position to ProfilesViewModel.ImportMode.entries: the selected segment is
 * entries.indexOf(mode), and tapping segment i sets entries[i]. These labels must therefore keep
 * the same count and order as the enum.
 */
val IMPORT_MODE_LABELS = listOf("as a new profile", "merge into current", "custom merge")

/**
 * Values handed to onLockSwitch. They are paired by index with LOCK_SWITCH_LABELS, so tapping the
 * second segment sends "deepen_only".
 */
val LOCK_SWITCH_WIRE = listOf("no_changes", "deepen_only", "free_control")
val LOCK_SWITCH_LABELS = listOf("no changes", "deepen only", "free control")

val DESCRIPTION_HEIGHT = 96.dp

/**
 * Shows the bundle's identity and the effects it uses, lets the user pick an import mode, and
 * reports the mode and picks through onImport. Import does not call onDismiss itself; only Cancel
 * does.
 */
@Composable
fun ImportProfileSheet(
    candidate: ProfilesViewModel.ImportCandidate,
    onImport: (ProfilesViewModel.ImportMode, ProfileMerge.Picks) -> Unit,
    onDismiss: () -> Unit,
) {
    val bundle = candidate.bundle
    val meta = bundle.meta
    var mode by remember { mutableStateOf(ProfilesViewModel.ImportMode.NewProfile) }
    // Every rule, sequence and effect key starts out selected, so Custom merge begins with
    // everything included until the user unticks items.
    var included by remember { mutableStateOf(ProfileMerge.ruleChoices(bundle).map { it.key }.toSet()) }
    var seqIncluded by remember { mutableStateOf(ProfileMerge.sequenceChoices(bundle).map { it.key }.toSet()) }
    var fxIncluded by remember { mutableStateOf(ProfileMerge.effectChoices(bundle).map { it.key }.toSet()) }
    // Names of the effects the bundle uses; it is shown in the Effects used row and also drives
    // the premium count.
    val usedEffects = bundle.effectsUsed()
    // Effect name -> effect type, so the premium check goes by type where the bundle declares one.
    val effectTypes = bundle.effects.mapNotNull { element ->
        val obj = element as? JsonObject ?: return@mapNotNull null
        // An entry that is not an object, or that lacks a string name or a string type, is
        // dropped. If two entries share a name, toMap keeps the later type.
        val name = (obj["name"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
        val type = (obj["type"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
        name to type
    }.toMap()
    // Each used name is checked by its declared type, or by the name itself when no type was
    // found. For example, with used effects [glow, x] and only glow declared with type T, this
    // checks T and x.
    val premiumCount = bundle.effectsUsed().count { PremiumFx.isPremium(effectTypes[it] ?: it) }
    FrostSheet(
        onDismiss = onDismiss,
    ) {
        // The weighted, scrolling body takes the space left in the sheet, so the SheetFooter after
        // it stays below the content instead of scrolling away.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Text(
                meta.displayTitle(),
                color = DropColors.Tx,
                style = FrostSans.styles.heading,
            )
            // An empty creator shows as "by you", so the line never reads "by  ·".
            Text(
                "by ${meta.creator.ifEmpty { "you" }} · v${meta.version}",
                color = DropColors.Mut,
                style = FrostSans.styles.note,
            )
            Spacer(Modifier.height(10.dp))
            FrostRows {
                FrostRow(
                    title = "Effects used",
                    value = usedEffects.joinToString(" · ") { it }.ifEmpty { "none" },
                    trailing = {
                        if (premiumCount > 0) Note("includes $premiumCount PRO effects")
                    },
                    stacked = true,
                )
                FrostRow(
                    title = "How to import it",
                    trailing = {
                        Seg(
                            options = IMPORT_MODE_LABELS,
                            selected = ProfilesViewModel.ImportMode.entries.indexOf(mode),
                            onSelect = { mode = ProfilesViewModel.ImportMode.entries[it] },
                        )
                        Note(
                            when (mode) {
                                ProfilesViewModel.ImportMode.NewProfile ->
                                    "freshly imported rules switch on, and the profile you were on stays untouched."

                                ProfilesViewModel.ImportMode.Merge ->
                                    "merges into the profile you're using right now — duplicate names are skipped, ids are refreshed so nothing collides. " +
                                        "Other pages in the profile that the picker below doesn't cover import alongside the Rules tab."

                                ProfilesViewModel.ImportMode.CustomMerge ->
                                    "choose exactly which rules, sequences, and effects to bring in. anything else in the profile is left out entirely."
                            },
                        )
                    },
                )
            }
            // The pick lists appear only in Custom merge. The three sets are still held in the
            // other modes and are sent with every Import.
            if (mode == ProfilesViewModel.ImportMode.CustomMerge) {
                PickList(
                    "rules",
                    ProfileMerge.ruleChoices(bundle),
                    included,
                    { included = it },
                )
                PickList(
                    "sequences",
                    ProfileMerge.sequenceChoices(bundle),
                    seqIncluded,
                    { seqIncluded = it },
                )
                PickList(
                    "effects",
                    ProfileMerge.effectChoices(bundle),
                    fxIncluded,
                    { fxIncluded = it },
                )
            }
        }
        SheetFooter(
            leading = { FrostButton("Cancel", onDismiss, variant = ButtonVariant.Ghost) },
            trailing = {
                FrostButton(
                    "Import",
                    { onImport(mode, ProfileMerge.Picks(included, seqIncluded, fxIncluded)) },
                    variant = ButtonVariant.Primary,
                )
            },
        )
    }
}

/** One labelled list of choices; tapping a row toggles its key in [included]. */
@Composable
fun PickList(
    title: String,
    choices: List<ProfileMerge.Choice>,
    included: Set<String>,
    onChange: (Set<String>) -> Unit,
) {
    // A category with no choices renders nothing, not even its section label.
    if (choices.isEmpty()) return
    SectionLabel(title)
    FrostRows {
        choices.forEach { choice ->
            val key = choice.key
            // Because the check state is read from the included parameter, the row updates only
            // after the caller stores the new set and recomposes.
            val selected = included.contains(key)
            FrostRow(
                title = key,
                trailing = { FrostCheck(selected) },
                onClick = {
                    onChange(
                        if (selected) {
                            // Removing a key yields a new set; for example, {a, b} with b tapped
                            // becomes {a}. The original set is left unchanged.
                            included - key
                        } else {
                            included + key
                        },
                    )
                },
            )
        }
    }
}

@Composable
fun NewProfileSheet(
    onCreate: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var name by remember { mutableStateOf("") }
    // Set only by a blank Create and cleared on the next keystroke, so the hint disappears as soon
    // as the user types.
    var nameMissing by remember { mutableStateOf(false) }
    FrostSheet(
        onDismiss = onDismiss,
        title = "New profile",
    ) {
        DropTextField(
            value = name,
            onValueChange = {
                name = it
                nameMissing = false
            },
            label = "name",
            placeholder = "Evening set",
        )
        if (nameMissing) Note("name this profile")
        SheetFooter(
            leading = { FrostButton("Cancel", onDismiss, variant = ButtonVariant.Ghost) },
            trailing = {
                FrostButton("Create", {
                    // isBlank also rejects whitespace-only names such as "  ". A non-blank name is
                    // passed on exactly as typed, spaces included.
                    if (name.isBlank()) {
                        nameMissing = true
                    } else {
                        // onCreate runs before the sheet is dismissed.
                        onCreate(name)
                        onDismiss()
                    }
                }, variant = ButtonVariant.Primary)
            },
        )
    }
}

@Composable
fun ProfileDetailsSheet(
    meta: ProfileMeta,
    lockSwitch: String,
    onLockSwitch: (String) -> Unit,
    onSave: (title: String, description: String, creator: String, version: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The fields are re-seeded only when a different profile is opened, keyed on its id.
    val profileId = meta.id
    // A meta change that keeps the same id does not refresh these fields, so edits in progress are
    // kept.
    var title by remember(profileId) { mutableStateOf(meta.title) }
    var description by remember(profileId) { mutableStateOf(meta.description) }
    var creator by remember(profileId) { mutableStateOf(meta.creator) }
    var version by remember(profileId) { mutableStateOf(meta.version) }
    // An unrecognised wire value gives indexOf −1, which is coerced to 0. The "no changes" segment
    // then shows as selected, but onLockSwitch is not called.
    val lockIndex = LOCK_SWITCH_WIRE.indexOf(lockSwitch).coerceAtLeast(0)
    FrostSheet(
        onDismiss = onDismiss,
        title = "Profile details",
    ) {
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            DropTextField(
                value = title,
                onValueChange = { title = it },
                label = "name",
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "description",
                color = DropColors.Mut,
                style = FrostSans.styles.note,
            )
            Spacer(Modifier.height(5.dp))
            FrostTextArea(
                value = description,
                onValueChange = { description = it },
                modifier = Modifier.height(DESCRIPTION_HEIGHT),
                placeholder = "what this profile does",
            )
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                DropTextField(
                    value = creator,
                    onValueChange = { creator = it },
                    label = "creator",
                    placeholder = "you",
                    modifier = Modifier.weight(1f),
                )
                DropTextField(
                    value = version,
                    onValueChange = { version = it },
                    label = "version",
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(6.dp))
            FrostRows {
                FrostRow(
                    title = "Level switching during a lock",
                    trailing = {
                        Seg(
                            options = LOCK_SWITCH_LABELS,
                            selected = lockIndex,
                            onSelect = { onLockSwitch(LOCK_SWITCH_WIRE[it]) },
                        )
                    },
                    stacked = true,
                )
            }
        }
        SheetFooter(
            leading = { FrostButton("Cancel", onDismiss, variant = ButtonVariant.Ghost) },
            trailing = {
                FrostButton("Done", {
                    // All four fields are sent as they stand, unchanged ones included, and the
                    // sheet is then dismissed.
                    onSave(title, description, creator, version)
                    onDismiss()
                }, variant = ButtonVariant.Primary)
            },
        )
    }
}

/** The menu for one profiles-tab row. */
@Composable
fun ProfileRowMenu(
    meta: ProfileMeta,
    isCurrent: Boolean,
    update: ListingUpdate?,
    canUse: Boolean,
    actions: ProfileRowActions,
    onDismiss: () -> Unit,
) {
    FrostSheet(onDismiss = onDismiss) {
        // Identity: cover, then the name over the "by creator · version" line.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The cover's initials and its label both come from the display title, the same text
            // shown as the heading beside it.
            Cover(coverInitials(meta.displayTitle()), meta.displayTitle(), size = CoverSize.S)
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = meta.displayTitle(),
                    style = FrostSans.styles.heading,
                    color = DropColors.Tx,
                )
                Text(
                    "by ${meta.creator.ifEmpty { "you" }} · v${meta.version}",
                    style = FrostSans.styles.note,
                    color = DropColors.Mut,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // The update row appears only when a listing update is passed in, and it names the
        // listing's version.
        if (update != null) {
            MenuRow(MenuItem("Update to v${update.listing.version}", actions.onUpdate, icon = FrostIcons.download), onDismiss)
        }
        // Use is hidden for the profile already in use and whenever canUse is false.
        if (!isCurrent && canUse) {
            MenuRow(MenuItem("Use", actions.onUse, icon = FrostIcons.play), onDismiss)
        }
        // Details, Make a copy and Export are offered for every profile. Each row receives
        // onDismiss together with its action.
        MenuRow(MenuItem("Details", actions.onDetails, icon = FrostIcons.sliders), onDismiss)
        MenuRow(MenuItem("Make a copy", actions.onCopy, icon = FrostIcons.copy), onDismiss)
        MenuRow(MenuItem("Export to a file", actions.onExport, icon = FrostIcons.external), onDismiss)
        // The listing link is shown only for profiles that carry market data. Share is offered
        // regardless.
        if (meta.market != null) {
            MenuRow(MenuItem("Open the marketplace listing", actions.onOpenListing, icon = FrostIcons.marketplace), onDismiss)
        }
        MenuRow(MenuItem("Share on the Marketplace", actions.onShare, icon = FrostIcons.share), onDismiss)
        // Delete is never offered for the active profile.
        if (!isCurrent) {
            // The divider sets the danger-toned Delete row apart from the other actions.
            MenuDivider()
            MenuRow(MenuItem("Delete", actions.onDelete, icon = FrostIcons.trash, tone = MenuTone.Danger), onDismiss)
        }
    }
}
