package com.ixlaren.drop.ui.market

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.impl.model.WorkSpecDao_Impl
import com.google.android.gms.tasks.zza
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.model.MarketLayout
import com.ixlaren.drop.effects.InstalledFx
import com.ixlaren.drop.market.EffectStats
import com.ixlaren.drop.market.ListingUpdate
import com.ixlaren.drop.market.MarketDetail
import com.ixlaren.drop.market.MarketHome
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.market.MarketRepository
import com.ixlaren.drop.market.MarketResult
import com.ixlaren.drop.market.PublicProfile
import com.ixlaren.drop.market.UserView
import com.ixlaren.drop.ui.profiles.SealedEdit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Drop Market owner — backs the market screens. */
class MarketViewModel : ViewModel() {
    private val repo = MarketRepository(AppGraph.dropApi, AppGraph.onlineStore, AppGraph.profileRepository)

    /**
     * With no replay, a toast emitted while nothing collects is dropped. While a collector is
     * slow, up to 8 wait in the buffer; past that, tryEmit returns false and the toast is lost
     * rather than suspending the caller.
     */
    private val _toasts = MutableSharedFlow<MarketToast>(extraBufferCapacity = 8)
    val toasts: SharedFlow<MarketToast> = _toasts

    val signedIn: StateFlow<Boolean> = AppGraph.onlineStore.state.map { it.loggedIn }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val layout: StateFlow<MarketLayout> = AppGraph.settingsRepository.settings
        .map { it.marketLayout }
        .stateIn(viewModelScope, SharingStarted.Eagerly, MarketLayout.Gallery)

    data class HomeUi(val loading: Boolean = true, val error: String? = null,
                      val home: MarketHome? = null, val updates: List<ListingUpdate> = emptyList())
    private val _home = MutableStateFlow(HomeUi())
    val home: StateFlow<HomeUi> = _home
    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing
    private var homeFetchedAt = 0L

    data class BrowseUi(
        val query: String = "", val kind: MarketRepository.BrowseKind = MarketRepository.BrowseKind.Profile,
        val tags: List<String> = emptyList(), val fx: List<String> = emptyList(),
        val verifiedOnly: Boolean = false, val hideInstalled: Boolean = false,
        val sort: String = "trending", val sortPicked: Boolean = false,
        val listings: List<MarketListing> = emptyList(), val page: Int = 0,
        val hasMore: Boolean = false, val loading: Boolean = false, val loaded: Boolean = false,
        val error: String? = null)
    private val _browse = MutableStateFlow(BrowseUi())
    val browse: StateFlow<BrowseUi> = _browse
    private var browseJob: Job? = null

    // ── vocab ───────────────────────────────────────────────────────────────
    private val _vocab = MutableStateFlow<List<String>>(emptyList())
    val vocab: StateFlow<List<String>> = _vocab
    private val _fxVocab = MutableStateFlow<List<String>>(emptyList())
    val fxVocab: StateFlow<List<String>> = _fxVocab
    private var vocabAsked = false

    data class Installs(val profiles: Map<String, String> = emptyMap(), val fx: Map<String, String> = emptyMap())
    private val _installs = MutableStateFlow(Installs())
    val installs: StateFlow<Installs> = _installs

    // ── detail overlay ──────────────────────────────────────────────────────
    data class DetailUi(val id: String? = null, val seed: MarketListing? = null, val loading: Boolean = false,
                        val error: String? = null, val detail: MarketDetail? = null,
                        val reviewsError: String? = null, val reviewsHasMore: Boolean = false,
                        val reviewsLoading: Boolean = false, val busy: Boolean = false)
    private val _detail = MutableStateFlow(DetailUi())
    val detail: StateFlow<DetailUi> = _detail
    private var reviewsJob: Job? = null
    private var reviewsPage = 0

    // ── user page ───────────────────────────────────────────────────────────
    data class UserUi(val name: String? = null, val loading: Boolean = false,
                      val error: String? = null, val view: UserView? = null)
    private val _user = MutableStateFlow(UserUi())
    val user: StateFlow<UserUi> = _user

    private val _myPublic = MutableStateFlow<PublicProfile?>(null)
    private val myPublic: StateFlow<PublicProfile?> = _myPublic
    /** The signed-in user's username. */
    val ownUsername: StateFlow<String?> = myPublic.map { it?.username }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val shareDrafts = zza(23, false)

    /**
     * StateFlow hands its current value to a new collector, so reloadAll also runs once at
     * construction with the initial false, then again on every change.
     */
    init {
        // Reload everything whenever the sign-in state changes.
        viewModelScope.launch { signedIn.collect { reloadAll() } }
    }

    private val _effectStats = MutableStateFlow(EffectStats())
    val effectStats: StateFlow<EffectStats> = _effectStats
    private var effectStatsAsked = false

    private val _linkNav = MutableStateFlow<String?>(null)
    val linkNav: StateFlow<String?> = _linkNav
    var navSeqApplied = 0

    data class MineUi(val loading: Boolean = false, val loaded: Boolean = false, val error: String? = null,
                      val items: List<MyListing> = emptyList())
    private val _mine = MutableStateFlow(MineUi())
    val mine: StateFlow<MineUi> = _mine

    /** Local profiles (for the "add to profile" picker). */
    val localProfiles = AppGraph.profileRepository.profilesMeta
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val activeSequences: StateFlow<List<String>> = AppGraph.profileRepository.profile
        .map { it?.seq ?: emptyList() }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val publisher = WorkSpecDao_Impl(repo, viewModelScope, ::fail, ::done, myPublic, ::readMyPublic) {
        loadMine(true)
    }
    val publishBusy = publisher.__preparedStmtOfIncrementWorkSpecRunAttemptCount
    val publishError = publisher.__preparedStmtOfResetWorkSpecNextScheduleTimeOverride
    val publishProgress = publisher.__preparedStmtOfResetScheduledState

    val verificationUrl: String
        get() = AppGraph.dropApi.baseUrl + "/api/v1/turnstile/challenge"

    private fun fail(message: String) = notify(message, false)
    private fun done(message: String) = notify(message, true)

    fun notify(text: String, ok: Boolean) {
        _toasts.tryEmit(MarketToast(text, ok))
    }

    private suspend fun reloadAll() {
        vocabAsked = false
        effectStatsAsked = false
        vocabAsked = true
        // Both vocab lists load in their own coroutine so the rest of the reload does not wait on
        // them. A failed fetch leaves an empty list.
        viewModelScope.launch {
            _vocab.value = repo.tagVocab().getOrNull().orEmpty()
            _fxVocab.value = repo.fxVocab().getOrNull().orEmpty()
        }
        refreshInstalled()
        viewModelScope.launch { reportFx() }
        // The caller's own listings are fetched only when signed in.
        if (signedIn.value) loadMine(true)
        // Browse is refetched only if it has already loaded once, so an unopened browse screen
        // stays idle.
        if (_browse.value.loaded) relaunchBrowse()
        fetchHome()
    }

    private suspend fun readMyPublic(): MarketResult<PublicProfile?> {
        val result = repo.myProfile()
        // On error the cached profile and avatar are left unchanged. An Ok carrying null clears
        // both.
        if (result !is MarketResult.Ok) return result
        _myPublic.value = result.value
        AppGraph.onlineStore.setAvatarUrl(result.value?.avatarUrl)
        return result
    }

    // ── home ────────────────────────────────────────────────────────────────
    fun loadHome(force: Boolean) {
        val now = System.currentTimeMillis()
        // Throttles non-forced loads to one per 60 s once a home is present. With a fetch stamped
        // at 0, a call at 45000 ms returns early and one at 60000 ms refetches. While home is
        // still null, every call fetches.
        if (!force && _home.value.home != null && now - homeFetchedAt < 60000L) return
        viewModelScope.launch { fetchHome() }
    }

    suspend fun fetchHome() {
        // Stamped before the request, so the window counts from its start and a failed attempt
        // still resets it.
        homeFetchedAt = System.currentTimeMillis()
        _home.update { it.copy(loading = true, error = null) }
        when (val result = repo.home()) {
            is MarketResult.Ok -> _home.update { it.copy(loading = false, error = null, home = result.value) }
            is MarketResult.Err -> _home.update { it.copy(loading = false, error = result.message) }
        }
        // Runs whatever the home result was. A failure here replaces the previous updates with an
        // empty list.
        val updates = repo.updatesAvailable().getOrNull() ?: emptyList()
        _home.update { it.copy(updates = updates) }
    }

    /** Looks a listing up in everything already on screen, so the detail page can show it at once. */
    fun cachedCard(id: String): MarketListing? {
        val home = _home.value.home
        val view = _user.value.view
        val detail = _detail.value.detail
        // Search order decides which copy wins when an id appears in several lists: browse first,
        // then updates, home sections, the user page and the detail extras.
        val lists = listOf(
            _browse.value.listings,
            _home.value.updates.map { it.listing },
            home?.trending.orEmpty(), home?.newest.orEmpty(), home?.topRated.orEmpty(),
            home?.topToday.orEmpty(), home?.topYear.orEmpty(), home?.topCreators.orEmpty(),
            view?.listings.orEmpty(), detail?.moreFromCreator.orEmpty(),
            _detail.value.detail?.similar.orEmpty(),
        )
        for (list in lists) {
            list.firstOrNull { it.id == id }?.let { return it }
        }
        return null
    }

    // ── installs ────────────────────────────────────────────────────────────
    fun installProfile(id: String, name: String?, isUpdate: Boolean) {
        // A fresh install always clears the active unlock. An update clears it only when the
        // updated listing's profile is the active one.
        val onInstalled: suspend () -> Unit = {
            if (!isUpdate || updatesActive(id)) clearActiveUnlock()
            refreshInstalled()
        }
        withBusy {
            when (val result = repo.installProfile(id, name, isUpdate)) {
                is MarketResult.Ok -> onInstalled()
                is MarketResult.Err -> notify(result.message, false)
            }
        }
    }

    fun installEffect(id: String, label: String) {
        viewModelScope.launch {
            when (val result = repo.installEffect(id)) {
                is MarketResult.Ok -> { refreshInstalled(); notify("$label installed", true) }
                is MarketResult.Err -> notify(result.message, false)
            }
        }
    }

    fun refreshInstalled() {
        viewModelScope.launch {
            val sources = repo.profiles.installedMarketSources()
            // A listing whose source has no profile id maps to "" so it still counts as installed.
            // Only the profiles map is replaced; fx is kept.
            _installs.update { it.copy(profiles = sources.associate { ref -> ref.listingId to ref.profileId.orEmpty() }) }
        }
    }

    /** True when the installed copy of [listingId] is the active profile. */
    private suspend fun updatesActive(listingId: String): Boolean {
        // False when the listing is not installed or its source has no profile id.
        val ref = repo.profiles.installedMarketSources().firstOrNull { it.listingId == listingId } ?: return false
        val profileId = ref.profileId ?: return false
        return profileId == AppGraph.profileRepository.activeProfileId.first()
    }

    private suspend fun clearActiveUnlock(): Boolean =
        SealedEdit.target(null, AppGraph.profileRepository.activeProfileId.first()) != null

    /** Runs [block] while the detail page shows busy; ignored if already busy. */
    fun withBusy(block: suspend () -> Unit) {
        // A call made while busy is dropped, not queued. The finally clears busy even when the
        // block fails or is cancelled.
        if (_detail.value.busy) return
        _detail.update { it.copy(busy = true) }
        viewModelScope.launch {
            try {
                block()
            } finally {
                _detail.update { it.copy(busy = false) }
            }
        }
    }

    suspend fun bundleText(id: String): String? =
        when (val result = repo.bundleText(id)) {
            is MarketResult.Ok -> result.value
            is MarketResult.Err -> { notify(result.message, false); null }
        }

    suspend fun shareSource(profileId: String?) =
        AppGraph.profileRepository.bundle(profileId ?: AppGraph.profileRepository.activeProfileId.first())

    // ── effect stats ────────────────────────────────────────────────────────
    fun loadEffectStats() {
        // Asks at most once until reloadAll resets the flag, and never while stats are already
        // held.
        if (effectStatsAsked || _effectStats.value.byId.isNotEmpty()) return
        effectStatsAsked = true
        viewModelScope.launch { reportFx() }
    }

    /** Reports the installed effects and keeps the returned stats when they carry any. */
    private suspend fun reportFx(): Boolean {
        val ids = InstalledFx.ids(AppGraph.settingsRepository.current())
        // A failed report or one with no stats keeps the previous stats and returns false.
        val stats = repo.reportEffectInstalls(ids.toList()).getOrNull()
            ?.takeIf { it.byId.isNotEmpty() } ?: return false
        _effectStats.value = stats
        return true
    }

    // ── mine ────────────────────────────────────────────────────────────────
    fun loadMine(force: Boolean) {
        // Without force, a load in flight or a completed load is reused. An error keeps the old
        // items and the loaded flag.
        if (!force && (_mine.value.loading || _mine.value.loaded)) return
        _mine.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            when (val result = repo.mine()) {
                is MarketResult.Ok -> _mine.update { it.copy(loading = false, loaded = true, items = result.value) }
                is MarketResult.Err -> _mine.update { it.copy(loading = false, error = result.message) }
            }
        }
    }

    // ── detail / user ───────────────────────────────────────────────────────
    fun openDetail(id: String, force: Boolean) {
        // Reopening the listing already shown skips the fetch unless forced. Otherwise review
        // paging from the previous listing is cancelled and restarted at page 0.
        if (!force && _detail.value.id == id && _detail.value.detail != null) return
        reviewsJob?.cancel()
        reviewsPage = 0
        // The seed from cachedCard lets the page draw the card before the detail arrives.
        // Replacing the whole state drops the old listing's detail and errors.
        _detail.value = DetailUi(id = id, seed = cachedCard(id), loading = true)
        viewModelScope.launch { fetchDetail(id) }
    }

    private suspend fun fetchDetail(id: String) {
        when (val result = repo.detail(id)) {
            is MarketResult.Ok -> _detail.update {
                // The result applies only if the overlay still shows this id, so a slow response
                // for a listing the user has left is discarded.
                if (it.id == id) it.copy(loading = false, error = null, detail = result.value,
                                         reviewsHasMore = result.value.reviewsHasMore)
                else it
            }
            is MarketResult.Err -> _detail.update {
                if (it.id == id) it.copy(loading = false, error = result.message) else it
            }
        }
    }

    fun openUser(username: String) {
        // There is no force flag. A loaded page is reused, but after an error the same name is
        // fetched again because view is still null.
        if (_user.value.name == username && _user.value.view != null) return
        _user.value = UserUi(name = username, loading = true)
        viewModelScope.launch {
            when (val result = repo.user(username)) {
                is MarketResult.Ok -> _user.update {
                    // As with detail, a reply for a user no longer shown is ignored.
                    if (it.name == username) it.copy(loading = false, view = result.value) else it
                }
                is MarketResult.Err -> _user.update {
                    if (it.name == username) it.copy(loading = false, error = result.message) else it
                }
            }
        }
    }

    // ── browse ──────────────────────────────────────────────────────────────
    fun setQuery(q: String, kind: MarketRepository.BrowseKind? = null) {
        _browse.update { it.copy(query = q, kind = kind ?: it.kind).autoSort() }
        // Debounced: the query changes with every keystroke.
        relaunchBrowse(debounceMs = 300L)
    }
    fun setKind(kind: MarketRepository.BrowseKind) {
        // Picking the current kind does nothing and starts no request.
        if (_browse.value.kind == kind) return
        _browse.update { it.copy(kind = kind) }
        relaunchBrowse()
    }
    fun toggleTag(tag: String) {
        _browse.update {
            // Tags are capped at 5. A sixth is ignored, though browse is still relaunched.
            val tags = if (tag in it.tags) it.tags - tag
                       else if (it.tags.size < 5) it.tags + tag
                       else it.tags
            it.copy(tags = tags)
        }
        relaunchBrowse()
    }
    fun toggleFx(id: String) {
        _browse.update { val fx = it.fx; it.copy(fx = if (id in fx) fx - id else fx + id) }
        relaunchBrowse()
    }
    fun clearFilters() {
        _browse.update {
            it.copy(query = "", tags = emptyList(), fx = emptyList(),
                    verifiedOnly = false, hideInstalled = false).autoSort()
        }
        relaunchBrowse()
    }

    /** Keeps a sort the user picked unless it is "relevance" without a query;
     *  otherwise a query sorts by relevance and no query by trending. */
    private fun BrowseUi.autoSort(): BrowseUi {
        // For example, a picked "newest" survives clearing the query, while a picked "relevance"
        // with no query falls back to "trending" and unmarks the pick. With no pick, typing
        // switches to "relevance".
        if (sortPicked && (query.isNotBlank() || sort != "relevance")) return this
        if (query.isNotBlank()) return copy(sort = "relevance")
        return copy(sort = "trending", sortPicked = false)
    }

    private fun relaunchBrowse(page: Int = 0, debounceMs: Long = 0L) {
        // Cancelling first keeps an older response from overwriting a newer one. With the 300 ms
        // debounce, only a pause in typing lets a request go out.
        browseJob?.cancel()
        _browse.update { it.copy(loading = true, error = null) }
        browseJob = viewModelScope.launch {
            delay(debounceMs)
            // State is read after the delay so the request uses the latest filters.
            val ui = _browse.value
            when (val result = repo.browse(ui.kind, ui.query, ui.tags, ui.fx, ui.sort, page)) {
                is MarketResult.Ok -> _browse.update {
                    // Page 0 replaces the list and later pages append. On error the listings
                    // already shown stay.
                    it.copy(loading = false, loaded = true, page = page,
                            listings = if (page > 0) it.listings + result.value.listings else result.value.listings,
                            hasMore = result.value.hasMore)
                }
                is MarketResult.Err -> _browse.update { it.copy(loading = false, error = result.message) }
            }
        }
    }
}
