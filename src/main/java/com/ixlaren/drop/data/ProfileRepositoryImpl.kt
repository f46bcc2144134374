package com.ixlaren.drop.data

import com.ixlaren.drop.core.data.ProfileRepository
import com.ixlaren.drop.core.model.DropJson
import com.ixlaren.drop.core.model.MarketSource
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.ProfileBundle
import com.ixlaren.drop.core.model.ProfileMeta
import com.ixlaren.drop.core.model.bundleFileName
import com.ixlaren.drop.core.model.isSafeProfileId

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
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

class ProfileRepositoryImpl(
    filesDir: File,
    private val dispatcher: CoroutineDispatcher,
) : ProfileRepository {

    private val clock: () -> Long = { System.currentTimeMillis() }
    private val mintId: () -> String = {
        UUID.randomUUID().toString().lowercase()
    }
    private val profilesDir = File(filesDir, "profiles")
    private val legacyFile = File(filesDir, "profile.json")
    private val pointerFile = File(filesDir, "active_profile.json")
    private val mutex = Mutex()
    @Volatile private var state: MutableStateFlow<Store>? = null

    override val profile: Flow<Profile> = flow { emitAll(store()) }.map { it.active().profile }
    override val activeBundle: Flow<ProfileBundle> = flow { emitAll(store()) }.map { it.active() }
    override val profilesMeta: Flow<List<ProfileMeta>> =
        flow { emitAll(store()) }.map { it.metas() }
    override val unreadable: Flow<Boolean> = flow { emitAll(store()) }.map { it.unreadable }
    override val activeProfileId: Flow<String?> =
        flow { emitAll(store()) }.map { it.activeId }
    override val effectOverrides: Flow<Map<String, JsonObject>> =
        flow { emitAll(store()) }.map { it.active().effectOverrides }

    override suspend fun current(): Profile? = store().value.active().profile

    override suspend fun save(profile: Profile) {
        val current = store()
        mutex.withLock {
            val updated = withContext(dispatcher) {
                val active = current.value.active()
                val next = active.copy(
                    profile = profile,
                    meta = active.meta.copy(updatedAt = nowStamp()),
                ).normalized()
                writeBundle(next)
                next
            }
            current.value = current.value.with(updated)
        }
    }

    override suspend fun bundle(id: String): ProfileBundle? =
        store().value.bundles.firstOrNull { it.meta.id == id }

    /**
     * A null or empty effect removes the key. The map is copied, keeping insertion order, so the
     * previous bundle's map is not mutated.
     */
    override suspend fun setEffectOverride(key: String, effect: JsonObject?) {
        val current = store()
        mutex.withLock {
            val updated = current.value.active()
            val overrides = LinkedHashMap(updated.effectOverrides)
            if (effect != null && effect.isNotEmpty()) overrides[key] = effect else overrides.remove(key)
            val next = updated.copy(
                meta = updated.meta.copy(updatedAt = nowStamp()),
                effectOverrides = overrides,
            )
            withContext(dispatcher) { writeBundle(next) }
            current.value = current.value.with(next)
        }
    }

    /**
     * The stored id and packages win over the caller's, so this never renames a bundle or changes
     * its packages.
     */
    override suspend fun saveBundle(bundle: ProfileBundle): Result<Unit> = mutate { current ->
        val target = current.value.bundles.firstOrNull { it.meta.id == bundle.meta.id }
            ?: return@mutate Result.failure(NoSuchElementException("Profile not found"))
        val updated = bundle.copy(
            meta = bundle.meta.copy(id = target.meta.id),
            packages = target.packages,
        ).normalized()
        if (!writeBundle(updated)) return@mutate writeFailed()
        current.value = current.value.with(updated)
        Result.success(Unit)
    }

    /**
     * Targets whichever bundle active() resolves to, keeping its id and packages.
     */
    override suspend fun saveActiveBundle(bundle: ProfileBundle): Result<Unit> = mutate { current ->
        val target = current.value.active().meta.id
        val updated = bundle.copy(
            meta = bundle.meta.copy(id = target),
            packages = current.value.active().packages,
        ).normalized()
        if (!writeBundle(updated)) return@mutate writeFailed()
        current.value = current.value.with(updated)
        Result.success(Unit)
    }

    /**
     * withNano(0) makes ISO_INSTANT print no fractional seconds, so every stamp has the same
     * second precision.
     */
    private fun nowStamp(): String =
        DateTimeFormatter.ISO_INSTANT.format(
            Instant.ofEpochMilli(clock()).atOffset(ZoneOffset.UTC).withNano(0).toInstant(),
        )

    override suspend fun switch(id: String): Result<Unit> = mutate { current ->
        if (current.value.bundles.none { it.meta.id == id }) {
            return@mutate Result.failure(NoSuchElementException("Profile not found"))
        }
        // A failed pointer write is ignored, and the in-memory switch still takes effect.
        writePointer(id)
        current.value = current.value.copy(activeId = id)
        Result.success(Unit)
    }

    override suspend fun createBlank(name: String): Result<Unit> = mutate { current ->
        val id = freshId(current.value)
        val now = nowStamp()
        val bundle = ProfileBundle(
            meta = ProfileMeta(id = id, name = name, updatedAt = now),
            profile = Profile(name = name, version = VERSION),
            updatedAt = now,
        )
        if (!writeBundle(bundle)) return@mutate writeFailed()
        // The pointer is written only when there was no active profile; otherwise the current
        // choice stays.
        if (current.value.activeId == null) writePointer(id)
        current.value = current.value.with(bundle)
        Result.success(Unit)
    }

    override suspend fun duplicate(id: String): Result<Unit> = mutate { current ->
        val source = current.value.bundles.firstOrNull { it.meta.id == id }
            ?: return@mutate Result.failure(NoSuchElementException("Profile not found"))
        val now = nowStamp()
        // meta.copy keeps every other source field, including market and published-as data. Only
        // id, name and updatedAt change.
        val bundle = ProfileBundle(
            meta = source.meta.copy(
                id = freshId(current.value), name = "${source.meta.name} copy", updatedAt = now,
            ),
            profile = source.profile, packages = source.packages, updatedAt = now,
        )
        if (!writeBundle(bundle)) return@mutate writeFailed()
        current.value = current.value.with(bundle)
        Result.success(Unit)
    }

    override suspend fun updateMeta(
        id: String,
        name: String,
        author: String?,
        description: String?,
        tags: String,
    ): Result<Unit> = mutate { current ->
        val source = current.value.bundles.firstOrNull { it.meta.id == id }
            ?: return@mutate Result.failure(NoSuchElementException("Profile not found"))
        val bundle = source.copy(
            meta = source.meta.copy(
                name = name,
                author = author,
                description = description,
                tags = tags,
                updatedAt = nowStamp(),
            ),
        ).normalized()
        if (!writeBundle(bundle)) return@mutate writeFailed()
        current.value = current.value.with(bundle)
        Result.success(Unit)
    }

    override suspend fun delete(id: String): Result<Unit> = mutate { current ->
        if (current.value.bundles.none { it.meta.id == id }) {
            return@mutate Result.failure(NoSuchElementException("Profile not found"))
        }
        // If the file cannot be deleted, the store is left unchanged and a write failure is
        // returned.
        if (!File(profilesDir, bundleFileName(id)).delete()) return@mutate writeFailed()
        val remaining = current.value.bundles.filterNot { it.meta.id == id }
        if (current.value.activeId != id) {
            current.value = Store(remaining, current.value.activeId)
            return@mutate Result.success(Unit)
        }
        // Deleting the active bundle activates the first remaining one. With none left, the
        // pointer file is removed and activeId becomes null.
        val fallback = remaining.firstOrNull()
        if (fallback == null) {
            pointerFile.delete()
            current.value = Store(remaining, activeId = null)
        } else {
            writePointer(fallback.meta.id)
            current.value = Store(remaining, fallback.meta.id)
        }
        Result.success(Unit)
    }

    override suspend fun importBundle(text: String): Result<Unit> = mutate { current ->
        val incoming = ProfileInterchange.decode(text).getOrElse { return@mutate Result.failure(it) }
        // Imports always get a fresh id, so they never overwrite an existing bundle.
        val id = freshId(current.value)
        val bundle = incoming.copy(meta = incoming.meta.copy(id = id)).normalized()
        if (!writeBundle(bundle)) return@mutate writeFailed()
        current.value = current.value.with(bundle)
        Result.success(Unit)
    }

    override suspend fun stampPublishedAs(
        id: String,
        slug: String,
        version: String,
    ): Result<Unit> = mutate { current ->
        val source = current.value.bundles.find { it.meta.id == id }
            ?: return@mutate Result.failure(NoSuchElementException("Profile not found"))
        val updated = source.copy(meta = source.meta.copy(
            publishedAsSlug = slug,
            publishedAsVersion = version,
        ))
        if (!writeBundle(updated)) return@mutate writeFailed()
        current.value = current.value.with(updated)
        Result.success(Unit)
    }

    override suspend fun installMarketBundle(
        listingId: String,
        version: String,
        packageJson: String,
        activate: Boolean,
    ): Result<Unit> = mutate { current ->
        val normalized = packageJson.decodeEraserLayers().getOrElse { return@mutate Result.failure(it) }
        // A missing package name does not abort the install; the name falls back to the existing
        // one, then to "App profile".
        val nameFromPackage = packageJson.eraserPackageProfileName().getOrNull()
        // Reinstalling the same listing reuses its bundle id and keeps its profile, overrides and
        // other packages. Only the package with the same packageName is replaced.
        val existing = current.value.bundles.find { it.meta.market?.listingId == listingId }
        val id = existing?.meta?.id ?: freshId(current.value)
        val now = nowStamp()
        val bundle = ProfileBundle(
            meta = ProfileMeta(
                id = id,
                name = nameFromPackage ?: existing?.meta?.name ?: "App profile",
                author = existing?.meta?.author ?: "Marketplace",
                description = existing?.meta?.description,
                tags = existing?.meta?.tags,
                updatedAt = now,
                publishedAsSlug = existing?.meta?.publishedAsSlug,
                publishedAsVersion = existing?.meta?.publishedAsVersion,
                market = MarketSource(listingId, version),
            ),
            profile = existing?.profile ?: Profile(version = VERSION),
            packages = existing?.packages.orEmpty() + (normalized.packageName to normalized),
            effectOverrides = existing?.effectOverrides ?: emptyMap(),
            updatedAt = now,
        )
        if (!writeBundle(bundle)) return@mutate writeFailed()
        if (activate) writePointer(id)
        val next = current.value.with(bundle)
        current.value = if (activate) next.copy(activeId = id) else next
        Result.success(Unit)
    }

    override suspend fun installedMarketSources(): List<ProfileRepository.MarketSourceRef> =
        store().value.bundles.mapNotNull { bundle ->
            val market = bundle.meta.market
            // Only bundles that came from a marketplace listing have a source to report.
            if (market != null && market.listingId.isNotEmpty()) {
                ProfileRepository.MarketSourceRef(bundle.meta.id, market.listingId, market.version)
            } else null
        }

    /**
     * Writes only when no file exists for the id, so an existing bundle is never overwritten. It
     * takes no lock and does not update the store.
     */
    fun materialize(bundle: ProfileBundle) {
        if (!File(profilesDir, bundleFileName(bundle.meta.id)).exists()) {
            writeBundle(bundle)
        }
    }

    override suspend fun mergeMarketBundle(id: String): Result<Unit> = mutate { current ->
        // Every rule id in a profile, across its levels and manual effects.
        fun ruleIds(profile: Profile): List<String> =
            profile.levels.flatMap { level -> level.rules.map { it.id } } +
                    profile.manualEffects.map { it.id }

        val source = current.value.bundles.firstOrNull { it.meta.id == id }
            ?: return@mutate Result.failure(NoSuchElementException("Profile not found"))
        val target = current.value.active()
        // Only ids already in the target are filtered. For example, target rules a and b plus a
        // source level with a and c append a level holding only c. Duplicates within the source
        // are kept, and levels left empty are still appended.
        val known = ruleIds(target.profile).toSet()
        val bundle = target.copy(
            meta = target.meta.copy(updatedAt = nowStamp()),
            profile = target.profile.copy(
                levels = target.profile.levels + source.profile.levels.map { level ->
                    level.copy(rules = level.rules.filter { it.id !in known })
                },
                manualEffects = target.profile.manualEffects +
                        source.profile.manualEffects.filter { it.id !in known },
            ),
        ).normalized()
        if (!writeBundle(bundle)) return@mutate writeFailed()
        current.value = current.value.with(bundle)
        Result.success(Unit)
    }

    /**
     * Unlike mergeMarketBundle, all incoming levels are appended without filtering duplicate rule
     * ids. Incoming meta and packages are ignored.
     */
    override suspend fun mergeSequenceBundle(id: String, text: String): Result<Unit> = mutate { current ->
        val incoming = ProfileInterchange.decode(text).getOrElse { return@mutate Result.failure(it) }
        val target = current.value.bundles.firstOrNull { it.meta.id == id }
            ?: return@mutate Result.failure(NoSuchElementException("Profile not found"))
        val bundle = target.copy(
            meta = target.meta.copy(updatedAt = nowStamp()),
            profile = target.profile.copy(levels = target.profile.levels + incoming.profile.levels),
        ).normalized()
        if (!writeBundle(bundle)) return@mutate writeFailed()
        current.value = current.value.with(bundle)
        Result.success(Unit)
    }

    override suspend fun updateLockLevelSwitch(id: String, levelId: String): Result<Unit> =
        mutate { current ->
            val source = current.value.bundles.firstOrNull { it.meta.id == id }
                ?: return@mutate Result.failure(NoSuchElementException("Profile not found"))
            // levelId is stored as given; it is not checked against the profile's levels.
            val bundle = source.copy(
                meta = source.meta.copy(updatedAt = nowStamp()),
                profile = source.profile.copy(lockLevelSwitch = levelId),
            ).normalized()
            if (!writeBundle(bundle)) return@mutate writeFailed()
            current.value = current.value.with(bundle)
            Result.success(Unit)
        }

    private data class Store(
        val bundles: List<ProfileBundle>,
        val activeId: String?,
        val unreadable: Boolean = false,
    ) {
        /**
         * Falls back to the first bundle when activeId is null or names a missing bundle. first()
         * throws NoSuchElementException when bundles is empty, which is the unreadable store.
         */
        fun active(): ProfileBundle = bundles.firstOrNull { it.meta.id == activeId } ?: bundles.first()

        /**
         * Replaces the bundle with the same id in place, keeping list order, or appends it when
         * the id is new.
         */
        fun with(replacement: ProfileBundle): Store =
            if (bundles.any { it.meta.id == replacement.meta.id }) {
                copy(
                    bundles = bundles.map {
                        if (it.meta.id == replacement.meta.id) replacement else it
                    },
                )
            } else {
                copy(bundles = bundles + replacement)
            }

        /**
         * Derived fields come from the bundle: updatedAt from the bundle, packageCount from its
         * packages, and ruleCount summed over package rules. For example, packages with 3 and 2
         * rules give 5.
         */
        fun metas(): List<ProfileMeta> = bundles.map {
            it.meta.copy(
                updatedAt = it.updatedAt,
                packageCount = it.packages.size,
                ruleCount = it.packages.values.sumOf { p -> p.rules.size },
            )
        }
    }

    private suspend fun <T> mutate(
        block: (MutableStateFlow<Store>) -> Result<T>,
    ): Result<T> {
        // store() is resolved before taking the lock because kotlinx Mutex is not reentrant.
        // Calling store() inside withLock on first load would wait on itself forever.
        val current = store()
        return mutex.withLock {
            withContext(dispatcher) { block(current) }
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

    /**
     * Tries the passport format first. A passport with no profile makes the file yield null, so
     * load() skips it. If neither format decodes, it throws, and load() also skips the file.
     */
    private fun File.safeBundleLoad(): ProfileBundle? {
        val passport = decodePassport().getOrNull()
        if (passport != null) {
            val normalized = passport.normalized()
            return if (normalized.profile != null) {
                ProfileBundle(
                    meta = normalized.passport.meta,
                    profile = normalized.profile,
                    packages = normalized.packages.associateBy { it.packageName },
                    effectOverrides = normalized.effectOverrides,
                    updatedAt = normalized.passport.meta.updatedAt,
                ).normalized()
            } else null
        }
        val textual = runCatching { readText().decodeProfileBundle() }.getOrNull()
        return textual?.normalized() ?: throw IOException()
    }

    private fun load(): Store {
        profilesDir.mkdirs()
        val files = profilesDir.listFiles().orEmpty()
        // The ordering decides the default active profile. False sorts before true, so PRIMARY_ID
        // comes first, then the other bundles from newest updatedAt down.
        val loaded = files.filter { it.isFile && it.name.endsWith(".json") }
            .mapNotNull { file -> runCatching { file.safeBundleLoad() }.getOrNull() }
            .sortedWith(
                compareBy<ProfileBundle> { it.meta.id != PRIMARY_ID }
                    .thenByDescending { it.updatedAt },
            )
        if (loaded.isNotEmpty()) {
            // A missing, unreadable or dangling pointer falls back to the first loaded bundle, and
            // the pointer file is rewritten to match.
            val pointer = runCatching { pointerFile.readText().decodePointer().activeId }.getOrNull()
            val activeId = loaded.firstOrNull { it.meta.id == pointer }?.meta?.id ?: loaded.first().meta.id
            if (activeId != pointer) writePointer(activeId)
            return Store(loaded, activeId)
        }
        // The legacy single-file profile is migrated only when its version equals VERSION and
        // every rule passes ProfileCodec.isValid. Any read or decode failure yields a blank
        // profile instead.
        val bundle = runCatching {
            legacyFile.readText().decodeProfileJson().profile.takeIf { profile ->
                profile.version == VERSION && profile.levels.all { it.rules.all(ProfileCodec::isValid) }
            }?.let { profile ->
                ProfileBundle(
                    meta = ProfileMeta(
                        id = PRIMARY_ID,
                        name = "My profile",
                        updatedAt = legacyFile.lastModified().emptyAsNowChanges(clock),
                    ),
                    profile = profile,
                    updatedAt = legacyFile.lastModified().emptyAsNowChanges(clock),
                )
            }
        }.getOrNull() ?: ProfileBundle(
            meta = ProfileMeta(id = PRIMARY_ID, name = "My profile", updatedAt = nowStamp()),
            profile = Profile(version = VERSION),
            updatedAt = nowStamp(),
        )
        val now = nowStamp()
        val created = bundle.copy(meta = bundle.meta.copy(updatedAt = now), updatedAt = now).normalized()
        // If even the first bundle cannot be written, the store starts empty and flagged
        // unreadable.
        return if (writeBundle(created)) {
            writePointer(PRIMARY_ID)
            Store(listOf(created), PRIMARY_ID)
        } else Store(emptyList(), null, unreadable = true)
    }

    /**
     * lastModified() is 0 for a missing file, so the clock is used instead. Milliseconds are
     * dropped: 1500 ms past the epoch formats with whole seconds only.
     */
    private fun Long.emptyAsNowChanges(clock: () -> Long): String {
        val text = DateTimeFormatter.ISO_INSTANT.format(
            Instant.ofEpochMilli(if (this > 0) this else clock())
                .atOffset(ZoneOffset.UTC).withNano(0).toInstant(),
        )
        return text
    }

    /**
     * Tries up to 8 UUIDs, rejecting any that fail isSafeProfileId or that already exist on disk
     * or in the store. After 8 rejections it returns one more id without those checks.
     */
    private fun freshId(current: Store?): String =
        generateSequence { mintId() }
            .take(8)
            .firstOrNull { id ->
                val taken = File(profilesDir, bundleFileName(id)).exists() ||
                    current?.bundles?.any { it.meta.id == id } == true
                isSafeProfileId(id) && !taken
            } ?: mintId()

    // Writes to a temp file first, then moves it over the destination.
    private fun writeBundle(bundle: ProfileBundle): Boolean =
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
    private fun writePointer(id: String) {
        try {
            pointerFile.parentFile?.mkdirs()
            val temp = File(pointerFile.parentFile, pointerFile.name + ".tmp")
            FileOutputStream(temp).use { stream ->
                stream.write(
                    DropJson.encodeToString(ActivePointer.serializer(), ActivePointer(id))
                        .toByteArray(Charsets.UTF_8),
                )
                stream.fd.sync()
            }
            CreatorSeals.moveAtomically(temp, pointerFile)
        } catch (e: IOException) {
        }
    }

    private fun <T> writeFailed(): Result<T> = Result.failure(IOException("Could not save the profile"))

    @Serializable
    private data class ActivePointer(val activeId: String)

    private fun String.decodePointer(): ActivePointer =
        DropJson.decodeFromString(ActivePointer.serializer(), this)
}
