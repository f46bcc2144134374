package com.ixlaren.drop.ui.profiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.core.data.UnreadableProfile
import com.ixlaren.drop.core.model.BundleError
import com.ixlaren.drop.core.model.ProfileMeta
import com.ixlaren.drop.data.CreatorUnlock
import com.ixlaren.drop.data.ProfileMerge
import com.ixlaren.drop.market.CreatorSyncListings
import com.ixlaren.drop.market.ListingUpdate
import com.ixlaren.drop.ui.components.Badge
import com.ixlaren.drop.ui.components.Banner
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.Cover
import com.ixlaren.drop.ui.components.CoverSize
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIconButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.Tone
import com.ixlaren.drop.ui.components.hairlineTop
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostSans
import com.ixlaren.drop.ui.theme.FrostType
import com.ixlaren.drop.ui.market.coverInitials

import java.time.Instant
import java.time.format.DateTimeParseException

// ─── Profile list ────────────────────────────────────────────────────────────

@Composable
fun ProfileList(
    profiles: List<ProfileMeta>,
    activeId: String,
    unreadable: List<UnreadableProfile>,
    counts: Map<String, ProfileCounts>,
    unlocks: Map<String, CreatorUnlock>,
    updates: List<ListingUpdate>,
    effectsOn: Boolean,
    creatorSync: Boolean,
    onUse: (ProfileMeta) -> Unit,
    onMenu: (ProfileMeta) -> Unit,
    onImport: () -> Unit,
    onNew: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Live Creator Sync map from CreatorSyncListings.
    val cs by CreatorSyncListings.known.collectAsState()

    // The head, banner and rows scroll together, and every row is composed at once rather than
    // lazily.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
    ) {
        // head: count → Import → New
        Row(
            modifier             = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            verticalAlignment    = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The weight makes the count take the spare width and pushes both buttons to the end
            // of the row.
            Text(
                ProfileMerge.Summary.count(profiles.size, "profile"),
                style    = FrostType.note,
                color    = DropColors.Mut,
                modifier = Modifier.weight(1f),
            )
            FrostButton(
                text    = "Import",
                onClick = onImport,
                variant = ButtonVariant.Secondary,
                size    = ButtonSize.Small,
                icon    = FrostIcons.import_,
            )
            FrostButton(
                text    = "New",
                onClick = onNew,
                variant = ButtonVariant.Primary,
                size    = ButtonSize.Small,
                icon    = FrostIcons.plus,
            )
        }

        // This banner explains why every Use button below is disabled.
        if (effectsOn) {
            Banner("Turn effects off to switch profiles.", tone = Tone.Err)
            Spacer(Modifier.height(8.dp))
        }

        FrostRows(Modifier, true) {
            profiles.forEachIndexed { i, p ->
                val active      = p.id == activeId
                val stats       = counts[p.id]
                val unlock      = unlocks[p.id]
                // Any number of matching updates gives the same single badge.
                val updateInfo  = updates.any { it.profileId == p.id }
                // Creator Sync shows only when the setting is on, the profile has a listing id,
                // and the live map marks that id true. A missing listing or missing key counts as
                // off.
                val csOn        = creatorSync && (p.market?.listingId?.let { cs[it] == true } ?: false)
                ProfileRow(
                    profile    = p,
                    active     = active,
                    counts     = stats,
                    unlock     = unlock?.creator,
                    update     = updateInfo,
                    creatorSync = csOn,
                    canSwitch  = !effectsOn,
                    addDim     = i == 0,
                    onUse      = { onUse(p) },
                    onMenu     = { onMenu(p) },
                )
            }
            // An unreadable row drops its top hairline only when no readable profiles precede it,
            // so exactly the first row of the list is borderless.
            unreadable.forEachIndexed { i, u ->
                UnreadableRow(u, addDim = profiles.isEmpty() && i == 0)
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun ProfileRow(
    profile    : ProfileMeta,
    active     : Boolean,
    counts     : ProfileCounts?,
    unlock     : String?,
    update     : Boolean,
    creatorSync: Boolean,
    canSwitch  : Boolean,
    addDim     : Boolean,
    onUse      : () -> Unit,
    onMenu     : () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (!addDim) Modifier.hairlineTop() else Modifier)
            .padding(vertical = 10.dp),
        verticalAlignment    = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Cover(
            initials = coverInitials(profile.displayTitle()),
            title    = profile.displayTitle(),
            size     = CoverSize.S,
        )

        Column(
            Modifier.weight(1f),
            verticalArrangement  = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment    = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    profile.displayTitle(),
                    style = FrostType.body.copy(fontWeight = FontWeight.SemiBold),
                    color = DropColors.Tx,
                )
                if (active) Badge("ACTIVE", tone = Tone.Acc)
                if (update) Badge("UPDATE ↑", tone = Tone.Warn)
            }

            // Sub line
            val now = System.currentTimeMillis()
            val sub = buildList {
                // A blank creator reads "by you" and a blank version reads "v1.0.0".
                val creatorName = profile.creator.trim()
                add("by ${creatorName.ifEmpty { "you" }}")
                add("v${profile.version.trim().ifEmpty { "1.0.0" }}")

                // Marketplace profiles show "Marketplace" instead of an update age, and only they
                // can carry the Creator Sync segment.
                if (profile.market != null) {
                    add("Marketplace")
                    if (creatorSync) add("Creator Sync")
                } else {
                    // Updated X ago
                    val updatedAtMs = try {
                        if (profile.updatedAt.isNotEmpty())
                            Instant.parse(profile.updatedAt).toEpochMilli()
                        else null
                    } catch (e: DateTimeParseException) {
                        null
                    }
                    val ucAgo = updatedAtMs?.let {
                        // Whole days since the update, truncated toward zero. Example: 75 days
                        // gives "2 months ago" (75 / 30 = 2). A timestamp less than a day in the
                        // future gives d = 0 and shows "today". Only one at least a full day ahead
                        // gives "just now".
                        val d = ((now - it) / 86_400_000).toInt()
                        when {
                            d < 0   -> "just now"
                            d == 0  -> "today"
                            d == 1  -> "yesterday"
                            d < 30  -> "$d days ago"
                            d < 365 -> "${d / 30} months ago"
                            else    -> "over a year ago"
                        }
                    }
                    if (ucAgo != null) add("updated $ucAgo")
                }
                if (unlock != null) add(unlockWords(unlock, profile.creator))
                counts?.let {
                    add(ProfileMerge.Summary.count(it.levels,    "level"))
                    add(ProfileMerge.Summary.count(it.rules,     "rule"))
                    // Levels and rules always appear, even at zero, while sequences appear only
                    // when there is at least one.
                    if (it.sequences > 0) add(ProfileMerge.Summary.count(it.sequences, "sequence", "sequences"))
                }
            }.joinToString(" · ")
            Text(sub, style = FrostType.note, color = DropColors.Mut)
        }

        // The active profile gets no Use button, and other rows' buttons are disabled while
        // effects are on.
        if (!active) {
            FrostButton(
                text     = "Use",
                onClick  = onUse,
                variant  = ButtonVariant.Outline,
                size     = ButtonSize.Small,
                enabled  = canSwitch,
            )
        }

        FrostIconButton(
            icon         = FrostIcons.more,
            contentDescription = "Profile actions",
            onClick      = onMenu,
        )
    }
}

@Composable
private fun UnreadableRow(u: UnreadableProfile, addDim: Boolean) {
    val title = u.title
    // NewerFormat and BadProfile both map to "NEEDS A NEWER APP", and every other error maps to
    // "UNREADABLE".
    val what  = when (u.error) {
        is BundleError.NewerFormat -> "NEEDS A NEWER APP"
        is BundleError.BadProfile -> "NEEDS A NEWER APP"
        else                       -> "UNREADABLE"
    }
    Row(
        modifier              = Modifier
            .fillMaxWidth()
            .then(if (!addDim) Modifier.hairlineTop() else Modifier)
            .padding(vertical = 10.dp),
        verticalAlignment     = Alignment.CenterVertically,
        horizontalArrangement  = Arrangement.spacedBy(12.dp),
    ) {
        Cover(coverInitials(title), title, size = CoverSize.S)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(
                verticalAlignment     = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(title, style = FrostType.body.copy(fontWeight = FontWeight.SemiBold), color = DropColors.Mut)
                Badge(what, tone = Tone.Warn)
            }
            Text(u.error.message, style = FrostType.note, color = DropColors.Mut)
        }
    }
}

/** The sub-line segment of a profile a creator's seal unlocks. */
fun unlockWords(unlocker: String, creator: String): String = "unlocked by ${unlocker.ifEmpty { creator }}"
