/*
 * Helpers around a profile bundle, which is a `.subcontrol` JSON document. parseBundle reads the
 * root object and rejects any format above 5. It reads `meta` through ProfileMeta.fromJson and the
 * loose sections through str and bad, then decodes `profile` with its serializer and returns the
 * normalized bundle. Shape errors thrown as BundleShapeException end up as BundleError.Json, and
 * profile decoding errors end up as BadProfile. requiredFormat works the other way: it re-encodes
 * the profile and walks it, together with the packed effects, to find the lowest format that can
 * hold them. The other helpers turn effect overrides on or off and build filter specs from loose
 * `params` objects.
 */
package com.ixlaren.drop.core.model

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlin.math.max
import kotlin.math.min

/** Orders keys by their UTF-8 bytes, compared unsigned. */
@JvmField
val UTF8_ORDER: Comparator<String> =
    Comparator { a, b ->
        val x = a.encodeToByteArray()
        // Both keys are encoded anew on every comparison, so sorting n keys encodes about n log n
        // strings.
        val y = b.encodeToByteArray()
        for (i in 0 until min(x.size, y.size)) {
            // Masking with 0xFF compares bytes as 0..255, so non-ASCII sorts after ASCII: "é"
            // starts with byte 0xC3, which is 195 unsigned and is above 'z' at 122, though it is
            // negative as a signed byte.
            val c = (x[i].toInt() and 0xFF) - (y[i].toInt() and 0xFF)
            if (c != 0) return@Comparator c
        }
        // When one key is a prefix of the other, the shorter one comes first: "ab" against "abc"
        // gives 2 - 3 = -1.
        x.size - y.size
    }

/** Copies the entries of [from] into [into] in [UTF8_ORDER], leaving out the keys in [skip]. */
internal fun putSorted(
    into: LinkedHashMap<String, JsonElement>,
    from: Map<String, JsonElement>,
    skip: Set<String>,
) {
    // Inserting in sorted order makes the LinkedHashMap iterate in that order, but a key already
    // in [into] keeps its earlier position when its value is replaced.
    for (key in from.keys.sortedWith(UTF8_ORDER).filter { it !in skip }) {
        into[key] = from.getValue(key)
    }
}

/** The same object with its keys in [UTF8_ORDER]. */
internal fun sortedObject(map: Map<String, JsonElement>): JsonObject =
    JsonObject(map.keys.sortedWith(UTF8_ORDER).associateWith { map.getValue(it) })

/**
 * Returning Nothing lets this stand on the right of `?:`; parseBundle catches the exception and
 * reports its detail as a JSON error.
 */
private fun bad(message: String): Nothing = throw BundleShapeException(message)

fun bundleFileName(id: String): String = "$id.subcontrol"

/**
 * A new profile starts with its created and updated times both set to [now].
 */
fun ProfileMeta.Companion.create(
    id: String,
    title: String,
    now: String,
): ProfileMeta = ProfileMeta(id = id, title = title, createdAt = now, updatedAt = now)

fun List<DropEffectFile>.effectNamed(name: String): DropEffectFile? = EffectIds.find(this, name) { it.name }

/**
 * Turns the named effects back on: their `enabled: false` override goes, and the
 * override itself once nothing else is left in it. Returns [overrides] itself when
 * nothing changed.
 */
fun enableEffectsIn(
    overrides: Map<String, JsonElement>,
    names: Set<String>,
): Map<String, JsonElement> {
    // An empty name set returns the same map instance without copying it.
    if (names.isEmpty()) return overrides
    // The copy is made only when the first change is found, so callers get [overrides] itself back
    // when nothing matched.
    var out: LinkedHashMap<String, JsonElement>? = null
    for (name in names) {
        // Names that are absent, or whose override is not an object, are skipped.
        val entry = overrides[name] as? JsonObject ?: continue
        // Only an explicit boolean false counts; a missing, true or non-boolean `enabled` leaves
        // the entry alone.
        if ((entry["enabled"] as? JsonPrimitive)?.booleanOrNull != false) continue
        val copy = out ?: LinkedHashMap(overrides).also { out = it }
        // For example {"enabled":false,"amount":0.5} becomes {"amount":0.5}, while
        // {"enabled":false} alone removes the whole entry.
        val rest = entry - "enabled"
        if (rest.isEmpty()) {
            copy.remove(name)
        } else {
            copy[name] = JsonObject(rest)
        }
    }
    return out ?: overrides
}

fun TextMaskFilter.evaluate(
    nowMs: Long,
    startMs: Long,
    textPx: Float,
): DecorationFrame =
    when (this) {
        is FilterSpec.TextDecoration -> this.evaluate(nowMs, startMs, textPx)
        is FilterSpec.TextAdjustment -> {
            // Amount, preset and speed are all read from the bounded copy, not from the raw
            // fields.
            val adjustment = bounded()
            val amount = adjustment.amount
            // Zero amount gives a default DecorationFrame, whatever the preset.
            if (amount == 0f) {
                DecorationFrame()
            } else {
                when (adjustment.preset) {
                    AdjustmentPreset.Blur -> {
                        // Unknown or broken sizes blur as if the text were 24px.
                        val size = textPx.takeIf { it.isFinite() }?.coerceAtLeast(1f) ?: 24f
                        // At 48px and amount 1 this gives min(48, 96) * 0.2 / 48 = 0.2. At 200px
                        // it gives 96 * 0.2 / 200 = 0.096, so the product of the result and size
                        // stays at most 19.2 * amount.
                        DecorationFrame(foregroundBlur = min(size, 96f) * (amount * 0.2f) / size)
                    }
                    // An amount of 0.3 gives an opacity of 0.7.
                    AdjustmentPreset.Dim -> DecorationFrame(foregroundOpacity = 1f - amount)
                    // Italics slants the text as a synthetic italic does (skew -0.25 at full amount).
                    AdjustmentPreset.Italics -> DecorationFrame(shear = -0.25f * amount)
                    // FadeOut is evaluated as a Conceal decoration with the same amount and speed.
                    // This is why `animated` treats only FadeOut among the adjustments as changing
                    // over time.
                    AdjustmentPreset.FadeOut ->
                        FilterSpec.TextDecoration(DecorationPreset.Conceal, amount, adjustment.speed)
                            .evaluate(nowMs, startMs, textPx)
                }
            }
        }
    }

fun TextDynamicsSpec.Companion.from(params: JsonObject): TextDynamicsSpec {
    // An unknown or missing preset id falls back to Physics.
    val preset =
        DynamicsPreset.entries.firstOrNull { it.id == (params["preset"] as? JsonPrimitive)?.contentOrNull }
            ?: DynamicsPreset.Physics
    // Missing or non-numeric amount and speed default to 1, but NaN or infinite values become 0
    // below.
    val amount = (params["amount"] as? JsonPrimitive)?.floatOrNull ?: 1f
    val speed = (params["speed"] as? JsonPrimitive)?.floatOrNull ?: 1f
    val floor = (params["floor"] as? JsonPrimitive)?.booleanOrNull ?: false
    // Amount is clamped to 0..1 and speed to 0..3, so an amount of 2.5 becomes 1.
    return TextDynamicsSpec(
        preset,
        amount.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f,
        speed.takeIf { it.isFinite() }?.coerceIn(0f, 3f) ?: 0f,
        floor,
    )
}

internal fun ProfileMeta.Companion.fromJson(e: JsonElement): ProfileMeta {
    val o = e as? JsonObject ?: throw BundleShapeException("meta is not an object")

    // A missing or null source is no source at all.
    fun source(key: String): MarketSource? {
        // A missing key and a JSON null are both treated as no source.
        val element = o[key]?.takeIf { it !is JsonNull } ?: return null
        val path = "meta.$key"
        val m = element as? JsonObject ?: throw BundleShapeException("$path is not an object")
        // A missing listing_id or version becomes "", but a non-string value throws, with the path
        // named in the message.
        return MarketSource(str(m, "listing_id", path), str(m, "version", path))
    }

    // Missing string fields become "" through str; any non-string value, null included, is
    // refused.
    val id = str(o, "id", "meta")
    val title = str(o, "title", "meta")
    val description = str(o, "description", "meta")
    val creator = str(o, "creator", "meta")
    // The default "1.0.0" applies only when the key is absent; "version": null fails as not a
    // string.
    val version = if (o.containsKey("version")) str(o, "version", "meta") else "1.0.0"
    val createdAt = str(o, "created_at", "meta")
    val updatedAt = str(o, "updated_at", "meta")
    val market = source("market")
    val publishedAs = source("published_as")
    // A null nsfw_model reads as null; any other value must be a string.
    val nsfwModel = o["nsfw_model"]?.takeIf { it !is JsonNull }?.let { str(o, "nsfw_model", "meta") }
    // creator_seal is kept as a raw element of any shape.
    val creatorSeal = o["creator_seal"]?.takeIf { it !is JsonNull }
    // Fields this build does not know are kept as they are.
    val extra = o.filterKeys { it !in ProfileMeta.META_KEYS }
    return ProfileMeta(
        id,
        title,
        description,
        creator,
        version,
        createdAt,
        updatedAt,
        market,
        publishedAs,
        nsfwModel,
        creatorSeal,
        extra,
    )
}

/** Does this filter change over time? */
val FilterSpec.animated: Boolean
    get() =
        when (this) {
            is TextDynamicsSpec -> bounded().let { it.amount > 0f && it.speed > 0f }
            is TextReplacementSpec -> config().animated
            is FilterSpec.TextAdjustment ->
                bounded().let { it.amount > 0f && it.speed > 0f && it.preset == AdjustmentPreset.FadeOut }
            is FilterSpec.TextDecoration -> bounded().let { it.amount > 0f && it.speed > 0f && it.preset.animated }
            is FilterSpec.Sway -> angle > 0f && speed > 0f
            is FilterSpec.Jitter -> amount > 0f && rate > 0f
            is FilterSpec.Hypnosis -> amount > 0f && speed > 0f
            else -> false
        }

/** Does this filter leave the picture as it is? */
val FilterSpec.neutral: Boolean
    get() =
        when (this) {
            is TextDynamicsSpec -> bounded().let { it.amount == 0f || it.speed == 0f }
            is TextReplacementSpec -> bounded().amount == 0f
            is TextMaskFilter -> !amount.isFinite() || amount <= 0f
            is FilterSpec.ColorCorrection ->
                brightness == 1f && contrast == 1f && saturation == 1f && tint_strength == 0f
            is FilterSpec.Glow -> strength == 0f
            is FilterSpec.Sway -> angle == 0f || speed == 0f
            is FilterSpec.Jitter -> amount == 0f || rate == 0f
            is FilterSpec.Hypnosis ->
                amount == 0f && main_blur == 0f && echo_opacity == 0f && tint_strength == 0f
        }

/** The effect set a step names, if any. */
val DoStep.setRef: String?
    get() =
        when (this) {
            is DoStep.ApplyEffectSet -> set
            is DoStep.Goto -> set
            else -> null
        }

/** The trigger a check looks at, if any. */
val Test.what: Trigger?
    get() =
        when (this) {
            is Test.Seen -> what
            is Test.Present -> what
            is Test.Var, is Test.Chance -> null
        }

/**
 * Only an explicit boolean false disables; a null override or a missing or non-boolean `enabled`
 * counts as enabled.
 */
fun isEnabled(override: JsonObject?): Boolean = (override?.get("enabled") as? JsonPrimitive)?.booleanOrNull != false

/** 1 to 64 characters, each a hex digit or `-`. */
fun isSafeProfileId(id: String): Boolean =
    id.length in 1..64 && id.all { it == '-' || it.isDigit() || it.lowercaseChar() in 'a'..'f' }

/** Read a `.subcontrol` file's text into a [ProfileBundle]. A leading UTF-8 BOM is ignored. */
fun parseBundle(text: String): BundleParse {
    val root =
        try {
            // Only one leading BOM is stripped before parsing.
            DropJson.parseToJsonElement(text.removePrefix("\uFEFF"))
        } catch (e: SerializationException) {
            // Both exception types give the same Json error, with a fixed text when the exception
            // has no message.
            return BundleParse.Fail(BundleError.Json(e.message ?: "unreadable JSON"))
        } catch (e: IllegalArgumentException) {
            return BundleParse.Fail(BundleError.Json(e.message ?: "unreadable JSON"))
        }
    val o = root as? JsonObject ?: return BundleParse.Fail(BundleError.Json("expected a JSON object"))
    // `profile` is checked before `format`, so a newer file that lacks `profile` reports the
    // missing field rather than NewerFormat.
    val profileJson = o["profile"] ?: return BundleParse.Fail(BundleError.Json("missing field `profile`"))
    val format: Int
    val meta: ProfileMeta
    val overrides: Map<String, JsonElement>
    val effects: List<JsonElement>
    val assets: Map<String, String>
    try {
        // A missing format means 1; a value that is not an integer, such as 2.5, becomes a shape
        // error.
        format = o["format"]?.let { (it as? JsonPrimitive)?.intOrNull ?: bad("`format` is not a number") } ?: 1
        // Only an upper bound is enforced; a format of 0 or below passes.
        if (format > 5) {
            return BundleParse.Fail(
                BundleError.NewerFormat(
                    "made by a newer version of Sub Control (format $format, this build reads 5). Update Sub Control to open it",
                ),
            )
        }
        // A missing meta gives ProfileMeta(), but "meta": null fails with "meta is not an object".
        meta = o["meta"]?.let { ProfileMeta.fromJson(it) } ?: ProfileMeta()
        // Override values are kept as raw elements without checking their shape.
        overrides =
            o["effect_overrides"]?.let { (it as? JsonObject ?: bad("`effect_overrides` is not an object")).toMap() }
                ?: emptyMap()
        effects = o["effects"]?.let { (it as? JsonArray ?: bad("`effects` is not an array")).toList() } ?: emptyList()
        assets =
            o["assets"]?.let { element ->
                val files = element as? JsonObject ?: bad("`assets` is not an object")
                // Each asset value must be a string, otherwise the error names `assets.<key>`.
                files.keys.associateWith { str(files, it, "assets") }
            } ?: emptyMap()
    } catch (e: BundleShapeException) {
        // Every shape error raised in the block above comes out as a Json error carrying its
        // detail.
        return BundleParse.Fail(BundleError.Json(e.detail))
    }
    val profile =
        try {
            // The profile is decoded only after the other sections pass, and decoding failures are
            // reported as BadProfile instead.
            DropJson.decodeFromJsonElement(Profile.serializer(), profileJson)
        } catch (e: SerializationException) {
            return BundleParse.Fail(
                BundleError.BadProfile(
                    "this profile uses something this version of Sub Control doesn't know: " +
                        (e.message ?: "unreadable profile"),
                ),
            )
        } catch (e: IllegalArgumentException) {
            return BundleParse.Fail(
                BundleError.BadProfile(
                    "this profile uses something this version of Sub Control doesn't know: " +
                        (e.message ?: "unreadable profile"),
                ),
            )
        }
    // Top level keys this build does not know are carried through untouched.
    val extra = o.filterKeys { it !in ProfileBundle.BUNDLE_KEYS }
    return BundleParse.Ok(ProfileBundle(format, meta, profile, overrides, effects, assets, extra).normalized())
}

/** Every effect the profile's steps apply, from levels, manual effects and effect sets. */
fun ProfileBundle.referencedEffectIds(): Set<String> {
    // Steps are gathered from every level rule, every manual effect and every effect set.
    val steps =
        profile.levels.flatMap { level -> level.rules.flatMap { it.steps } } +
            profile.manualEffects.flatMap { it.steps } +
            profile.effectSets.values.flatten()
    // Only ApplyEffect steps at this level are collected, and duplicates collapse in the set.
    return steps.filterIsInstance<DoStep.ApplyEffect>().map { it.effect }.toSet()
}

/** The lowest bundle format that can hold everything this bundle uses. */
fun ProfileBundle.requiredFormat(): Int {
    val profile = profile
    // Effect name to effect type, for the effects packed in the bundle.
    val typesByName =
        effects
            .mapNotNull { element ->
                val o = element as? JsonObject ?: return@mapNotNull null
                // Packed effects without a string type or name are left out of the lookup. When
                // two share a name, toMap keeps the later one.
                val type = (o["type"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                val name = (o["name"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                name to type
            }.toMap()

    fun typeFormat(type: String?): Int {
        // A string found in FilterSpec.builtinTypes is replaced by the value stored there;
        // otherwise the string is used as it is.
        val t = type?.let { FilterSpec.builtinTypes[it] } ?: type
        // on_screen_display needs 4, glitch_image or a text-only type needs 3, a content type
        // needs 2, and anything else, null included, needs 1.
        return when {
            t == "on_screen_display" -> 4
            t == "glitch_image" || t in FilterSpec.textOnlyTypes -> 3
            t in FilterSpec.contentTypes -> 2
            else -> 1
        }
    }

    // Walks the JSON and takes the newest format any `effect` reference in it needs.
    fun required(element: JsonElement): Int =
        when (element) {
            is JsonObject -> {
                // An object's `effect` is looked up first as a packed effect name and otherwise
                // treated as a type. The result is then maxed with what its children need.
                val effect = (element["effect"] as? JsonPrimitive)?.contentOrNull
                max(typeFormat(effect?.let { typesByName[it] } ?: effect), element.values.maxOfOrNull { required(it) } ?: 1)
            }
            is JsonArray -> element.maxOfOrNull { required(it) } ?: 1
            else -> 1
        }

    // Only enabled packed effects contribute their nested `params.effects` arrays, so a disabled
    // container never raises the format.
    val nested =
        effects
            .asSequence()
            .mapNotNull { it as? JsonObject }
            .filter { isEnabled(it) }
            .mapNotNull { it["params"] as? JsonObject }
            .mapNotNull { it["effects"] as? JsonArray }
            .flatten()
    // The profile is re-encoded so the walk sees every `effect` reference, whatever model type
    // holds it.
    val profileFormat = required(DropJson.encodeToJsonElement(Profile.serializer(), profile))
    // Override keys are effect names; a key with no packed effect is tried as a type itself.
    val overridesFormat = effectOverrides.keys.maxOfOrNull { typeFormat(typesByName[it] ?: it) } ?: 1
    val effectsFormat =
        effects.maxOfOrNull { typeFormat(((it as? JsonObject)?.get("type") as? JsonPrimitive)?.contentOrNull) } ?: 1
    val rules = profile.levels.asSequence().flatMap { it.rules } + profile.manualEffects
    // Format 4 is needed if any variable is more than a plain number with no value and no text, if
    // any rule has an onlyIf gate, or if any step uses variables.
    val variablesFormat =
        if (profile.variables.values.any { !(it.format == VarFormat.Number && it.value == null && it.text == null) } ||
            rules.any { it.onlyIf != null } ||
            (rules.flatMap { it.steps } + profile.effectSets.values.asSequence().flatten()).any { usesVariables(it) }
        ) {
            4
        } else {
            1
        }
    // Any stopWhen on a level rule or a manual effect needs format 5.
    val stopFormat =
        if ((profile.levels.asSequence().flatMap { it.rules } + profile.manualEffects).any { it.stopWhen != null }) 5 else 1
    val nestedFormat = nested.maxOfOrNull { required(it) } ?: 1
    // The result is the largest of the six checks. For example, a glitch_image effect together
    // with a stopWhen gives max(3, 5) = 5.
    return maxOf(profileFormat, overridesFormat, effectsFormat, variablesFormat, stopFormat, nestedFormat)
}

/** The string at [key], "" when it is missing; anything but a string is refused. */
private fun str(
    o: JsonObject,
    key: String,
    path: String,
): String {
    // A missing key reads as ""; only a present key is type-checked.
    val element = o[key] ?: return ""
    val primitive = element as? JsonPrimitive ?: bad("$path.$key is not a string")
    // Numbers, booleans and null are all refused here, so "id": 5 fails with "meta.id is not a
    // string".
    if (!primitive.isString) bad("$path.$key is not a string")
    return primitive.content
}

/** Every check anywhere in the profile: rule gates, `if` steps and effect sets. */
fun Profile.tests(): Sequence<Test> =
    (levels.asSequence().flatMap { it.rules } + manualEffects)
        .flatMap { rule ->
            rule.onlyIf?.of.orEmpty().asSequence() +
                rule.steps.asSequence().filterIsInstance<DoStep.If>().flatMap { it.of }
        } +
        effectSets.values.asSequence().flatMap { steps ->
            steps.asSequence().filterIsInstance<DoStep.If>().flatMap { it.of }
        }

/**
 * Level rules count only when enabled and manual effects' triggers are not looked at, but a check
 * anywhere counts, on any rule.
 */
fun Profile.usesNsfw(): Boolean =
    levels.any { level -> level.rules.any { it.enabled && it.trigger is Trigger.Nsfw } } ||
        tests().any { it.what is Trigger.Nsfw }

fun Profile.usesText(): Boolean =
    levels.any { level -> level.rules.any { it.enabled && it.trigger is Trigger.Text } } ||
        tests().any { it.what is Trigger.Text }

/**
 * A step counts as using variables if it is a SetVar with text, a Goto with a set, or an If that
 * tests a Var with text.
 */
private fun usesVariables(step: DoStep): Boolean =
    when (step) {
        is DoStep.SetVar -> step.text != null
        is DoStep.Goto -> step.set != null
        is DoStep.If -> step.of.any { it is Test.Var && it.text != null }
        else -> false
    }

/** The override with `enabled` set; null once nothing is left in it. */
fun withEnabled(
    override: JsonObject?,
    enabled: Boolean,
): JsonObject? {
    // The override is copied, so the caller's object is never changed.
    val map = LinkedHashMap<String, JsonElement>(override ?: emptyMap())
    if (enabled) {
        map.remove("enabled")
    } else {
        map["enabled"] = JsonPrimitive(false)
    }
    // Re-enabling {"enabled":false} leaves nothing, so this returns null rather than an empty
    // object.
    return if (map.isEmpty()) null else JsonObject(map)
}

/**
 * A Goto without a set is returned unchanged, since there is no reference to rename.
 */
fun DoStep.withSetRef(to: String): DoStep =
    when (this) {
        is DoStep.ApplyEffectSet -> copy(set = to)
        is DoStep.Goto -> if (set != null) copy(set = to) else this
        else -> this
    }

fun TextReplacementSpec.Companion.from(params: JsonObject): TextReplacementSpec {
    fun text(key: String): String? = (params[key] as? JsonPrimitive)?.contentOrNull

    fun number(
        key: String,
        default: Float,
    ): Float = (params[key] as? JsonPrimitive)?.floatOrNull ?: default

    // An unknown mode falls back to Font and an unknown font to Serif, and the result is passed
    // through bounded().
    val mode = ReplacementMode.entries.firstOrNull { it.id == text("mode") } ?: ReplacementMode.Font
    val font = ReplacementFont.entries.firstOrNull { it.id == text("font") } ?: ReplacementFont.Serif
    return TextReplacementSpec(
        mode,
        font,
        text("replacement") ?: "dream",
        number("min_interval", 4f),
        number("max_interval", 8f),
        number("visible_for", 0.35f),
        number("amount", 1f),
    ).bounded()
}

fun GlitchImageSpec.Companion.from(p: JsonObject): GlitchImageSpec {
    fun number(
        key: String,
        default: Float,
    ): Float = (p[key] as? JsonPrimitive)?.floatOrNull ?: default

    // Without an asset list the built-in images are used.
    val assets =
        (p["assets"] as? JsonArray)?.mapNotNull { element ->
            (element as? JsonPrimitive)?.takeIf { it.isString }?.content
        } ?: GlitchImageSpec.DEFAULT_IMAGES.keys.toList()
    // A missing fit means "cover"; any primitive is accepted as text.
    val fit = (p["fit"] as? JsonPrimitive)?.content ?: "cover"
    // The defaults are waits of 5 to 12, visible times of 0.12 to 0.3 and an intensity of 0.4,
    // before validated() is applied.
    return GlitchImageSpec(
        assets,
        number("min_wait", 5f),
        number("max_wait", 12f),
        number("min_visible", 0.12f),
        number("max_visible", 0.3f),
        number("intensity", 0.4f),
        fit,
    ).validated()
}
