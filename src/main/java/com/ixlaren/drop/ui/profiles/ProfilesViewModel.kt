package com.ixlaren.drop.ui.profiles

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.model.BundleParse
import com.ixlaren.drop.core.model.ProfileBundle
import com.ixlaren.drop.core.model.ProfileMeta
import com.ixlaren.drop.core.model.parseBundle
import com.ixlaren.drop.data.CreatorSeals
import com.ixlaren.drop.data.CreatorUnlock
import com.ixlaren.drop.data.ProfileMerge
import com.ixlaren.drop.data.applyMerge
import com.ixlaren.drop.market.ListingUpdate
import com.ixlaren.drop.market.MarketRepository
import com.ixlaren.drop.market.MarketResult
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.ui.market.profileChangeRefusalNow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation

/**
 * The profiles page: the stored profiles with their counts, creator unlocks and lock-switch
 * values, and the actions on them. Switching is refused while effects are on.
 */
class ProfilesViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = AppGraph.profileRepository

    /** How an import lands: order matches IMPORT_MODE_LABELS. */
    enum class ImportMode { NewProfile, Merge, CustomMerge }

    /** A picked bundle file waiting in the import sheet; [unlock] is its verified creator seal. */
    data class ImportCandidate(val bundle: ProfileBundle, val text: String, val unlock: CreatorUnlock?)

    val profiles = repo.profilesMeta.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val activeId = repo.activeProfileId.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val unreadable = repo.unreadable.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Every stored bundle, read again whenever the list changes.
    private val bundles = repo.profilesMeta.map { metas -> metas.mapNotNull { repo.bundle(it.id) } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val counts = bundles.map { list ->
        list.associate { b ->
            b.meta.id to ProfileCounts(b.profile.levels.size, b.profile.levels.sumOf { it.rules.size }, b.profile.effectSets.size)
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    val unlocks = bundles.map { list ->
        list.mapNotNull { b -> CreatorSeals.verify(b)?.let { b.meta.id to it } }.toMap()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    val lockSwitches = bundles.map { list -> list.associate { it.meta.id to it.profile.lockLevelSwitch } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** Effects are on: the service runs or the session is enabled. */
    val sessionOn = DropService.state.map { it.running || it.session.enabled }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Creator Sync needs the online account. */
    val creatorSync = AppGraph.onlineStore.state.map { it.signedIn }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val market = MarketRepository(AppGraph.dropApi, AppGraph.onlineStore, repo)

    /** Installed marketplace profiles whose listing has another version. */
    val updates = MutableStateFlow<List<ListingUpdate>>(emptyList())

    init {
        viewModelScope.launch { (market.updatesAvailable() as? MarketResult.Ok)?.let { updates.value = it.value } }
    }

    /** Replaces the installed copy with the listing's current version. */
    suspend fun applyUpdate(u: ListingUpdate) {
        if (market.installProfileListing(u.listing.id, null, true) { null } is MarketResult.Ok) {
            updates.value = updates.value - u
        }
    }

    fun syncProfile(meta: ProfileMeta, updates: List<ListingUpdate>) {
        val u = updates.firstOrNull { it.profileId == meta.id } ?: return
        viewModelScope.launch { applyUpdate(u) }
    }

    /** Errors of the profile actions (an unreadable file, a failed import), for the app's snackbar. */
    val errors = MutableSharedFlow<String>(extraBufferCapacity = 8)

    /** Shows the profile errors in the app's snackbar host; never returns. */
    suspend fun sync(host: SnackbarHostState) {
        errors.collect { host.showSnackbar(it) }
    }

    val _importing = MutableStateFlow<ImportCandidate?>(null)
    val importing: StateFlow<ImportCandidate?> = _importing.asStateFlow()

    fun switch(id: String) {
        // Refused while locked or while effects are on; the page says why.
        if (profileChangeRefusalNow("switch") != null) return
        viewModelScope.launch { repo.switch(id) }
    }

    fun createBlank(name: String) {
        viewModelScope.launch { repo.createBlank(name) }
    }

    fun duplicate(id: String) {
        viewModelScope.launch { repo.duplicate(id) }
    }

    fun delete(id: String) {
        viewModelScope.launch { repo.delete(id) }
    }

    /** Saves the details sheet; a creator-sealed profile asks first (see [SealedEdit]). */
    fun editDetails(id: String, title: String, description: String, creator: String, version: String) {
        viewModelScope.launch {
            val edit = { b: ProfileBundle -> b.copy(meta = b.meta.copy(title = title, description = description, creator = creator, version = version)) }
            val mine = repo.bundle(id) ?: return@launch
            val target = SealedEdit.target(edit(mine), id) ?: return@launch
            repo.bundle(target)?.let { repo.saveBundle(edit(it)) }
        }
    }

    fun setLockSwitch(id: String, wire: String) {
        viewModelScope.launch {
            val mine = repo.bundle(id) ?: return@launch
            val edited = mine.copy(profile = mine.profile.copy(lockLevelSwitch = wire))
            val target = SealedEdit.target(edited, id) ?: return@launch
            repo.bundle(target)?.let { repo.saveBundle(it.copy(profile = it.profile.copy(lockLevelSwitch = wire))) }
        }
    }

    /** Reads the bundle file at [uri] and opens the import sheet for it; an unreadable file opens nothing and says why. */
    fun importCandidate(uri: Uri) {
        viewModelScope.launch {
            val text = withContext(Dispatchers.IO) {
                runCatching { getApplication<Application>().contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() } }.getOrNull()
            } ?: return@launch errors.emit("Could not read that file")
            val parsed = when (val p = parseBundle(text)) {
                is BundleParse.Ok -> p
                is BundleParse.Fail -> return@launch errors.emit(p.error.message)
            }
            _importing.value = ImportCandidate(parsed.bundle, text, CreatorSeals.verify(parsed.bundle))
        }
    }

    fun confirmImport(mode: ImportMode, picks: ProfileMerge.Picks) {
        val candidate = _importing.value ?: return
        // Cleared before launching, so a second confirmation does not import twice.
        _importing.value = null
        viewModelScope.launch(block = ProfilesViewModelConfirmImport1(mode, this, candidate, picks, null))
    }

    fun closeImport() {
        _importing.value = null
    }

    /** Writes the profile [id] as a bundle file to [uri]. */
    fun export(id: String, uri: Uri) {
        viewModelScope.launch {
            val bundle = repo.bundle(id) ?: return@launch
            withContext(Dispatchers.IO) {
                runCatching { getApplication<Application>().contentResolver.openOutputStream(uri)?.use { it.write(bundle.toText().encodeToByteArray()) } }.getOrNull()
            } ?: return@launch errors.emit("Could not write that file")
        }
    }

    /** The import itself: a new profile, a merge of everything, or a merge of the picks. */
    suspend fun import(mode: ImportMode, candidate: ImportCandidate, picks: ProfileMerge.Picks): Result<*> = when (mode) {
        ImportMode.NewProfile -> repo.importBundle(candidate.text)
        ImportMode.Merge -> repo.applyMerge(ProfileMerge.merge(repo.activeBundle.first(), candidate.bundle))
        ImportMode.CustomMerge -> repo.applyMerge(ProfileMerge.merge(repo.activeBundle.first(), candidate.bundle, picks))
    }
}

/** The import job launched by [ProfilesViewModel.confirmImport]. */
class ProfilesViewModelConfirmImport1(
    val mode: ProfilesViewModel.ImportMode,
    val model: ProfilesViewModel,
    val candidate: ProfilesViewModel.ImportCandidate,
    val picks: ProfileMerge.Picks,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.import(mode, candidate, picks).exceptionOrNull()?.let { model.errors.emit(it.message ?: "Import failed") }
    }
}
