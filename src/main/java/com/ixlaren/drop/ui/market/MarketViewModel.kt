package com.ixlaren.drop.ui.market

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixlaren.drop.market.ListingUpdate
import com.ixlaren.drop.market.MarketDetail
import com.ixlaren.drop.market.MarketHome
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.market.MarketRepository
import com.ixlaren.drop.market.MarketResult
import com.ixlaren.drop.market.MarketReview
import com.ixlaren.drop.market.NsfwFitNotices
import com.ixlaren.drop.market.UserView
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State for the marketplace screens: the home dashboard, listing details,
 * publisher pages and installs.
 */
class MarketViewModel(val repo: MarketRepository) : ViewModel() {

    /** Home dashboard: featured + collections + new + rising, plus pending updates. */
    val _home = MutableStateFlow(HomeUi())
    val home: StateFlow<HomeUi> = _home.asStateFlow()

    /**
     * With no replay, a message sent while nothing collects is lost, and tryEmit also drops it
     * once all 16 buffer slots are held by a slow collector.
     */
    private val _notices = MutableSharedFlow<Pair<String, Boolean>>(extraBufferCapacity = 16)

    /** Short messages for the user; the flag tells success from failure. */
    val notices: SharedFlow<Pair<String, Boolean>> = _notices.asSharedFlow()

    private val _installedTick = MutableStateFlow(0)

    /** Bumped whenever the set of installed listings may have changed. */
    val installedTick: StateFlow<Int> = _installedTick.asStateFlow()

    fun notify(message: String, ok: Boolean) {
        // tryEmit never suspends, so this can be called from non-suspending code; a dropped
        // message is not reported.
        _notices.tryEmit(message to ok)
    }

    fun refreshInstalled() {
        // The count only ever grows, and StateFlow skips equal values, so every bump reaches
        // collectors; update retries atomically, so concurrent bumps are not lost.
        _installedTick.update { it + 1 }
    }

    // ----- actions -----

    /**
     * Install a profile listing. [refuse] runs first; a non-null answer is shown
     * to the user instead of installing.
     */
    fun installProfile(id: String, title: String, update: Boolean, refuse: suspend () -> String?) {
        viewModelScope.launch {
            // A refusal stops here before the repository is asked, so nothing is installed and the
            // installed tick stays unchanged.
            val refusal = refuse()
            if (refusal != null) {
                notify(refusal, false)
                return@launch
            }
            val install = when (val result = repo.installProfileListing(id, title, update, refuse)) {
                is MarketResult.Err -> {
                    // A failed install ends here without touching the updates strip or the
                    // installed tick.
                    notify(result.message, false)
                    return@launch
                }
                is MarketResult.Ok -> result.value
            }
            val installedTitle = install.meta.title
            notify(
                if (install.updatedInPlace) {
                    "updated \u201c$installedTitle\u201d from the marketplace"
                } else {
                    "installed \u201c$installedTitle\u201d from the marketplace"
                },
                true,
            )
            if (install.updatedInPlace) {
                // The listing is current now, so it no longer belongs in the updates strip.
                _home.update { ui -> ui.copy(updates = ui.updates.filter { it.listing.id != id }) }
            }
            // Runs for fresh installs too, so badges computed from installed state are refreshed.
            refreshInstalled()
            NsfwFitNotices.afterProfileInstall(install.meta.id, install.meta.nsfwModel)
        }
    }

    data class Installs(
        val installed: Map<String, String> = emptyMap(),
        val fresh: Map<String, String> = emptyMap(),
    ) {
        /**
         * "installed", "update" when the installed version differs from the
         * latest known one, or null when the listing isn't installed.
         */
        fun badge(l: MarketListing): String? {
            val inst = installed[l.id] ?: return null
            // The version in fresh wins over the listing's own; installed "1.2" with fresh "1.3"
            // gives "update" even if the listing still says "1.2".
            return if (inst != (fresh[l.id] ?: l.version)) "update" else "installed"
        }
    }

    private data class LinkNav(val id: String, val mode: AppLink.Market.Mode, val seq: Int)

    data class HomeUi(
        val loading: Boolean = true,
        val error: String? = null,
        val home: MarketHome? = null,
        val updates: List<ListingUpdate> = emptyList(),
    )

    data class MineUi(
        val loading: Boolean = true,
        val loaded: Boolean = false,
        val error: String? = null,
        val listings: List<MarketListing> = emptyList(),
    )

    // ----- detail page -----

    data class DetailUi(
        val id: String = "",
        val seed: MarketListing? = null,
        val loading: Boolean = false,
        val error: String? = null,
        val detail: MarketDetail? = null,
        val extraReviews: List<MarketReview> = emptyList(),
        val reviewsHasMore: Boolean = false,
        val reviewsLoading: Boolean = false,
        val busy: Boolean = false,
    ) {
        /** The detail's reviews followed by the extra pages, keeping one review per user. */
        val reviews: List<MarketReview>
            get() = ((detail?.reviews ?: emptyList()) + extraReviews).distinctBy { it.userId }
    }

    // ----- publisher profile page -----

    data class UserUi(
        val name: String = "",
        val loading: Boolean = false,
        val error: String? = null,
        val view: UserView? = null,
    )
}
