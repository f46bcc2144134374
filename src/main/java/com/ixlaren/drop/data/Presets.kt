package com.ixlaren.drop.data

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Profile
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/**
 * The stock combos the wearer can pick from, with their starter phrase lists.
 */
object Presets {
    /**
     * Which runtime condition a preset needs before it does anything.
     */
    enum class Needs { None, Nsfw, Text }

    /**
     * @param readback the plain-language "when ... → what" translation
     *   of this preset.
     */
    data class Preset(
        val id: String,
        val title: String,
        val description: String,
        val readback: String,
        val needs: Needs = Needs.None,
        val defaultOn: Boolean = false,
        /** Whether this preset comes with a phrase list. */
        val phrases: Boolean = false,
    )

    /** What adding combos did, or why it was refused. */
    sealed interface AddResult {
        data class Added(val phrases: List<String>) : AddResult
        data class Refused(val why: String) : AddResult
    }

    /** The read-back line for the OCR sleep flash, built from the wearer's word. */
    fun sleepReadback(word: String): String =
        "text “${word.trim().ifEmpty { "sleep" }}” → Flash SLEEP for 0.5s"

    /**
     * The ids of the presets with `phrases = true` are the keys of `defaultPhrases`.
     */
    val all = listOf(
        Preset(
            "nsfw-pixelate",
            "Censor porn",
            "pixelates nudity where it appears",
            "NSFW → Pixelate, while detected",
            Needs.Nsfw,
            defaultOn = true,
        ),
        Preset(
            "ocr-redact",
            "Hypno Sleep",
            "SLEEP flashes when you see the word on screen",
            sleepReadback("sleep"),
            Needs.Text,
            defaultOn = true,
        ),
        Preset(
            "hypno-timer",
            "Random Spiral",
            "a spiral displayed for 20s, every 15 minutes",
            "every 15 minutes → Spiral for 20s",
        ),
        Preset(
            "hypno-ambient",
            "Always-on Spiral",
            "a faint spiral displayed the whole session",
            "session starts → Spiral at 5%, until turned off",
        ),
        Preset(
            "unlock-affirm",
            "Unlock Affirmations",
            "every 10 to 20 minutes the screen is censored until you type an affirmation",
            "every 10 to 20 minutes → Type to unlock",
            phrases = true,
        ),
        Preset(
            "flash-affirm",
            "Flash Affirmations",
            "an affirmation flashes white on black for 0.2s, every 15 to 45 minutes",
            "every 15 to 45 minutes → Flash card for 0.2s",
            phrases = true,
        ),
    )

    /**
     * Must stay below `all`, because object properties initialise in order and `all` would still
     * be null here. With the list as shown this gives {"nsfw-pixelate", "ocr-redact"}.
     */
    val defaultChosen = all.filter { it.defaultOn }.map { it.id }.toSet()

    /**
     * Starter phrase lists keyed by the id of the preset that uses them.
     */
    val defaultPhrases: Map<String, List<String>> = mapOf(
        "unlock-affirm" to listOf(
            "I am a good toy",
            "I will drink water",
            "I will stretch",
            "I will sit up straight",
            "Good toys obey",
        ),
        "flash-affirm" to listOf(
            "You are a good toy",
            "good toys obey",
            "sit up straight",
            "drink water",
        ),
    )

    /** The stock `sleep-flash` rule from the shipped default profile. */
    val stockSleep by lazy {
        // `first` throws NoSuchElementException if the default profile has no `sleep-flash` rule.
        // A failed lazy init is retried on the next access.
        CreatorSeals.defaultProfile().levels.flatMap { it.rules }
            .first { it.id == "sleep-flash" }
    }

    /** Ids of the stock drop rules. */
    val DROP_RULE_IDS = listOf("drop-now", "raven-drop")

    /** The id of the first manual rule that is a stock drop rule, or null. */
    fun dropRuleIn(profile: Profile): String? =
        profile.manualEffects.firstOrNull { it.id in DROP_RULE_IDS }?.id

    /**
     * The spiral preset applied to [profile]: the stock drop rule and its sequence from the
     * shipped default profile, added where the profile has no drop rule yet. Null stays null.
     */
    fun withSpiral(profile: Profile?): Profile? {
        val p = profile ?: return null
        if (dropRuleIn(p) != null) return p
        val stock = CreatorSeals.defaultProfile()
        // The profile's own sequences win a name clash.
        return p.copy(
            manualEffects = p.manualEffects + stock.manualEffects.filter { it.id in DROP_RULE_IDS },
            effectSets = stock.effectSets + p.effectSets,
        )
    }

    /** The phrase list of the rule [ruleId] in the profile's first level.
     * Null when the rule is missing, carries no list, or the list is empty. */
    fun phrasesIn(profile: Profile, ruleId: String): List<String>? {
        val appLevel = profile.levels.firstOrNull()
        // Only the first level is searched, and the first rule with a matching id wins.
        val rule = appLevel?.rules?.firstOrNull { it.id == ruleId } ?: return null
        // Only the first ApplyEffect step is read; later ones are ignored.
        val effect = rule.steps.filterIsInstance<DoStep.ApplyEffect>().firstOrNull()
        val json = effect?.style ?: return null
        // `as?` turns a "phrases" value that is not an array into null instead of throwing.
        val phrases = json["phrases"] as? JsonArray ?: return null
        // Entries that are not JSON strings (numbers, booleans, JsonNull, objects) are dropped.
        // For example, ["Drink ", 3, "drink"] becomes ["Drink"].
        val raw = phrases.mapNotNull {
            (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
        }
        // Non-blank, trimmed, <= 64 chars, at most 20 after de-dupe
        // (case-insensitive, first casing wins).
        return raw.mapNotNull { it.trim().take(64).ifEmpty { null } }
            .distinctBy { it.lowercase() }
            .take(20).ifEmpty { null }
    }

    /**
     * This builds the array of JSON strings that `phrasesIn` reads back.
     */
    fun strings(items: List<String>) = JsonArray(items.map { JsonPrimitive(it) })
}
