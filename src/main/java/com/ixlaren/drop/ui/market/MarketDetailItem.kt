/*
 * Draws the top block of the market detail page: an error or loading line, the identity block, and
 * a row of install, edit and overflow-menu actions for a loaded listing. Every part reads the
 * shared DetailUi state, so the busy flag disables buttons and changes the install label, and an
 * error message shows whether or not a listing is loaded. Click handlers are small action objects
 * kept with remember, so recomposition reuses them until their keys change. The sheet, invited and
 * menuOpen holders are shared with those actions, and that is how a click opens a sheet or the
 * menu.
 */
package com.ixlaren.drop.ui.market

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.BootstrapAction
import com.ixlaren.drop.market.ListingKind
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.ui.DropAppAction
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIconButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostMenu
import com.ixlaren.drop.ui.components.MenuItem
import com.ixlaren.drop.ui.components.MenuTone
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.friends.FriendsTabAction
import com.ixlaren.drop.ui.home.HomeScreenAction
import com.ixlaren.drop.ui.onboarding.OnboardingAction
import com.ixlaren.drop.ui.theme.FrostSize

/**
 * Keeps no state of its own; the caller supplies every value, and the MutableState arguments are
 * read and written through the actions built in Content.
 */
class MarketDetailItem(
    private val listing: MarketListing?,
    private val model: MarketViewModel,
    private val state: MutableState<MarketViewModel.DetailUi>,
    private val onIdentityAction: (MarketAction) -> Unit,
    private val context: Context,
    private val onIdentityExtra: (String) -> Unit,
    private val installedVersion: String?,
    private val sheet: MutableState<DetailSheet?>,
    private val badge: String,
    private val canCopy: Boolean,
    private val canEdit: Boolean,
    private val onEdit: (MarketListingTier) -> Unit,
    private val invited: MutableState<Boolean>,
    private val menuOpen: MutableState<Boolean>,
    private val exportLauncher: ManagedActivityResultLauncher<String, *>
) {
    @Composable
    fun Content() {
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            // With no listing, an error takes priority over the loading line.
            if (listing == null && state.value.error != null) {
                // state.value is read again and can't be smart-cast from the check above, hence
                // the empty-string fallback.
                val error = state.value.error ?: ""
                // This is the same action class as the error under a loaded listing, but built
                // with 2 instead of 3.
                MarketError(error, remember(model, state) { MarketStateAction(model, state, 2) }, null)
            } else if (listing == null) {
                QuietLine("loading\u2026", null)
            } else {
                val onOpen = remember(model, state, context) { DropAppAction(context, model, state) }
                val onIdentitySheet = remember { HomeScreenAction(18, sheet) }
                IdentityBlock(listing, onIdentityAction, onOpen, onIdentitySheet, onIdentityExtra)
            }
            // A loaded listing can still carry an error, and it shows below the identity block.
            if (listing != null) {
                // published decides whether the install button and the overflow menu appear; an
                // unpublished listing shows only the note and, when allowed, Edit.
                val published = listing.live
                if (state.value.error != null) {
                    val error2 = state.value.error ?: ""
                    MarketError(error2, remember(model, state) { MarketStateAction(model, state, 3) }, null)
                }
                Spacer(Modifier.height(12.dp))
                if (!published) {
                    Note("Unpublished")
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (published) {
                        // Example: not busy, badge "update" and sizeBytes 2048 give "Update · "
                        // plus fmtBytes(2048). A Sequence listing reads Import whatever the badge,
                        // and "installed" never shows the size.
                        val string2 = if (state.value.busy) {
                            "Working\u2026"
                        } else {
                            // The size suffix is only shown when the listing reports a size
                            val sizeNote = listing.sizeBytes.takeIf { it > 0L }?.let { " \u00b7 " + fmtBytes(it) } ?: ""
                            when {
                                listing.kind == ListingKind.Sequence -> "Import$sizeNote"
                                badge == "update" -> "Update$sizeNote"
                                badge == "installed" -> "Installed"
                                else -> "Install$sizeNote"
                            }
                        }
                        // Rebuilt only when canCopy, listing or badge changes.
                        val onInstall = remember(canCopy, listing, badge) {
                            OnboardingAction(1, listing, badge, invited, sheet, canCopy)
                        }
                        // Disabled while busy and when badge is "installed", so the Installed
                        // label can't be clicked.
                        FrostButton(
                            string2,
                            onInstall,
                            Modifier.weight(1f),
                            ButtonVariant.Primary,
                            ButtonSize.Big,
                            FrostIcons.download,
                            enabled = !state.value.busy && badge != "installed"
                        )
                    }
                    // Sits outside the published check, so the owner can edit an unpublished
                    // listing; it is disabled while busy.
                    if (canEdit) {
                        val onEditClick = remember(onEdit, state) { FriendsTabAction(onEdit, state, 1) }
                        FrostButton(
                            "Edit",
                            onEditClick,
                            variant = ButtonVariant.Secondary,
                            enabled = !state.value.busy
                        )
                    }
                    if (published) {
                        Box {
                            // The More button and the dismiss action both go through menuOpen, and
                            // the menu reads it each recomposition to know if it is expanded.
                            val onMore = remember { HomeScreenAction(6, menuOpen) }
                            FrostIconButton(FrostIcons.more, "More for this share", onMore, size = FrostSize.iconButtonLarge)
                            val expanded = menuOpen.value
                            val onDismiss = remember { HomeScreenAction(7, menuOpen) }
                            // Save as file is always listed, Import a copy needs canCopy, and
                            // Delete needs canEdit, so the menu holds one to three items.
                            val items = buildList {
                                val onSave = remember(exportLauncher, listing) { BootstrapAction(exportLauncher, listing, 29) }
                                add(MenuItem("Save as file\u2026", onSave, icon = FrostIcons.download))
                                if (canCopy) {
                                    val onImportCopy = remember { HomeScreenAction(8, sheet) }
                                    add(MenuItem("Import a copy\u2026", onImportCopy, icon = FrostIcons.copy))
                                }
                                if (canEdit) {
                                    val onDelete = remember { HomeScreenAction(17, sheet) }
                                    add(MenuItem("Delete\u2026", onDelete, icon = FrostIcons.trash, tone = MenuTone.Danger))
                                }
                            }
                            FrostMenu(expanded, onDismiss, items, null)
                        }
                    }
                }
                // The installed-version note appears only for an update. For example, badge
                // "update" with installedVersion "1.2" gives "Installed " plus ver("1.2"), while
                // badge "installed" or a null version shows nothing.
                val installedVersion2 = if (badge == "update") installedVersion else null
                val installedSubNote = if (installedVersion2 != null) "Installed " + ver(installedVersion2) else null
                if (installedSubNote != null) {
                    Spacer(Modifier.height(6.dp))
                    Note(installedSubNote)
                }
            }
        }
    }
}
