package com.ixlaren.drop.data

import androidx.datastore.preferences.core.intPreferencesKey
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.CensorStyle
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.DropEffectFile
import com.ixlaren.drop.core.model.DropJson
import com.ixlaren.drop.core.model.EffectIds
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.Escalation
import com.ixlaren.drop.core.model.LabelledCensorSpec
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.Phrase
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.ProfileBundle
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.core.model.TimeoutScopeKind
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.core.model.effectNamed
import com.ixlaren.drop.core.model.toSpec
import com.ixlaren.drop.core.model.withKnobs
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Creator seal verification and seal invalidation, plus file, media and
 * effect helpers.
 */
object CreatorSeals {

/** Starter profile: two levels, a manual "Drop now" rule and the raven_drop preset. */
fun defaultProfile(): Profile = Profile(
    levels = listOf(
        Level(
            id = "surface",
            name = "Surface",
            rules = listOf(
                Rule(
                    id = "hypno-spiral",
                    name = "Hypno spiral",
                    trigger = Trigger.Text(listOf(Phrase.fuzzy("hypno"))),
                    steps = listOf(
                        DoStep.ApplyEffect("hypno_spiral", Scope.WholeScreen),
                        DoStep.Timeout(TimeoutScopeKind.ThisRule, 40_000),
                    ),
                    lifetime = Lifetime.For(5_000),
                ),
                Rule(
                    id = "sleep-flash",
                    name = "Sleep flash",
                    trigger = Trigger.Text(listOf(Phrase.fuzzy("sleep"))),
                    steps = listOf(
                        DoStep.FlashScreen(400, "SLEEP"),
                        DoStep.Timeout(TimeoutScopeKind.AllEffects, 5_000),
                    ),
                ),
            ),
            escalation = Escalation(triggers = 3, withinMs = 60_000),
        ),
        Level(
            id = "under",
            name = "Under",
            rules = listOf(
                Rule(
                    id = "deeper",
                    name = "Deeper",
                    trigger = Trigger.LevelEntered(),
                    steps = listOf(DoStep.FlashScreen(300, "DEEPER")),
                ),
            ),
            decayAfterMs = 300_000,
        ),
    ),
    manualEffects = listOf(
        Rule(
            id = "drop-now",
            name = "Drop now",
            trigger = Trigger.Manual,
            steps = listOf(DoStep.ApplyEffectSet("raven_drop")),
            lifetime = Lifetime.TurnedOff,
        ),
    ),
    effectSets = mapOf(
        "raven_drop" to listOf(
            DoStep.FlashScreen(400, "SLEEP"),
            DoStep.Wait(2_000),
            DoStep.ApplyEffect("hypno_spiral", Scope.WholeScreen),
        ),
    ),
)

/** Verifies a bundle's wire text against its creator seal; a var so it can be swapped. */
@Volatile
var check: (String) -> CreatorUnlock? = { json ->
    uniffi.drop_ffi.verifyCreatorSeal(json)?.let {
        CreatorUnlock(it.creatorId, it.creator)
    }
}

/** The last bundle verified and its verdict. */
@Volatile
var last: Pair<ProfileBundle, CreatorUnlock?>? = null

/** A bundle's structural verdict: `null` when it carries no seal at
 *  all or when this build rejects the seal, the unlock otherwise.
 *  The last verdict is reused while the very same bundle instance is asked again. */
fun verify(bundle: ProfileBundle): CreatorUnlock? {
    // A bundle without a seal returns before the cache is read or written, so it never displaces
    // the cached verdict.
    if (bundle.meta.creatorSeal == null) return null
    // Matches by identity, so an equal but distinct instance is verified again. A cached null
    // verdict is returned as well.
    last?.let { (b, u) -> if (b === bundle) return u }
    // Presets are emptied before the text is built, so the seal covers everything but presets.
    // Editing only presets keeps the verdict.
    val u = check.invoke(bundle.copy(assets = emptyMap()).toText())
    // Only one bundle is remembered, and verifying another replaces it. Nothing locks the read and
    // write, so two threads may both call check for the same bundle.
    last = bundle to u
    return u
}

/**
 * Drops the creator seal from [after] when [before] carried a valid seal
 * and [after] no longer verifies.
 */
fun settle(before: ProfileBundle, after: ProfileBundle): ProfileBundle =
    if (verify(before) != null && verify(after) == null) {
        // Only the seal is cleared; the edited content stays.
        after.copy(meta = after.meta.copy(creatorSeal = null))
    } else {
        // If before had no valid seal, after comes back as it is, even with a seal that fails to
        // verify.
        after
    }

/** "14.2 MB" / "900 KB" / "3 bytes". */
fun formatBytes(bytes: Long): String = when {
    // Decimal units with one decimal: 14_200_000 gives "14.2 MB". Format uses the default locale,
    // so the decimal mark may be a comma.
    bytes >= 1_000_000_000 -> "%.1f GB".format(bytes / 1e9)
    bytes >= 1_000_000 -> "%.1f MB".format(bytes / 1e6)
    // Integer division truncates: 1_999 gives "1 KB".
    bytes >= 1_000 -> "${bytes / 1_000} KB"
    // Zero and negative sizes fall through to the plural form.
    bytes == 1L -> "1 byte"
    else -> "$bytes bytes"
}

/**
 * Filesystem-safe file name: reduced to its last path component, control
 * characters and `:*?"<>|` replaced, whitespace trimmed, leading dots
 * dropped, clamped to 120 characters. May come back empty.
 */
fun sanitizeFileName(name: String): String {
    // Both separators are cut, so "a/b\\c" keeps only "c".
    val leaf = name.substringAfterLast('/').substringAfterLast('\\')
    return leaf
        .replace(Regex("[\\x00-\\x1f:*?\"<>|]"), "_")
        .trim()
        .trimStart('.')
        .take(120)
}

/**
 * Moves the manual-trigger rules out of the levels into the profile's
 * manual effects; the first rule with a given id wins across the levels
 * and the old list. A profile without manual rules comes back unchanged.
 */
internal fun hoistManualEffects(p: Profile): Profile {
    // Hoisted rules keep level order and rule order.
    val manual = p.levels.flatMap { l -> l.rules.filter { it.trigger is Trigger.Manual } }
    // Returns the same instance, so duplicate ids already in manualEffects are left alone here.
    if (manual.isEmpty()) return p
    // seen.add is false for a repeated id, so the first one wins. The old list comes first, so its
    // rules beat level rules with the same id.
    val seen = mutableSetOf<String>()
    return p.copy(
        levels = p.levels.map { l -> l.copy(rules = l.rules.filter { it.trigger !is Trigger.Manual }) },
        manualEffects = (p.manualEffects + manual).filter { seen.add(it.id) },
    )
}

/** The string "name" of a JSON object, or null. */
fun effectName(element: JsonElement): String? =
    (((element as? JsonObject)?.get("name")) as? JsonPrimitive)
        ?.takeIf { it.isString }
        ?.content

/** Bundles ordered by lower-cased display title, then by id. */
fun sortedForList(list: List<ProfileBundle>): List<ProfileBundle> =
    list.sortedWith(
        compareBy(
            { it.meta.displayTitle().lowercase() },
            { it.meta.id },
        ),
    )

/** Size of a file, or of all files below a directory. */
fun totalBytes(file: File): Long =
    if (file.isDirectory) {
        // Only regular files are summed; an empty directory gives 0.
        file.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    } else {
        file.length()
    }

/** An int-backed settings field. */
fun int_(
    name: String,
    get: (SettingsRepository.Settings) -> Int,
    set: (SettingsRepository.Settings, Int) -> SettingsRepository.Settings,
) = SettingsRepositoryImpl.Field(intPreferencesKey(name), get, set)

/** Media kind by file extension; null when neither audio nor image. */
fun kindOf(name: String): MediaAssets.Kind? {
    // A name without a dot gives an empty extension. "a.tar.gz" gives "gz".
    val ext = name.substringAfterLast('.', "").lowercase()
    return when {
        // Audio is checked first, so an extension in both sets counts as audio.
        ext in MediaAssets.AUDIO_EXT -> MediaAssets.Kind.Audio
        ext in MediaAssets.IMAGE_EXT -> MediaAssets.Kind.Image
        else -> null
    }
}

/** Replaces [to] with [from], atomically where the file system allows it. */
fun moveAtomically(from: File, to: File) {
    try {
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } catch (e: AtomicMoveNotSupportedException) {
        // The fallback is not atomic. Across file systems it copies and deletes, so [to] may be
        // briefly absent or incomplete. Other IOExceptions propagate.
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}

/** Decodes a .dropeffect file, failing when it has no name or an effect type this build can't render. */
fun parseDropEffect(text: String): Result<DropEffectFile> = runCatching {
    val file = try {
        DropJson.decodeFromString(DropEffectFile.serializer(), text)
    } catch (e: SerializationException) {
        // Rewrapped so decode errors and the checks below fail the Result with the same exception
        // type.
        throw IllegalArgumentException("Not a .dropeffect file.", e)
    }
    // A whitespace-only name counts as no name.
    require(!file.name.isBlank()) { "Effect file has no name" }
    require(file.toSpec() != null) { "Unknown effect type \"${file.type}\": this app version cannot render it" }
    file
}

/** Encodes a .dropeffect file. */
fun encodeDropEffect(effect: DropEffectFile): String =
    DropJson.encodeToString(DropEffectFile.serializer(), effect)
}
