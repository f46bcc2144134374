/*
 * Opens a detail sheet when a pending install prompt refers to the loaded listing, then reports
 * the prompt as shown through onInstallPromptShown.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.runtime.MutableState

import com.ixlaren.drop.market.ListingKind
import com.ixlaren.drop.market.MarketListing

suspend fun marketDetailInstallPrompt(
    installPrompt: String?,
    listing: MarketListing?,
    onInstallPromptShown: () -> Unit,
    badge: String,
    listingId: String,
    invited: MutableState<Boolean>,
    sheet: MutableState<DetailSheet?>
) {
    val prompt = installPrompt
    if (prompt != null) {
        // If the prompt is for another listing or no listing is loaded yet, nothing is set and the
        // callback is not called.
        val target = (listing?.takeIf { it.id == listingId })
        if (target != null) {
            if (target.live) {
                val sheetValue = invited
                sheetValue.value = prompt == "invite"
                // The order matters: a Sequence listing gets ImportSeq even when badge is
                // "update", and a creator-sync listing with badge "update" gets CreatorSync(true).
                sheet.value = when {
                    target.kind == ListingKind.Sequence -> DetailSheet.ImportSeq.INSTANCE
                    target.creatorSync -> DetailSheet.CreatorSync(badge == "update")
                    badge == "update" -> DetailSheet.Update.INSTANCE
                    else -> DetailSheet.Download.INSTANCE
                }
            }
            // Called for a listing that is not live too, but in that case no sheet is opened.
            onInstallPromptShown()
        }
    }
}
