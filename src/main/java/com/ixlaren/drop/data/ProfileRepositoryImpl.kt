package com.ixlaren.drop.data

import com.ixlaren.drop.core.data.ProfileRepository
import com.ixlaren.drop.core.data.UnreadableProfile
import com.ixlaren.drop.core.model.BundleError
import com.ixlaren.drop.core.model.BundleParse
import com.ixlaren.drop.core.model.DropJson
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.ProfileBundle
import com.ixlaren.drop.core.model.ProfileMeta
import com.ixlaren.drop.core.model.Zone
import com.ixlaren.drop.core.model.bundleFileName
import com.ixlaren.drop.core.model.create
import com.ixlaren.drop.core.model.isSafeProfileId
import com.ixlaren.drop.core.model.parseBundle

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.LinkedHashMap
import java.util.UUID

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * File-backed profiles: one `<id>.subcontrol` bundle file per profile under `profiles/`, and the
 * active profile's id in `active_profile.json`. Every mutation is a store action
 * `(Store) -> Pair<result, next store>` run under one mutex.
 */
class ProfileRepositoryImpl(
    filesDir: File,
    private val dispatcher: CoroutineDispatcher,
) {

    private val clock: () -> Long = { System.currentTimeMillis() }
    private val mintId: () -> String = {
        UUID.randomUUID().toString().lowercase()
    }
    val profilesDir = File(filesDir, "profiles")
    private val legacyFile = File(filesDir, "profile.json")
    private val pointerFile = File(filesDir, "active_profile.json")
    private val mutex = Mutex()
    @Volatile private var state: MutableStateFlow<Store>? = null

    val profile: Flow<Profile> = flow { emitAll(store()) }.map { it.active().profile }
    val activeBundle: Flow<ProfileBundle> = flow { emitAll(store()) }.map { it.active() }
    val profilesMeta: Flow<List<ProfileMeta>> =
        flow { emitAll(store()) }.map { it.bundles.map { b -> b.meta } }
    val unreadable: Flow<List<UnreadableProfile>> = flow { emitAll(store()) }.map { it.unreadable }
    val activeProfileId: Flow<String> =
        flow { emitAll(store()) }.map { it.activeId }
    val effectOverrides: Flow<Map<String, JsonElement>> =
        flow { emitAll(store()) }.map { it.active().effectOverrides }

    suspend fun current(): Profile = store().value.active().profile

    suspend fun bundle(id: String): ProfileBundle? =
        store().value.bundles.firstOrNull { it.meta.id == id }

    /** Saves [profile] as the active bundle's profile. */
    suspend fun save(profile: Profile): Result<Unit> {
        @Suppress("UNCHECKED_CAST")
        return mutate { current -> ProfileRepositoryImplStoreUpdate(current.active().copy(profile = profile), this, 1)(current) } as Result<Unit>
    }

    /**
     * A null or empty effect removes the key. The map is copied, keeping insertion order, so the
     * previous bundle's map is not mutated.
     */
    suspend fun setEffectOverride(key: String, effect: JsonObject?): Result<Unit> {
        @Suppress("UNCHECKED_CAST")
        return mutate { current ->
            val updated = current.active()
            val overrides = LinkedHashMap(updated.effectOverrides)
            if (effect != null && effect.isNotEmpty()) overrides[key] = effect else overrides.remove(key)
            ProfileRepositoryImplStoreUpdate(updated.copy(effectOverrides = overrides), this, 1)(current)
        } as Result<Unit>
    }

    /** Drops the active profile's stored settings of the effect [name]. */
    suspend fun resetEffect(name: String): Result<Unit> = setEffectOverride(name, null)

    /** Stores [zone] under [name] in the active profile. */
    suspend fun saveZone(name: String, zone: Zone): Result<Unit> {
        @Suppress("UNCHECKED_CAST")
        return mutate { current ->
            val active = current.active()
            val next = active.copy(profile = active.profile.copy(zones = active.profile.zones + (name to zone)))
            ProfileRepositoryImplStoreUpdate(next, this, 1)(current)
        } as Result<Unit>
    }

    /**
     * Saves [bundle] over the stored profile with the same id.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun saveBundle(bundle: ProfileBundle): Result<Unit> =
        mutate(ProfileRepositoryImplStoreUpdate(bundle, this, 0)) as Result<Unit>

    /**
     * Saves [bundle] over the active profile; any other id is refused.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun saveActiveBundle(bundle: ProfileBundle): Result<Unit> =
        mutate(ProfileRepositoryImplStoreUpdate(bundle, this, 1)) as Result<Unit>

    @Suppress("UNCHECKED_CAST")
    suspend fun createBlank(name: String): Result<ProfileMeta> =
        mutate(ProfileStoreAction.Create(this, name)) as Result<ProfileMeta>

    /** Renames the profile [id]; the title is trimmed when the bundle is normalized. */
    suspend fun rename(id: String, title: String): Result<Unit> {
        val source = bundle(id) ?: return Result.failure(NoSuchElementException("Profile not found"))
        return saveBundle(source.copy(meta = source.meta.copy(title = title)))
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun duplicate(id: String): Result<ProfileMeta> =
        mutate(ProfileStoreAction.Duplicate(this, id)) as Result<ProfileMeta>

    @Suppress("UNCHECKED_CAST")
    suspend fun switch(id: String): Result<Unit> =
        mutate(ProfileStoreAction.Activate(this, id)) as Result<Unit>

    @Suppress("UNCHECKED_CAST")
    suspend fun delete(id: String): Result<Unit> =
        mutate(ProfileStoreAction.Delete(this, id)) as Result<Unit>

    /** Imports a bundle file's text as a new profile. */
    @Suppress("UNCHECKED_CAST")
    suspend fun importBundle(text: String): Result<ProfileMeta> =
        mutate(ProfileStoreAction.Import(this, text)) as Result<ProfileMeta>

    /** Merges a bundle file's text into the active profile. */
    @Suppress("UNCHECKED_CAST")
    suspend fun mergeMarketBundle(text: String): Result<ProfileRepository.MarketMerge> =
        mutate(ProfileStoreAction.Merge(this, text)) as Result<ProfileRepository.MarketMerge>

    suspend fun installedMarketSources(): List<ProfileRepository.MarketSourceRef> =
        store().value.bundles.mapNotNull { bundle ->
            val market = bundle.meta.market
            // Only bundles that came from a marketplace listing have a source to report.
            if (market != null && market.listingId.isNotEmpty()) {
                ProfileRepository.MarketSourceRef(bundle.meta.id, market.listingId, market.version)
            } else null
        }

    /**
     * withNano(0) makes ISO_INSTANT print no fractional seconds, so every stamp has the same
     * second precision.
     */
    fun nowStamp(): String =
        DateTimeFormatter.ISO_INSTANT.format(
            Instant.ofEpochMilli(clock()).atOffset(ZoneOffset.UTC).withNano(0).toInstant(),
        )

    /**
     * Writes only when no file exists for the id, so an existing bundle is never overwritten. It
     * takes no lock and does not update the store.
     */
    fun materialize(bundle: ProfileBundle) {
        if (!File(profilesDir, bundleFileName(bundle.meta.id)).exists()) {
            writeBundle(bundle)
        }
    }

    /**
     * The store holds the loaded bundles, the active profile's id and the files that could not be
     * read.
     */
    data class Store(
        val bundles: List<ProfileBundle>,
        val activeId: String,
        val unreadable: List<UnreadableProfile> = emptyList(),
    ) {
        /** The bundle whose id is [activeId], or the first bundle when none matches. */
        fun active(): ProfileBundle = bundles.find { it.meta.id == activeId } ?: bundles.first()

        /** Replaces any bundle sharing [next]'s id with [next]. */
        fun with(next: ProfileBundle): Store =
            copy(bundles = CreatorSeals.sortedForList(bundles.filterNot { it.meta.id == next.meta.id } + next))
    }

    /** Runs one store action `(Store) -> Pair<result, next store>` under the lock, keeps the next store and hands back the result. */
    suspend fun mutate(action: (Store) -> Any?): Any? {
        // store() is resolved before taking the lock because kotlinx Mutex is not reentrant.
        // Calling store() inside withLock on first load would wait on itself forever.
        val current = store()
        return mutex.withLock {
            withContext(dispatcher) {
                val (result, next) = action(current.value) as Pair<*, *>
                current.value = next as Store
                result
            }
        }
    }

    /**
     * Lazily loads the store once. The unlocked read is the fast path, and the second check under
     * the mutex stops two first callers from both running load(). This mutex is the same one
     * mutations hold.
     */
    private suspend fun store(): MutableStateFlow<Store> {
        state?.let { return it }
        return mutex.withLock {
            state?.let { return@withLock it }
            val loaded = withContext(dispatcher) { load() }
            MutableStateFlow(loaded).also { state = it }
        }
    }

    /** Reads the store from disk again, as after a reset that deleted its files. */
    suspend fun reload() {
        val flow = store()
        mutex.withLock { flow.value = withContext(dispatcher) { load() } }
    }

    private fun load(): Store {
        val files = profilesDir.listFiles(ProfileRepositoryImplFileFilter(0)).orEmpty()
        val loaded = mutableListOf<ProfileBundle>()
        val unreadable = mutableListOf<UnreadableProfile>()
        for (file in files) {
            val id = file.name.removeSuffix(".subcontrol")
            // A file that cannot be read or parsed is listed as unreadable instead of failing the
            // whole load.
            val text = try {
                file.readText()
            } catch (e: IOException) {
                unreadable += UnreadableProfile(id, id, BundleError.Json(e.message ?: "unreadable file"))
                continue
            }
            when (val parsed = parseBundle(text)) {
                is BundleParse.Ok -> loaded += parsed.bundle.copy(meta = parsed.bundle.meta.copy(id = id))
                is BundleParse.Fail -> unreadable += UnreadableProfile(id, id, parsed.error)
            }
        }
        val sortedUnreadable = unreadable.sortedWith(
            compareBy({ it.title.lowercase() }, { it.id }),
        )
        if (loaded.isEmpty()) {
            // Nothing stored yet: the starter profile (or the legacy single-file profile) is held
            // in memory and written by the first mutation through materialize().
            val profile = runCatching {
                DropJson.decodeFromString(Profile.serializer(), legacyFile.readText())
            }.getOrNull() ?: CreatorSeals.defaultProfile()
            val now = nowStamp()
            val bundle = ProfileBundle(ProfileMeta.create(PRIMARY_ID, "My profile", now), profile).normalized()
            return Store(listOf(bundle), PRIMARY_ID, sortedUnreadable)
        }
        val bundles = CreatorSeals.sortedForList(loaded)
        // A missing, unreadable or dangling pointer falls back to the first loaded bundle.
        val pointer = runCatching {
            DropJson.decodeFromString(ProfileActivePointer.serializer(), pointerFile.readText()).activeProfile
        }.getOrNull()
        val activeId = bundles.firstOrNull { it.meta.id == pointer }?.meta?.id ?: bundles.first().meta.id
        return Store(bundles, activeId, sortedUnreadable)
    }

    /**
     * Tries up to 8 UUIDs, rejecting any that fail isSafeProfileId or that already exist on disk
     * or in the store. After 8 rejections it returns one more id without those checks.
     */
    fun freshId(current: Store?): String =
        generateSequence { mintId() }
            .take(8)
            .firstOrNull { id ->
                val taken = File(profilesDir, bundleFileName(id)).exists() ||
                    current?.bundles?.any { it.meta.id == id } == true
                isSafeProfileId(id) && !taken
            } ?: mintId()

    // Writes to a temp file first, then moves it over the destination.
    fun writeBundle(bundle: ProfileBundle): Boolean =
        try {
            profilesDir.mkdirs()
            val destination = File(profilesDir, bundleFileName(bundle.meta.id))
            val temp = File(profilesDir, destination.name + ".tmp")
            FileOutputStream(temp).use { stream ->
                stream.write(bundle.normalized().toText().toByteArray(Charsets.UTF_8))
                // Forces the bytes to storage before the move, so the destination is never
                // replaced by an unflushed file.
                stream.fd.sync()
            }
            CreatorSeals.moveAtomically(temp, destination)
            true
        } catch (e: IOException) {
            false
        }

    /**
     * Failures are ignored here. load() re-derives the active id when the pointer is missing or
     * stale.
     */
    fun writePointer(id: String) {
        try {
            pointerFile.parentFile?.mkdirs()
            val temp = File(pointerFile.parentFile, pointerFile.name + ".tmp")
            FileOutputStream(temp).use { stream ->
                stream.write(
                    DropJson.encodeToString(ProfileActivePointer.serializer(), ProfileActivePointer(id))
                        .toByteArray(Charsets.UTF_8),
                )
                stream.fd.sync()
            }
            CreatorSeals.moveAtomically(temp, pointerFile)
        } catch (e: IOException) {
        }
    }

    companion object {
        /** Id of the starter profile. */
        const val PRIMARY_ID = "default"

        fun <T> writeFailed(): Result<T> = Result.failure(IOException("Could not save the profile"))
    }
}
