/*
 * Fills a Compose lazy container in one of two modes, chosen by which secondary constructor built
 * the object. Both constructors store their arguments in the same untyped slots, and invoke casts
 * each slot back to the type its variant expects. Variant 0 fills a grid with an optional
 * full-width header, one BookSpineRow per listing and a full-width MarketFrameRow. Variant 1 fills
 * a column with a masthead, one PublishRow per listing and a closing KitNoShops item.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixlaren.drop.core.model.MarketLayout
import com.ixlaren.drop.market.MarketListing

/**
 * Fills the market's lazy containers: variant 0 builds the catalogue grid,
 * variant 1 builds the column of the user's own listings.
 */
class MarketBrowseTabContent private constructor(
        private val variant: Int,
        private val slotBuilder: Any?, private val items: Any?, private val installs: Any?, private val layout: Any?, private val ui: Any?, private val onOpenListing: Any?, private val onRefresh: () -> Unit, private val onInstall: Any?, private val onPublish: Any?,
) : Function1<Any, Unit> {
        /**
         * Catalogue form: sets variant 0 and keeps each argument in the slot of the same name.
         */
        constructor(
                slotBuilder: (@Composable () -> Unit)?, items: List<MarketListing>, installs: MarketViewModel.Installs, layout: MarketLayout, ui: MarketViewModel.BrowseUi, onOpenListing: (String) -> Unit, onRefresh: () -> Unit, onInstall: () -> Unit, onPublish: () -> Unit,
        ) : this(0, slotBuilder, items, installs, layout, ui, onOpenListing, onRefresh, onInstall, onPublish)

        /**
         * Own-listings form: sets variant 1 and stores its arguments by position, so state sits in
         * slotBuilder, the publish callback in onOpenListing, onBack in onRefresh, setStatus in
         * onInstall and model in onPublish.
         */
        constructor(
                onPublish: (PublishEntry) -> Unit, state: MutableState<MarketViewModel.MineUi>, visionProConnected: MutableState<Boolean>, onUnpublish: (String) -> Unit, onOpen: (String) -> Unit, sharePrompt: MutableState<MarketListing?>, setStatus: MutableState<MarketViewModel.MarketeerUi>, model: MarketViewModel, onBack: () -> Unit,
        ) : this(1, state, visionProConnected, onUnpublish, onOpen, sharePrompt, onPublish, onBack, setStatus, model)

        /**
         * The scope must match the variant, a LazyGridScope for 0 and a LazyListScope otherwise,
         * or the cast throws ClassCastException.
         */
        override fun invoke(scope: Any) {
                when (variant) {
                        0 -> run {
                                val header = slotBuilder as (@Composable () -> Unit)?
                                val items = this.items as List<MarketListing>
                                val installs = this.installs as MarketViewModel.Installs
                                val layout = this.layout as MarketLayout
                                val ui = this.ui as MarketViewModel.BrowseUi
                                val onInstall = this.onInstall as () -> Unit
                                val onPublish = this.onPublish as () -> Unit
                                val grid = scope as LazyGridScope
                                if (header != null) {
                                        // maxLineSpan makes the header fill a whole row whatever
                                        // the column count.
                                        grid.item(span = { GridItemSpan(maxLineSpan) }) { header() }
                                }
                                val onOpenListing = this.onOpenListing as (String) -> Unit
                                // Rows are keyed by listing id, so each row keeps its state when
                                // the list reorders, and duplicate ids would make the grid throw.
                                grid.items(items, key = { it.id }) { l ->
                                        BookSpineRow(
                                                listing = l, installs = installs, layout = layout,
                                                ui = ui, onClick = { onOpenListing(l.id) },
                                        )
                                }
                                // The frame row is added after the listings on every call, even
                                // when items is empty.
                                grid.item(span = { GridItemSpan(maxLineSpan) }) { MarketFrameRow(ui = ui, onRefresh = onRefresh, onInstall = onInstall, onPublish = onPublish) }
                        }
                        else -> run {
// These casts undo the positional mapping of the own-listings constructor, slot by slot.
val state = slotBuilder as State<MarketViewModel.MineUi>; val visionProConnected = items as MutableState<Boolean>; val onUnpublish = installs as (String) -> Unit; val onOpen = layout as (String) -> Unit; val sharePrompt = ui as MutableState<MarketListing?>; val setStatus = onInstall as State<MarketViewModel.MarketeerUi>; val model = this.onPublish as MarketViewModel
                                val list = scope as LazyListScope
                                val onPublish = onOpenListing as (PublishEntry) -> Unit
                                list.item { MyShopsMastHead(onPublish, state, visionProConnected) }
                                // Listings are read from the state once, when this builder runs,
                                // so a later change appears only after the builder runs again.
                                val listings = state.value.listings
                                // Edit and Update wrap the id in the matching PublishEntry before
                                // calling onPublish, while a click passes the bare id to onOpen.
                                list.items(listings, key = { it.id }) { l ->
                                        PublishRow(
                                                listing = l, onEdit = { onPublish(PublishEntry.Edit(l.id)) }, onUpdate = { onPublish(PublishEntry.Update(l.id)) }, onClick = { onOpen(l.id) }, onUnpublish = onUnpublish, sharePrompt = sharePrompt, onShare = setStatus
                                        )
                                }
                                // KitNoShops is added after the rows on every call and gets the
                                // onBack callback held in the onRefresh slot.
                                list.item {
                                        KitNoShops(model, visionProConnected, onRefresh, state, onPublish)
                                }
                        }
                }
        }
}
