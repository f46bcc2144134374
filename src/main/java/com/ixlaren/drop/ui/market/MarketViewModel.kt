/*
 * Holds the state of the Drop Market screens and runs their actions on viewModelScope. Each screen
 * area (home, browse, detail, publisher page, own listings, installs) has a MutableStateFlow with
 * a read-only view beside it. Actions launch a coroutine that calls MarketRepository, then fold
 * the MarketResult into that flow or report it through notify. A change in sign-in state triggers
 * reloadAll, which refetches tags, installs, effect stats, own listings, browse and home. Detail
 * and user replies are dropped when another id or name has been opened meanwhile, and each browse
 * request cancels the previous one, so only the latest lands.
 */
package com.ixlaren.drop.ui.market

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.MarketLayout
import com.ixlaren.drop.effects.InstalledFx
import com.ixlaren.drop.market.EffectStats
import com.ixlaren.drop.market.ListingUpdate
import com.ixlaren.drop.market.MarketDetail
import com.ixlaren.drop.market.MarketHome
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.market.MarketRepository
import com.ixlaren.drop.market.MarketResult
import com.ixlaren.drop.market.NsfwFitNotices
import com.ixlaren.drop.market.needsSupporter
import com.ixlaren.drop.market.MarketReview
import com.ixlaren.drop.market.PublicProfile
import com.ixlaren.drop.market.UserView
import com.ixlaren.drop.ui.profiles.SealedEdit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State for the marketplace screens: the home dashboard, listing details,
 * publisher pages and installs.
 */
/** Drop Market owner — backs the market screens. */
class MarketViewModel(
    val repo: MarketRepository = MarketRepository(AppGraph.dropApi, AppGraph.onlineStore, AppGraph.profileRepository),
) : ViewModel() {

    /** Home dashboard: featured + collections + new + rising, plus pending updates. */
    val _home = MutableStateFlow(HomeUi())
    val home: StateFlow<HomeUi> = _home.asStateFlow()

    /**
     * Holds up to 16 unread messages. tryEmit never suspends: with no collector a message is
     * simply lost, and with a full buffer tryEmit returns false and the message is dropped.
     */
    private val _notices = MutableSharedFlow<Pair<String, Boolean>>(extraBufferCapacity = 16)

    /** Short messages for the user; the flag tells success from failure. */
    val notices: SharedFlow<Pair<String, Boolean>> = _notices.asSharedFlow()

    /**
     * A plain counter, because a StateFlow skips values equal to the current one; an increment
     * always gives collectors a new value even when the installs map comes out unchanged.
     */
    private val _installedTick = MutableStateFlow(0)

    /** Bumped whenever the set of installed listings may have changed. */
    val installedTick: StateFlow<Int> = _installedTick.asStateFlow()

    /**
     * Sends each message to both the notices flow and the toast flow (buffer of 8), so both kinds
     * of listener see the same text.
     */
    fun notify(message: String, ok: Boolean) {
        _notices.tryEmit(message to ok)
        _toasts.tryEmit(MarketToast(message, ok))
    }


    // ----- actions -----

    /**
     * Install a profile listing. [refuse] runs first; a non-null answer is shown
     * to the user instead of installing.
     */
    fun installProfile(id: String, title: String, update: Boolean, refuse: suspend () -> String?) {
        // The refusal check runs before any repository call, so a refused install costs no network
        // traffic.
        viewModelScope.launch {
            val refusal = refuse()
            if (refusal != null) {
                notify(refusal, false)
                return@launch
            }
            // Reaching the line after this when means the install succeeded; each failure path has
            // already shown its message and returned.
            val install = when (val result = repo.installProfileListing(id, title, update, refuse)) {
                is MarketResult.Err -> {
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
            // Only in-place updates are removed from the strip here; a fresh install has no entry
            // there to drop.
            if (install.updatedInPlace) {
                // The listing is current now, so it no longer belongs in the updates strip.
                _home.update { ui -> ui.copy(updates = ui.updates.filter { it.listing.id != id }) }
            }
            // Runs after the message, so the badges refresh in the background while the success
            // text is already showing.
            refreshInstalled()
            // Called with the installed profile's own id and model flag, which may differ from the
            // listing id.
            NsfwFitNotices.afterProfileInstall(install.meta.id, install.meta.nsfwModel)
        }
    }

    /**
     * Both maps go from listing id to a version string. installed comes from refreshInstalled, and
     * fresh holds a newer known version, if any, to compare against.
     */
    data class Installs(
        val installed: Map<String, String> = emptyMap(),
        val fresh: Map<String, String> = emptyMap(),
    ) {
        /**
         * "installed", "update" when the installed version differs from the
         * latest known one, or null when the listing isn't installed.
         */
        fun badge(l: MarketListing): String? {
            // Example: installed "1.2", no entry in fresh, listing version "1.3" gives "update";
            // installed "1.3" with the same listing gives "installed"; an id missing from
            // installed gives null.
            val inst = installed[l.id] ?: return null
            return if (inst != (fresh[l.id] ?: l.version)) "update" else "installed"
        }
    }

    /**
     * seq grows with every link opened, so two links to the same listing still produce unequal
     * values and the StateFlow emits both.
     */
    data class LinkNav(val id: String, val mode: AppLink.Market.Mode, val seq: Int)

    /**
     * loading starts true, so the first frame shows a spinner rather than an empty home before
     * fetchHome runs.
     */
    data class HomeUi(
        val loading: Boolean = true,
        val error: String? = null,
        val home: MarketHome? = null,
        val updates: List<ListingUpdate> = emptyList(),
        /** The home feed's search text, whether the user is signed in, and the effects trending on the market. */
        val query: String = "",
        val signedIn: Boolean = false,
        val effects: List<String> = emptyList(),
    ) {
        /** The home's showcase: its top rated listings. */
        val featured: List<MarketListing> get() = home?.topRated.orEmpty()
    }

    /**
     * loaded stays false after an error, so a later non-forced loadMine tries again; loading alone
     * only stops duplicate requests in flight.
     */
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
        val reviewsError: String? = null,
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

    // ---- from the second part ----

    private val _toasts = MutableSharedFlow<MarketToast>(extraBufferCapacity = 8)
    val toasts: SharedFlow<MarketToast> = _toasts

    /**
     * Starts as false and is shared eagerly; the init block collects it, so reloadAll runs once
     * for the initial value and again after each real change.
     */
    val signedIn: StateFlow<Boolean> = AppGraph.onlineStore.state.map { it.signedIn }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val layout: StateFlow<MarketLayout> = AppGraph.settingsRepository.settings
        .map { it.marketLayout }
        .stateIn(viewModelScope, SharingStarted.Eagerly, MarketLayout.Gallery)

    /**
     * Its value is only changed by code outside this file.
     */
    internal val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing
    /**
     * Time in milliseconds of the last fetchHome start; loadHome uses it as a 60-second cache
     * window.
     */
    private var homeFetchedAt = 0L

    data class BrowseUi(
        val query: String = "", val kind: MarketRepository.BrowseKind = MarketRepository.BrowseKind.Profile,
        val tags: List<String> = emptyList(), val fx: List<String> = emptyList(),
        val verifiedOnly: Boolean = false, val hideInstalled: Boolean = false,
        val creatorsOnly: Boolean = false, val supporterOnly: Boolean = false,
        val sort: String = "trending", val sortPicked: Boolean = false,
        val listings: List<MarketListing> = emptyList(), val page: Int = 0,
        val hasMore: Boolean = false, val loading: Boolean = false, val loaded: Boolean = false,
        val error: String? = null, val demo: Boolean = false) {
        /**
         * verifiedOnly and hideInstalled don't count as filters here, so turning only those on
         * leaves filtered false.
         */
        val filtered: Boolean get() =
            query.isNotBlank() || tags.isNotEmpty() || fx.isNotEmpty() ||
                creatorsOnly || supporterOnly
        // With the supporter-only filter on, only listings that need a supporter are shown.
        val shown: List<MarketListing> get() =
            if (supporterOnly) listings.filter { it.needsSupporter } else listings
    }
    /**
     * Initial state has loaded false, so reloadAll won't run a browse until the browse screen has
     * loaded once.
     */
    internal val _browse = MutableStateFlow(BrowseUi())
    val browse: StateFlow<BrowseUi> = _browse
    /**
     * The running browse request; relaunchBrowse cancels it before starting another, which keeps
     * replies for old filters from overwriting newer ones.
     */
    private var browseJob: Job? = null

    // ── vocab ───────────────────────────────────────────────────────────────
    internal val _vocab = MutableStateFlow<List<String>>(emptyList())
    val vocab: StateFlow<List<String>> = _vocab
    internal val _fxVocab = MutableStateFlow<List<String>>(emptyList())
    val fxVocab: StateFlow<List<String>> = _fxVocab
    /**
     * Set to true by reloadAll.
     */
    private var vocabAsked = false

    private val _installs = MutableStateFlow(Installs())
    val installs: StateFlow<Installs> = _installs

    // ── detail overlay ──────────────────────────────────────────────────────
    internal val _detail = MutableStateFlow(DetailUi())
    val detail: StateFlow<DetailUi> = _detail
    private var reviewsJob: Job? = null
    /**
     * Reset to 0 whenever openDetail opens a listing.
     */
    internal var reviewsPage = 0

    // ── user page ───────────────────────────────────────────────────────────
    internal val _user = MutableStateFlow(UserUi())
    val user: StateFlow<UserUi> = _user

    private val _myPublic = MutableStateFlow<PublicProfile?>(null)
    /**
     * Written only through readMyPublic, and only when the profile request succeeds.
     */
    internal val myPublic: StateFlow<PublicProfile?> = _myPublic
    /** The signed-in user's username. */
    val ownUsername: StateFlow<String?> = myPublic.map { it?.username }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Created with the view model, so drafts live as long as the view model does.
     */
    internal val shareDrafts = ShareDrafts()


    internal val _effectStats = MutableStateFlow(EffectStats())
    val effectStats: StateFlow<EffectStats> = _effectStats
    /**
     * Stops loadEffectStats from asking again while a report is pending; reloadAll clears it.
     */
    private var effectStatsAsked = false

    val _linkNav = MutableStateFlow<LinkNav?>(null)
    val linkNav: StateFlow<LinkNav?> = _linkNav
    /**
     * Its value isn't read or changed anywhere in this file.
     */
    var navSeqApplied = 0

    internal val _mine = MutableStateFlow(MineUi())
    val mine: StateFlow<MineUi> = _mine

    /** Local profiles (for the "add to profile" picker). */
    val localProfiles = AppGraph.profileRepository.profilesMeta
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val activeSequences: StateFlow<List<String>> = AppGraph.profileRepository.profile
        .map { it.effectSets.keys.toList() }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Constructed with the view model's scope and message callbacks. myPublic is declared above
     * because property initializers run top to bottom. After a successful publish the trailing
     * block forces a reload of the user's own listings.
     */
    private val publisher = MarketPublisher(repo, viewModelScope, ::fail, ::done, myPublic, ::readMyPublic) {
        loadMine(true)
    }
    /**
     * These three flows come straight from the publisher, so the form watches its busy state,
     * status text and progress directly.
     */
    val publishBusy = publisher.busy
    val publishError = publisher.status
    val publishProgress = publisher.progress

    /**
     * Computed on every read from the API's base URL, so a changed base URL is picked up at once.
     */
    val verificationUrl: String
        get() = AppGraph.dropApi.baseUrl + "/api/v1/turnstile/challenge"

    /**
     * Initializers and init blocks run in declaration order, so this block must stay below the
     * flows that reloadAll reads.
     */
    init {
        // Reload everything whenever the sign-in state changes.
        viewModelScope.launch { signedIn.collect { reloadAll() } }
    }

    private fun fail(message: String) = notify(message, false)
    private fun done(message: String) = notify(message, true)


    /**
     * Tag lists and the effect report run in their own coroutines, and refreshInstalled launches
     * its own, so none of them waits for another. Own listings reload only when signed in, browse
     * only if it had loaded before, and fetchHome runs last inside the caller's coroutine.
     */
    internal suspend fun reloadAll() {
        vocabAsked = false
        effectStatsAsked = false
        vocabAsked = true
        viewModelScope.launch {
            // A failed tags request leaves both lists empty, because getOrNull yields null and
            // orEmpty turns that into an empty list.
            val tags = repo.tags().getOrNull()
            _vocab.value = tags?.tags.orEmpty().map { it.name }
            _fxVocab.value = tags?.fx.orEmpty().map { it.name }
        }
        refreshInstalled()
        viewModelScope.launch { reportFx() }
        if (signedIn.value) loadMine(true)
        if (_browse.value.loaded) relaunchBrowse()
        fetchHome()
    }

    /**
     * On failure the error result is returned unchanged, and neither the cached profile nor the
     * avatar URL is touched.
     */
    internal suspend fun readMyPublic(): MarketResult<PublicProfile?> {
        val result = repo.myProfile()
        if (result !is MarketResult.Ok) return result
        _myPublic.value = result.value
        AppGraph.onlineStore.setAvatarUrl(result.value?.avatarUrl)
        return result
    }

    // ── home ────────────────────────────────────────────────────────────────
    fun loadHome(force: Boolean = false) {
        // Example: with home present and the last fetch 45 000 ms ago, a non-forced call returns
        // at once; at 61 000 ms, or with force set, it fetches. A missing home always fetches, so
        // an earlier failure doesn't block a retry.
        val now = System.currentTimeMillis()
        if (!force && _home.value.home != null && now - homeFetchedAt < 60000L) return
        viewModelScope.launch { fetchHome() }
    }

    suspend fun fetchHome() {
        // Stamped before the request, so the 60-second window starts even when the request fails.
        homeFetchedAt = System.currentTimeMillis()
        _home.update { it.copy(loading = true, error = null) }
        // The three requests run one after another: home first, then updates, then effect stats. A
        // slow home request therefore delays the updates strip too.
        when (val result = repo.home()) {
            is MarketResult.Ok -> _home.update { it.copy(loading = false, error = null, home = result.value) }
            is MarketResult.Err -> _home.update { it.copy(loading = false, error = result.message) }
        }
        // A failed updates request shows as an empty strip, not as an error.
        val updates = repo.updatesAvailable().getOrNull() ?: emptyList()
        _home.update { it.copy(updates = updates) }
        // The home's effect shelf: what the market counts as trending, most first.
        val trendingFx = repo.effectsStats().getOrNull()?.byId?.values?.filter { it.trending > 0 }?.sortedByDescending { it.trending }?.map { it.fx }
        _home.update { it.copy(signedIn = signedIn.value, effects = trendingFx.orEmpty()) }
    }

    /** Looks a listing up in everything already on screen, so the detail page can show it at once. */
    fun cachedCard(id: String): MarketListing? {
        // The lists are searched in order and the first match wins, so a card from browse results
        // takes precedence over the same id in the home sections.
        val home = _home.value.home
        val view = _user.value.view
        val detail = _detail.value.detail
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
        // A fresh install, or an update of the profile that is currently active, also goes through
        // clearActiveUnlock; updates to other profiles only refresh the install badges.
        val onInstalled: suspend () -> Unit = {
            if (!isUpdate || updatesActive(id)) clearActiveUnlock()
            refreshInstalled()
        }
        // Runs under the detail page's busy flag, so a second tap while installing is ignored.
        withBusy {
            // Passes a refusal check that never refuses, so this form never blocks an install.
            when (val result = repo.installProfileListing(id, name, isUpdate) { null }) {
                is MarketResult.Ok -> {
                    onInstalled()
                    // As after the other install form: the whole profile is judged against the model.
                    NsfwFitNotices.afterProfileInstall(result.value.meta.id, result.value.meta.nsfwModel)
                }
                is MarketResult.Err -> notify(result.message, false)
            }
        }
    }

    /** Merges a profile listing's rules, sets and effects into the active profile. */
    fun mergeProfile(id: String) {
        withBusy {
            when (val result = repo.mergeProfileListing(id) { null }) {
                is MarketResult.Ok -> { refreshInstalled(); done("merged \u201c${result.value.title}\u201d into your profile") }
                is MarketResult.Err -> fail(result.message)
            }
        }
    }

    /** Imports a sequence listing into the active profile. */
    fun importSequence(id: String) {
        withBusy {
            // Reads the active profile id once at the time of import; changing profiles later
            // doesn't move the imported sequence.
            val target = AppGraph.profileRepository.activeProfileId.first()
            when (val result = repo.installSequenceListing(id, target) { null }) {
                is MarketResult.Ok -> { refreshInstalled(); done("imported \u201c${result.value.title}\u201d") }
                is MarketResult.Err -> fail(result.message)
            }
        }
    }

    fun installEffect(id: String, label: String) {
        viewModelScope.launch {
            when (val result = installFx(id)) {
                is MarketResult.Ok -> { refreshInstalled(); notify("$label installed", true) }
                is MarketResult.Err -> notify(result.message, false)
            }
        }
    }

    /**
     * Launches and returns at once, so callers that call it last in a coroutine don't wait for the
     * badges.
     */
    fun refreshInstalled() {
        viewModelScope.launch {
            val sources = repo.profiles.installedMarketSources()
            // Each installed listing maps to its installed version, which the badge compares.
            // Only the installed map is replaced; fresh is kept.
            _installs.update { it.copy(installed = sources.associate { ref -> ref.listingId to ref.version }) }
            // Bumped even when nothing changed, so screens that watch installedTick always
            // recheck.
            _installedTick.update { it + 1 }
        }
    }

    /** Takes the built-in effect [id] off the Effects shelf into the library (the `installedFx` setting). */
    private suspend fun installFx(id: String): MarketResult<Unit> {
        // Rewrites the installedFx setting as a comma-joined list of the current ids plus this
        // one; nothing here can fail, so it always returns Ok.
        AppGraph.settingsRepository.update { it.copy(installedFx = (InstalledFx.ids(it) + id).joinToString(",")) }
        return MarketResult.Ok(Unit)
    }

    /** True when the installed copy of [listingId] is the active profile. */
    private suspend fun updatesActive(listingId: String): Boolean {
        // False when the listing isn't installed or its installed entry has no profile id.
        val ref = repo.profiles.installedMarketSources().firstOrNull { it.listingId == listingId } ?: return false
        val profileId = ref.profileId ?: return false
        return profileId == AppGraph.profileRepository.activeProfileId.first()
    }

    /**
     * True when SealedEdit.target finds a target for the active bundle and profile id.
     */
    private suspend fun clearActiveUnlock(): Boolean =
        SealedEdit.target(AppGraph.profileRepository.activeBundle.first(), AppGraph.profileRepository.activeProfileId.first()) != null

    /** Runs [block] while the detail page shows busy; ignored if already busy. */
    fun withBusy(block: suspend () -> Unit) {
        // The flag is set before the coroutine starts, so a second call made in the same frame
        // already sees busy and returns.
        if (_detail.value.busy) return
        _detail.update { it.copy(busy = true) }
        viewModelScope.launch {
            // finally clears busy even when the block throws or the scope is cancelled, so the
            // page can't stay stuck busy.
            try {
                block()
            } finally {
                _detail.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * Returns the downloaded text, or null after showing the error; callers must handle null.
     */
    suspend fun bundleText(id: String): String? =
        when (val result = repo.downloadFor(id) { null }) {
            is MarketResult.Ok -> result.value
            is MarketResult.Err -> { notify(result.message, false); null }
        }

    /**
     * A null id means the active profile, read once at call time.
     */
    suspend fun shareSource(profileId: String?) =
        AppGraph.profileRepository.bundle(profileId ?: AppGraph.profileRepository.activeProfileId.first())

    // ── effect stats ────────────────────────────────────────────────────────
    fun loadEffectStats() {
        // Skips when a report is already pending or stats are already held, so opening the effects
        // screen repeatedly sends one report.
        if (effectStatsAsked || _effectStats.value.byId.isNotEmpty()) return
        effectStatsAsked = true
        viewModelScope.launch { reportFx() }
    }

    /** Reports the installed effects and keeps the returned stats when they carry any. */
    internal suspend fun reportFx(): Boolean {
        // Sends the ids installed right now, so the server counts the current library.
        val ids = InstalledFx.ids(AppGraph.settingsRepository.current())
        val stats = repo.reportEffectInstalls(ids.toList()).getOrNull()
            ?.takeIf { it.byId.isNotEmpty() } ?: return false
        _effectStats.value = stats
        return true
    }

    // ── mine ────────────────────────────────────────────────────────────────
    fun loadMine(force: Boolean) {
        // Without force a call is ignored while loading or after a success; with force it always
        // refetches, even while a request is running.
        if (!force && (_mine.value.loading || _mine.value.loaded)) return
        _mine.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            when (val result = repo.mine()) {
                is MarketResult.Ok -> _mine.update { it.copy(loading = false, loaded = true, listings = result.value) }
                is MarketResult.Err -> _mine.update { it.copy(loading = false, error = result.message) }
            }
        }
    }

    // ── detail / user ───────────────────────────────────────────────────────
    fun openDetail(id: String, force: Boolean) {
        // Reopening the same listing that already has its detail loaded does nothing unless
        // forced.
        if (!force && _detail.value.id == id && _detail.value.detail != null) return
        // Stops review paging for the previous listing so its pages can't land in the new one.
        reviewsJob?.cancel()
        reviewsPage = 0
        // Replaces the whole state, clearing the old detail and reviews; seed lets the page show a
        // known card at once.
        _detail.value = DetailUi(id = id, seed = cachedCard(id), loading = true)
        viewModelScope.launch { fetchDetail(id) }
    }

    /**
     * Results are kept only while the same id is still open, so a slow reply for a listing the
     * user left is dropped.
     */
    internal suspend fun fetchDetail(id: String) {
        when (val result = repo.detail(id)) {
            is MarketResult.Ok -> _detail.update {
                if (it.id == id) it.copy(loading = false, error = null, detail = result.value,
                                         reviewsHasMore = result.value.reviewsHasMore)
                else it
            }
            is MarketResult.Err -> _detail.update {
                if (it.id == id) it.copy(loading = false, error = result.message) else it
            }
        }
    }

    /** Releases the open listing, so the page below starts with nothing open. */
    fun closeListing() {
        // Cancels review paging before clearing, so a late page can't refill the emptied state.
        reviewsJob?.cancel()
        _detail.value = DetailUi()
    }

    fun openUser(username: String) {
        // Reopening the same user whose view has loaded does nothing; an earlier failure is
        // retried because view stays null.
        if (_user.value.name == username && _user.value.view != null) return
        _user.value = UserUi(name = username, loading = true)
        viewModelScope.launch {
            when (val result = repo.user(username)) {
                is MarketResult.Ok -> _user.update {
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
        // autoSort runs on the new query, so typing may switch the sort to relevance and clearing
        // the text back to trending.
        _browse.update { it.copy(query = q, kind = kind ?: it.kind).autoSort() }
        // Debounced: the query changes with every keystroke.
        relaunchBrowse(debounceMs = 300L)
    }
    /**
     * Unlike setQuery, a kind change leaves the sort as it is.
     */
    fun setKind(kind: MarketRepository.BrowseKind) {
        if (_browse.value.kind == kind) return
        _browse.update { it.copy(kind = kind) }
        relaunchBrowse()
    }
    fun toggleTag(tag: String) {
        // At most 5 tags are kept: a sixth is silently ignored, while removing one always works.
        // The effect filter below has no such cap.
        _browse.update {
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
    /**
     * Resets every filter and the query, then autoSort restores the default sort unless the user
     * picked one that still applies.
     */
    fun clearFilters() {
        _browse.update {
            it.copy(query = "", tags = emptyList(), fx = emptyList(),
                    verifiedOnly = false, hideInstalled = false,
                    creatorsOnly = false, supporterOnly = false).autoSort()
        }
        relaunchBrowse()
    }

    /** Asks again for the page that failed. */
    fun retryBrowse() = relaunchBrowse(_browse.value.page)

    /** The next page, while there is one and none is loading. */
    fun loadMore() {
        // The loading check stops a fast scroll from requesting the same page twice.
        val ui = _browse.value
        if (ui.hasMore && !ui.loading) relaunchBrowse(ui.page + 1)
    }

    fun setLayout(layout: MarketLayout) {
        // Only writes the setting; the layout flow above picks up the change from the settings
        // repository.
        viewModelScope.launch { AppGraph.settingsRepository.update { it.copy(marketLayout = layout) } }
    }

    /** Keeps a sort the user picked unless it is "relevance" without a query;
     *  otherwise a query sorts by relevance and no query by trending. */
    private fun BrowseUi.autoSort(): BrowseUi {
        // Cases: picked "newest" with no query is kept; picked "relevance" with no query becomes
        // "trending" and forgets the pick; not picked with query "cat" becomes "relevance"; not
        // picked with no query becomes "trending".
        if (sortPicked && (query.isNotBlank() || sort != "relevance")) return this
        if (query.isNotBlank()) return copy(sort = "relevance")
        return copy(sort = "trending", sortPicked = false)
    }

    internal fun relaunchBrowse(page: Int = 0, debounceMs: Long = 0L) {
        browseJob?.cancel()
        // loading is set at once, before any debounce, so the screen shows progress while typing.
        _browse.update { it.copy(loading = true, error = null) }
        browseJob = viewModelScope.launch {
            // With a 300 ms debounce each keystroke cancels the previous wait, so only the last
            // one in a burst sends a request.
            delay(debounceMs)
            // Filters are read after the delay, so changes made during the wait are included.
            val ui = _browse.value
            // supporterOnly isn't sent; it is applied on the client through BrowseUi.shown.
            when (val result = repo.browse(q = ui.query, tags = ui.tags, fx = ui.fx, creators = ui.creatorsOnly, kind = ui.kind, sort = ui.sort, page = page)) {
                is MarketResult.Ok -> _browse.update {
                    // Page 0 replaces the list and later pages append; on error the earlier page
                    // number and listings stay.
                    it.copy(loading = false, loaded = true, page = page,
                            listings = if (page > 0) it.listings + result.value.listings else result.value.listings,
                            hasMore = result.value.hasMore)
                }
                is MarketResult.Err -> _browse.update { it.copy(loading = false, error = result.message) }
            }
        }
    }

    // ── app shell ───────────────────────────────────────────────────────────
    private var linkSeq = 0

    /** Shows the market's toasts in the app's snackbar host. */
    suspend fun sync(host: SnackbarHostState) {
        // Never returns while the scope lives. Because showSnackbar suspends until dismissed,
        // toasts are shown one at a time and later ones wait in the buffer.
        toasts.collect { host.showSnackbar(it.text) }
    }

    /** Images of listings and avatars, for LocalRemoteImages. */
    suspend fun image(url: String): Bitmap? = repo.fetchImage(url) as? Bitmap

    /** Opens a deep link: a listing link raises its detail (and install or invite prompt) on the market page. */
    fun open(link: AppLink) {
        // Only market links and market pages act here; effect and file links are ignored.
        when (link) {
            is AppLink.Market -> {
                // The pre-increment gives the first link seq 1.
                _linkNav.value = LinkNav(link.id, link.mode, ++linkSeq)
                // An install or invite link keeps its prompt until the listing's page raises it.
                linkPrompt.value = if (link.mode == AppLink.Market.Mode.View) null
                    else link.id to if (link.mode == AppLink.Market.Mode.Invite) "invite" else "install"
            }
            is AppLink.MarketPage -> if (link.page == AppLink.Page.Shares) loadMine(true) else loadHome(false)
            is AppLink.Effect, is AppLink.OpenFile -> Unit
        }
    }

    /** The listing id and prompt ("install" or "invite") a link asked for, until its page shows it. */
    val linkPrompt = MutableStateFlow<Pair<String, String>?>(null)

    /**
     * Clears the pending navigation once the screen has acted on it.
     */
    fun consumeLinkNav() {
        _linkNav.value = null
    }

    // ── publish ─────────────────────────────────────────────────────────────
    internal fun publish(
        entry: PublishEntry,
        isEdit: Boolean,
        form: ShareForm,
        creatorSyncAllowed: Boolean,
        verification: MarketPublishVerification,
        onDone: () -> Unit,
    ) {
        // Empty or disallowed values become null: editListingId only for an Edit entry while
        // editing, updateListingId only when publishing as an update with a target, profileId only
        // when non-empty, creatorSync only when allowed.
        val draft = ShareDraft(
            editListingId = (entry as? PublishEntry.Edit)?.listingId?.takeIf { isEdit },
            updateListingId = form.updateTarget.takeIf { form.asUpdate && it.isNotEmpty() },
            profileId = form.profileId.ifEmpty { null },
            sequenceMode = form.sequenceMode,
            sequences = form.pickedSets.toList(),
            include = form.include,
            username = form.username,
            title = form.title,
            description = form.description,
            setup = form.setup,
            version = form.version,
            tags = form.tags,
            banner = form.banner,
            removeBanner = form.removeBanner,
            creatorSync = form.creatorSync.takeIf { creatorSyncAllowed },
        )
        // The block runs only once the publisher reports success; it marks the form published and
        // then calls onDone.
        publisher.publish(draft, verification::request) {
            form.published = true
            onDone()
        }
    }

    /** Takes the picked image as the form's banner, with its preview. */
    internal suspend fun useBannerImage(context: Context, form: ShareForm, uri: Uri) {
        // Reads the whole image on the IO dispatcher; a thrown error or a null stream both count
        // as unreadable.
        val bytes = withContext(Dispatchers.IO) {
            runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        } ?: return fail("couldn't read that image")
        // Falls back to image/png when the content resolver reports no type.
        form.banner = bytes to (context.contentResolver.getType(uri) ?: "image/png")
        // decodeByteArray returns null for bytes it can't decode, so the preview may be empty
        // while the bytes are still kept.
        form.bannerPreview = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // A new banner cancels an earlier request to remove the banner.
        form.removeBanner = false
    }

    /** Takes a banner made in the app (PNG bytes) as the form's banner. */
    internal fun useMadeBanner(form: ShareForm, made: ByteArray) {
        // The type is always image/png here, since made banners are PNG bytes.
        form.banner = made to "image/png"
        form.bannerPreview = BitmapFactory.decodeByteArray(made, 0, made.size)
        form.removeBanner = false
    }

    fun unpublish(listing: MarketListing) {
        viewModelScope.launch {
            // On success the user's own listings are refetched so the removed one disappears.
            when (val result = repo.unpublish(listing.id)) {
                is MarketResult.Ok -> { done("removed \u201c${listing.title}\u201d"); loadMine(true) }
                is MarketResult.Err -> fail(result.message)
            }
        }
    }

    // ── reviews and reports ─────────────────────────────────────────────────
    fun submitReview(id: String, stars: Int, review: String, done: (Boolean) -> Unit) {
        viewModelScope.launch {
            // The review text is trimmed before sending.
            val result = repo.putReview(stars, id, review.trim())
            // On success the detail is refetched so the new review and counts show.
            if (result is MarketResult.Err) fail(result.message) else fetchDetail(id)
            // The callback gets the outcome in both cases, so the form can close or stay open.
            done(result is MarketResult.Ok)
        }
    }

    fun deleteReview(id: String) {
        viewModelScope.launch {
            // Refetches the detail on success so the deleted review disappears.
            when (val result = repo.deleteReview(id)) {
                is MarketResult.Ok -> fetchDetail(id)
                is MarketResult.Err -> fail(result.message)
            }
        }
    }

    fun report(id: String, why: String, done: (Boolean) -> Unit) {
        viewModelScope.launch {
            // Sends the report with the given reason; the callback below gets true only on
            // success.
            val result = repo.reportListing(id, why)
            if (result is MarketResult.Err) fail(result.message) else done("thanks, the report was sent")
            done(result is MarketResult.Ok)
        }
    }
}
