/*
 * Fills the detail page's lazy column with five items in a fixed order: header, the action block,
 * about, activity and effects. It only forwards its constructor values into each item. The state
 * holders it receives are shared between items, so a change to sheet or to the detail state made
 * by one item is seen by the others on recomposition.
 */
package com.ixlaren.drop.ui.market

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixlaren.drop.market.MarketDetail
import com.ixlaren.drop.market.MarketListing

class MarketDetailList(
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
    private val exportLauncher: ManagedActivityResultLauncher<String, *>,
    private val detail: MarketDetail?,
    private val state4: MutableState<MarketDetailState?>,
    private val onOpenDetail: (String) -> Unit,
    private val state5: State<Boolean>,
    private val onAction: () -> Unit,
    private val state6: MutableState<MarketSorts?>,
    private val state7: State<MarketProfile?>,
    private val onShare: (MarketListing) -> Unit
) : (LazyListScope) -> Unit {
    /**
     * Each item is added even when listing is null, and the items handle the empty case
     * themselves.
     */
    override fun invoke(LazyColumn: LazyListScope) {
        LazyColumn.item {
            MarketDetailHeader(listing)
        }
        LazyColumn.item {
            // A new MarketDetailItem is made each time this item composes, and only its Content is
            // drawn; any lasting state lives in the holders passed in.
            MarketDetailItem(
                listing,
                model,
                state,
                onIdentityAction,
                context,
                onIdentityExtra,
                installedVersion,
                sheet,
                badge,
                canCopy,
                canEdit,
                onEdit,
                invited,
                menuOpen,
                exportLauncher
            ).Content()
        }
        // About and Effects both receive this one reference to detail.
        val detail2 = detail
        LazyColumn.item {
            MarketDetailAbout(listing, detail2, installedVersion, badge, state4, onOpenDetail)
        }
        LazyColumn.item {
            // Gets the same state and sheet holders as the action block, so the activity section
            // and the buttons above stay in step.
            MarketDetailActivity(
                listing,
                state,
                model,
                state5,
                onAction,
                state6,
                state7,
                sheet
            )
        }
        LazyColumn.item {
            MarketDetailEffects(detail2, listing, onShare)
        }
    }
}
