/*
 * Keeps an effect list made of built-ins defined in code plus user effects, each user effect
 * stored as its own encoded text file, and publishes the merged list as a flow. User effects load
 * on first access into a shared state flow held in a field and guarded by a mutex. Save, delete
 * and import each go through that loader first, then write or remove a file and replace the flow's
 * list, so collectors of the merged flow see every change. All file work runs on the injected
 * dispatcher. Import reads a content URI, parses the text and then saves it like any other effect.
 */
package com.ixlaren.drop.data

import android.content.ContentResolver
import android.net.Uri
import com.ixlaren.drop.core.data.EffectLibrary
import com.ixlaren.drop.core.model.CensorStyle
import com.ixlaren.drop.core.model.DropEffectFile
import com.ixlaren.drop.core.model.DynamicsPreset
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.FilterSpec
import com.ixlaren.drop.core.model.GlitchImageSpec
import com.ixlaren.drop.core.model.HexColor
import com.ixlaren.drop.core.model.LABELLED_DEFAULT_TEXT
import com.ixlaren.drop.core.model.LabelledCensorSpec
import com.ixlaren.drop.core.model.ReplacementFont
import com.ixlaren.drop.core.model.ReplacementMode
import com.ixlaren.drop.core.model.TextDynamicsSpec
import com.ixlaren.drop.core.model.TextReplacementSpec
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * File-backed [EffectLibrary] rooted at `effects/`: user effects are `.dropeffect` files, one
 * effect per file, and image assets live in `assets/`.
 *
 * Built-ins ([BUILT_INS]) live in the code and are never written to disk.
 */
class EffectLibraryImpl(
    filesDir: File,
    private val contentResolver: ContentResolver?,
    private val dispatcher: CoroutineDispatcher,
) : EffectLibrary {

    /**
     * Pairs a parsed effect with the file it was read from or written to, so a delete removes that
     * file by its stored name rather than recomputing it from the effect name.
     */
    internal data class UserEffect(val fileName: String, val effect: DropEffectFile)

    /** Lazily loaded user effects; created once under [mutex]. */
    @Volatile
    private var state: MutableStateFlow<List<UserEffect>>? = null

    internal val effectsDir = File(filesDir, "effects")

    /**
     * Nothing here creates this directory, so when it is absent the asset lookups below simply
     * find nothing.
     */
    private val assetsDir = File(effectsDir, "assets")

    /**
     * Guards the one-time creation of the loaded list and each file write or delete with its list
     * update, so two saves cannot interleave their read-modify-write of the list.
     */
    private val mutex = Mutex()

    /**
     * Collecting this triggers the lazy directory load, then re-emits on every list change. A user
     * effect named like a built-in hides it: a user "blur" removes built-in "blur", and user
     * effects follow the remaining built-ins in file-name order.
     */
    val effects: Flow<List<DropEffectFile>> = flow { emitAll(userFlow()) }.map { users ->
        val userNames = users.map { it.effect.name }.toSet()
        BUILT_INS.filter { it.name !in userNames } + users.map { it.effect }
    }

    /**
     * Yields null when the name does not resolve to a regular file, including when the assets
     * directory is missing.
     */
    suspend fun assetPath(name: String): String? = withContext(dispatcher) {
        File(assetsDir, name).takeIf { it.isFile }?.absolutePath
    }

    suspend fun assets(): List<String> = withContext(dispatcher) {
        // listFiles returns null for a missing or unreadable directory, which becomes an empty
        // list; otherwise names come back alphabetically.
        assetsDir.listFiles { file -> file.isFile }?.map { it.name }?.sorted() ?: emptyList()
    }

    suspend fun delete(name: String) {
        // Loaded before the lock because userFlow may take the same Mutex, and kotlinx Mutex is
        // not reentrant.
        val users = userFlow()
        // A late built-in name may still be deleted when a user effect already owns it.
        require(
            name !in BUILT_IN_NAMES ||
                (name in LATE_BUILT_INS && users.value.any { it.effect.name == name })
        ) { "\"$name\" is a built-in effect and cannot be deleted" }
        mutex.withLock {
            // A name with no user effect returns quietly, leaving files and list untouched.
            val effect = users.value.firstOrNull { it.effect.name == name } ?: return
            withContext(dispatcher) { File(effectsDir, effect.fileName).delete() }
            // Filtering by file name removes exactly the entry whose file was just deleted.
            users.value = users.value.filter { it.fileName != effect.fileName }
        }
    }

    /**
     * Every failure becomes a failed Result: no resolver, a stream that cannot be opened, a parse
     * error, or the name guards in save throwing IllegalArgumentException.
     */
    suspend fun import(uri: Uri): Result<DropEffectFile> = runCatching {
        val resolver = contentResolver ?: throw IOException("No ContentResolver available for import")
        val text = withContext(dispatcher) {
            val stream = resolver.openInputStream(uri) ?: throw IOException("Could not open $uri")
            // The whole stream is read into memory and decoded as UTF-8; use closes the stream
            // even when reading throws.
            stream.use { String(it.readBytes(), Charsets.UTF_8) }
        }
        // getOrThrow turns a parse failure into an exception so runCatching reports it and nothing
        // is saved.
        val effect = CreatorSeals.parseDropEffect(text).getOrThrow()
        save(effect)
        effect
    }

    suspend fun save(effect: DropEffectFile) {
        require(effect.name.isNotBlank()) { "Effect needs a name" }
        // Loaded outside the lock for the same reason as in delete: userFlow may itself lock the
        // non-reentrant mutex.
        val users = userFlow()
        val name = effect.name
        // A late built-in name may still be overwritten when a user effect already owns it.
        require(
            name !in BUILT_IN_NAMES ||
                (name in LATE_BUILT_INS && users.value.any { it.effect.name == name })
        ) { "\"$name\" is a built-in effect and cannot be overwritten" }
        mutex.withLock {
            // The file name comes from the effect name, so saving the same name again overwrites
            // the same file.
            val fileName = ProfileMerge.sanitizeName(effect.name) + ".dropeffect"
            withContext(dispatcher) {
                // mkdirs creates the effects directory on the first save; it is a no-op when the
                // directory exists.
                effectsDir.mkdirs()
                File(effectsDir, fileName).writeText(CreatorSeals.encodeDropEffect(effect))
            }
            // Any entry with the same effect name is dropped before the new one is appended, then
            // the list is re-sorted by file name to match the order userFlow loads in.
            users.value = (users.value.filter { it.effect.name != effect.name } + UserEffect(fileName, effect))
                .sortedBy { it.fileName }
        }
    }

    /**
     * Double-checked lazy init: the fast path reads the volatile field without locking, and the
     * slow path re-checks under the mutex so the directory is scanned at most once.
     */
    private suspend fun userFlow(): MutableStateFlow<List<UserEffect>> {
        state?.let { return it }
        return mutex.withLock {
            // A coroutine that waited on the lock finds the flow another one created and returns
            // it unchanged.
            state ?: MutableStateFlow(
                withContext(dispatcher) {
                    // A missing effects directory makes listFiles return null, giving an empty
                    // user list instead of an error.
                    val files = effectsDir
                        .listFiles { file -> file.isFile && file.name.endsWith(".dropeffect") }
                        ?.sortedBy { it.name }
                        ?: emptyList()
                    // Unreadable or unparsable files are skipped.
                    files.mapNotNull { file ->
                        val text = try {
                            file.readText()
                        } catch (e: IOException) {
                            // Read errors skip just this file; parse failures are dropped the same
                            // way by getOrNull below, so one bad file never blocks the rest.
                            return@mapNotNull null
                        }
                        // The stored file name is the one found on disk, which delete later uses
                        // to remove that exact file.
                        CreatorSeals.parseDropEffect(text).getOrNull()?.let { UserEffect(file.name, it) }
                    }
                },
            ).also { state = it }
        }
    }

    companion object {
        /** Built-in effects: hand-placed specs, one per default filter type, the text-replacement
         * presets, the dynamics presets and the labelled censor styles. */
        val BUILT_INS: List<DropEffectFile> = run {
            // with(ProfileMerge) lets builtIn be called unqualified while the hand-placed list is
            // built.
            val hand = with(ProfileMerge) {
                listOf(
                    builtIn("hypno_spiral", EffectSpec.HypnoSpiral()),
                    builtIn("hypno_rings", EffectSpec.HypnoRings()),
                    builtIn("hypno_vortex", EffectSpec.HypnoVortex()),
                    builtIn("hypno_pinwheel", EffectSpec.HypnoPinwheel()),
                    builtIn("screen_noise", EffectSpec.ScreenNoise()),
                    builtIn("glitch", EffectSpec.Glitch()),
                    builtIn("chromatic_aberration", EffectSpec.ChromaticAberration()),
                    builtIn("vhs", EffectSpec.Vhs()),
                    builtIn("scramble", EffectSpec.Scramble()),
                    builtIn("pixelate", EffectSpec.Pixelate()),
                    builtIn("blur", EffectSpec.Blur()),
                    builtIn("black_bar", EffectSpec.BlackBar()),
                    builtIn("redacted_bar", EffectSpec.RedactedBar()),
                    builtIn("locked", EffectSpec.Locked()),
                    builtIn("clear", EffectSpec.Clear()),
                    builtIn("countdown", EffectSpec.Countdown()),
                    builtIn("type_to_unlock", EffectSpec.TypeToUnlock()),
                    builtIn(
                        "write_lines",
                        EffectSpec.WriteLines(
                            "pixel",
                            listOf("i will behave"),
                            "task",
                            10,
                            false,
                            "off",
                            HexColor("#0a081099"),
                            24f,
                            HexColor("#ffffff"),
                        ),
                    ),
                    builtIn("dvd_video", EffectSpec.DvdVideo()),
                    builtIn("flash_card", EffectSpec.FlashCard()),
                    builtIn("glitch_image", GlitchImageSpec()),
                    builtIn("image_overlay", EffectSpec.ImageOverlay()),
                    builtIn("screen_shutdown", EffectSpec.ScreenShutdown()),
                    builtIn("tunnel_vision", EffectSpec.TunnelVision()),
                    builtIn("double_vision", EffectSpec.DoubleVision()),
                    builtIn("word_rain", EffectSpec.WordRain()),
                    builtIn("heartbeat", EffectSpec.Heartbeat()),
                    builtIn("strobe_clear", EffectSpec.StrobeClear()),
                    builtIn("on_screen_display", EffectSpec.OnScreenDisplay()),
                )
            }

            // Order here fixes built-in order in the effects flow: hand-placed specs, then default
            // filters minus text replacement and text dynamics (named by type), then two
            // text-replacement presets, one per dynamics preset and one per censor style.
            hand +
                FilterSpec.defaults
                    .filter { it !is TextReplacementSpec && it !is TextDynamicsSpec }
                    .map { spec -> ProfileMerge.builtIn(spec.type, spec) } +
                listOf(
                    ProfileMerge.builtIn(
                        name = "font_replace",
                        spec = TextReplacementSpec(),
                    ),
                    ProfileMerge.builtIn(
                        name = "flash_replace",
                        spec = TextReplacementSpec(ReplacementMode.Font, ReplacementFont.Sans),
                    ),
                ) +
                DynamicsPreset.entries.map { preset ->
                    ProfileMerge.builtIn(
                        name = preset.id,
                        spec = TextDynamicsSpec(preset = preset),
                    )
                } +
                // One built-in per labelled censor style.
                CensorStyle.entries.map { style ->
                    ProfileMerge.builtIn(
                        name = style.id,
                        spec = LabelledCensorSpec(
                            style = style,
                            phrases = LABELLED_DEFAULT_TEXT,
                            titles = listOf(
                                "Access denied",
                                "Attention required",
                                "View blocked",
                                "Access denied",
                                "View blocked",
                            ),
                            buttons = listOf("OK", "I submit", "Cancel", "Retry"),
                            font = "sans",
                            textColour = HexColor("#ffffff"),
                            colour = HexColor("#b48cf0"),
                            HexColor("#0c0914"),
                            1f,
                            18f,
                            1f,
                            35f,
                            1f,
                            glow = 0.65f,
                            glowWidth = 18f,
                            shadow = true,
                            cycle = true,
                        ),
                    )
                }
        }

        /** Built-in effect names in one place for the [save]/[delete] guards. */
        val BUILT_IN_NAMES: Set<String> = BUILT_INS.map { it.name }.toSet()

        /** Built-ins whose names a user effect may already own; such a user effect can still be
         * saved and deleted. */
        val LATE_BUILT_INS: Set<String> = FilterSpec.ids + "write_lines"
    }
}
