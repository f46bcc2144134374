/*
 * Builds the item list of the market home screen in a fixed top-to-bottom order. It draws on the
 * loaded home data, the UI state, the effect catalogue and the effect stats. An error or loading
 * item appears only while no home is loaded, followed by pending updates. Profile shelves from the
 * home data then alternate with effect shelves ranked from the stats. When the stats are empty,
 * the ranked effect shelves are dropped and one effects shelf of fallback picks follows the
 * profile shelves instead. Tags, an empty-state notice and the sign-in hint close the list.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import com.ixlaren.drop.market.EffectStats
import com.ixlaren.drop.market.MarketHome
import com.ixlaren.drop.ui.effects.PickableEffect

class MarketHomeLazyContent(
    private val home: MarketHome?,
    private val state: MutableState<MarketViewModel.HomeUi>,
    private val model: MarketViewModel,
    private val onOpenListing: (String) -> Unit,
    private val statsState: State<EffectStats>,
    private val onOpenOwner: (String) -> Unit,
    private val catalogueState: State<List<PickableEffect>>,
    private val onOpenEffect: (String) -> Unit,
    private val selectedEffect: MutableState<String?>,
    private val onBrowseTags: () -> Unit,
    private val onSignIn: () -> Unit,
) : Function1<LazyListScope, Unit> {
    override fun invoke(
        lazyListScope: LazyListScope,
    ) {
        // Once a home is loaded, neither the error nor the loading item is added. An error takes
        // precedence over loading when both hold.
        if (state.value.error != null && home == null) {
            lazyListScope.item { MarketErrorSlot(model, state) }
        } else if (home == null && state.value.loading) {
            lazyListScope.item(content = marketLoadingItem)
        }
        if (state.value.updates.isNotEmpty()) {
            lazyListScope.item { UpdatesHeader(state) }
            val updates = state.value.updates
            // Item keys are listing ids, so each pending update needs a distinct listing id. The
            // count matches the captured list, so every index read later is in range.
            lazyListScope.items(
                count = updates.size,
                key = { index -> updates[index].listing.id },
            ) { index ->
                UpdatesItemContent(updates, onOpenListing, model).invoke(this, index, currentComposer, 0)
            }
        }
        // Read once, so all effect shelf decisions in this pass agree.
        val noStats = statsState.value.byId.isEmpty()
        val days = if (home != null) home.trendingDays else 0
        listingShelf(
            lazyListScope,
            onOpenOwner,
            onOpenListing,
            if (days > 0) "trending profiles \u00b7 last $days days" else "trending profiles",
            "trending",
            (if (home != null) home.trending else null) ?: emptyList(),
        )
        if (noStats.not()) {
            effectShelf(
                lazyListScope,
                onOpenEffect,
                model,
                selectedEffect,
                "trending effects",
                "trending",
                rankedEffects(catalogueState.value, statsState.value, "trending"),
            )
        }
        listingShelf(
            lazyListScope,
            onOpenOwner,
            onOpenListing,
            "newest",
            "new",
            (if (home != null) home.newest else null) ?: emptyList(),
        )
        if (noStats.not()) {
            effectShelf(
                lazyListScope,
                onOpenEffect,
                model,
                selectedEffect,
                "new effects",
                "new",
                rankedEffects(catalogueState.value, statsState.value, "new"),
            )
        }
        listingShelf(
            lazyListScope,
            onOpenOwner,
            onOpenListing,
            "top today",
            null,
            (if (home != null) home.topToday else null) ?: emptyList(),
        )
        if (noStats.not()) {
            effectShelf(
                lazyListScope,
                onOpenEffect,
                model,
                selectedEffect,
                "most installed effects",
                "installs",
                rankedEffects(catalogueState.value, statsState.value, "installs"),
            )
        }
        listingShelf(
            lazyListScope,
            onOpenOwner,
            onOpenListing,
            "top from creators",
            null,
            (if (home != null) home.topCreators else null) ?: emptyList(),
        )
        listingShelf(
            lazyListScope,
            onOpenOwner,
            onOpenListing,
            "top this year",
            null,
            (if (home != null) home.topYear else null) ?: emptyList(),
        )
        if (noStats) {
            // Without stats, show up to three effects that are not installed yet, else any three.
            val all = catalogueState.value
            // If only the first effect is installed, the picks are the second, third and fourth.
            // If every effect is installed, the first three are used, and an empty catalogue
            // passes an empty list.
            val picks = all.filter { effect -> effect.installed.not() }.take(3)
                .ifEmpty { all.take(3) }
            effectShelf(
                lazyListScope,
                onOpenEffect,
                model,
                selectedEffect,
                "effects",
                null,
                picks,
            )
        }
        // The tags label and row appear only when the loaded home has at least one tag.
        if ((if (home != null) home.tags else null)?.isNotEmpty() == true) {
            lazyListScope.item(content = marketTagsLabelItem)
            lazyListScope.item {
                FlowRowTagsSlot(home, model, onBrowseTags, 0).invoke(this, currentComposer, 0)
            }
        }
        // Only trending, newest and tags are checked; the top-today, creator and yearly lists play
        // no part here.
        if (home != null && home.trending.isNotEmpty().not() && home.newest.isNotEmpty().not() && home.tags.isNotEmpty().not()) {
            lazyListScope.item(content = marketEmptyItem)
        }
        // Always added last, whatever the load state.
        lazyListScope.item { SignInHint(model, onSignIn) }
    }
}
