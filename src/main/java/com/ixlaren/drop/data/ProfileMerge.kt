package com.ixlaren.drop.data

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.DropEffectFile
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.ProfileBundle
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.enableEffectsIn
import com.ixlaren.drop.core.model.setRef
import com.ixlaren.drop.core.model.toParams
import com.ixlaren.drop.core.model.typeName
import com.ixlaren.drop.core.model.withSetRef

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import java.util.Locale

/**
 * Additively merges another profile into the current one.
 *
 * Nothing already present gets overwritten. Incoming levels land as new levels
 * alongside the existing ones; manual effects, sequences, zones, effect
 * overrides, effect definitions and assets are added where they are missing.
 *
 * The job here is therefore collision-avoidance, and it has two parts:
 *
 *  1. **Rename on hit.** An incoming `Intense` lands as `Intense (2)`, and the
 *     steps that raise to or time out into it are rewritten to match.
 *
 *  2. **Keep both versions of a sequence when its contents differ.** A
 *     same-named sequence with different steps arrives under a new name.
 */
object ProfileMerge {

    /** One choice, as the UI shows it. */
    data class Choice(val key: String, val label: String, val sub: String?)

    /** What an import changed. */
    data class Summary(
        val levels: Int,
        val rules: Int,
        val manual: Int,
        val sequences: Int,
        val effects: Int,
        val assets: Int,
        /** `(asked, landed)` for every sequence that arrived under a new name. */
        val renamedSequences: List<Pair<String, String>>,
        val renamedRules: List<Pair<String, String>>,
    ) {
        val changed: Boolean get() = levels + rules + manual + sequences + effects + assets > 0

        /**
         * count(1, "level") gives "1 level". Both 0 and 2 take the plural.
         */
        companion object {
            /** `n` followed by the noun, in its plural form unless `n` is 1. */
            fun count(n: Int, noun: String, plural: String = noun + "s"): String =
                "$n ${if (n != 1) plural else noun}"
        }
    }

    /**
     * The outcome of a merge.
     *
     * @param bundle   the whole post-import bundle.
     * @param summary  what landed.
     */
    data class Result(val bundle: ProfileBundle, val summary: Summary)

    /**
     * What the user chose to take from the offered bundle.
     *
     * Each set is a selection. `null` means "no selection was made" and takes
     * everything.
     */
    data class Picks(
        val rules: Set<String>?,
        val sequences: Set<String>?,
        val effects: Set<String>?,
    ) {
        companion object { val all = Picks(null, null, null) }
    }

    /** An effects-file entry for a built-in [EffectSpec]. */
    internal fun builtIn(name: String, spec: EffectSpec): DropEffectFile =
        DropEffectFile(typeName(spec), name, 1, spec.toParams())

    /** Declared effect names, in order and without repeats, as the picker offers them. */
    fun effectChoices(bundle: ProfileBundle): List<Choice> =
        bundle.effects.mapNotNull(::effectName).distinct()
            .map { Choice(it, it, null) }

    /** Every rule in the levels and the manual effects, with its level's name (or `manual`) as `sub`. */
    fun ruleChoices(bundle: ProfileBundle): List<Choice> {
        val p = bundle.profile
        // Choice keys are rule ids, which are what the rule picks are matched against.
        return p.levels.flatMap { level ->
            level.rules.map { Choice(it.id, it.name ?: it.id, level.name) }
        } + p.manualEffects.map { Choice(it.id, it.name ?: it.id, "manual") }
    }

    /** Every sequence, with how many steps it runs as `sub`. */
    fun sequenceChoices(bundle: ProfileBundle): List<Choice> =
        bundle.profile.effectSets.entries
            .map { (name, steps) -> Choice(name, name, "${steps.size} steps") }

    fun merge(target: ProfileBundle, incoming: ProfileBundle, picks: Picks = Picks.all): Result {
        val incoming = if (picks.rules == null && picks.sequences == null && picks.effects == null) {
            incoming
        } else {
            // Levels left without a picked rule are dropped, so no empty level is added. Manual
            // effects are filtered by the same rule picks.
            incoming.copy(
                profile = incoming.profile.copy(
                    levels = incoming.profile.levels.map { level ->
                        level.copy(rules = level.rules.filter { picks.rules?.contains(it.id) ?: true })
                    }.filter { it.rules.isNotEmpty() },
                    manualEffects = incoming.profile.manualEffects
                        .filter { picks.rules?.contains(it.id) ?: true },
                    effectSets = incoming.profile.effectSets
                        .filter { (name, _) -> picks.sequences?.contains(name) ?: true },
                ),
                effects = incoming.effects.filterNot { e ->
                    val name = effectName(e) ?: return@filterNot false
                    // Unnamed effects are always kept. With no effect selection, `null == false`
                    // is false, so named ones are kept too.
                    picks.effects?.contains(name) == false
                },
            )
        }

        val dst = target.profile
        val src = incoming.profile

        val existingLevels = dst.levels.map { it.id }.toMutableSet()
        val levelNames = mutableMapOf<String, String>()   // incoming id -> landed id
        for (l in src.levels) {
            val landed = if (l.id in existingLevels) {
                // The suffix counts up from 2: "Intense" becomes "Intense (2)", or "Intense (3)"
                // if that is taken too.
                generateSequence(2) { it + 1 }.map { "${l.id} ($it)" }.first { it !in existingLevels }
            } else {
                l.id
            }
            // Landed ids join the set, so a later incoming level cannot take the same new id.
            existingLevels += landed
            levelNames[l.id] = landed
        }

        // Sequences. Identical ones dedupe; differing ones arrive under a new name.
        val dstSeqs = dst.effectSets.toMutableMap()
        // Every incoming name starts out mapped to itself. References to names outside this map
        // (sequences only the target has) are left as they are by retargeting.
        val seqNames = src.effectSets.keys.associateWith { it }.toMutableMap()   // incoming name -> landed name
        // The incoming steps may reference OTHER incoming sequences, and renaming
        // one can make another differ from its resident. Repeat until no rename
        // happens, so the comparison is made on the names that will ACTUALLY land.
        val allSeqNames = (dstSeqs.keys + src.effectSets.keys).toMutableSet()
        // The pool holds both resident and incoming names, so a new name never takes one that
        // another incoming sequence still needs. With an incoming "A (2)" already present, "A"
        // becomes "A (3)".
        val renamedSequences = mutableListOf<Pair<String, String>>()
        var changed = true
        while (changed) {
            changed = false
            for ((name, steps) in src.effectSets) {
                // A sequence that has already been renamed lands under a fresh name and cannot
                // collide, so later passes skip it. Each name is renamed at most once, so the loop
                // ends.
                if (seqNames.getValue(name) != name) continue
                // Only a resident with the same name can collide. Names the target lacks land
                // unchanged.
                val resident = dstSeqs[name] ?: continue
                val remapped = steps.map { it.retargeted(seqNames, levelNames) }
                // The comparison uses the retargeted steps. A sequence that differs only in
                // pointing at a renamed sequence therefore differs from its resident and is
                // renamed as well.
                if (resident != remapped) {
                    val landed = generateSequence(2) { it + 1 }
                        .map { "$name ($it)" }
                        .first { it !in allSeqNames }
                    allSeqNames += landed
                    seqNames[name] = landed
                    renamedSequences += name to landed
                    changed = true
                }
            }
        }
        // Now write them, with every reference rewritten to its landed name.
        val writtenSequences = mutableListOf<String>()
        for ((name, steps) in src.effectSets) {
            val landed = seqNames.getValue(name)
            val remapped = steps.map { it.retargeted(seqNames, levelNames) }
            // Identical contents under the landed name are not written again and are not counted.
            // A renamed sequence has nothing resident under its new name, so it is always written.
            if (dstSeqs[landed] != remapped) {
                dstSeqs[landed] = remapped
                writtenSequences += name
            }
        }
        // Deduplicated sequences are not counted.
        val sequences = writtenSequences.size

        // Levels + manual effects, with their rule ids deduped too.
        val existingRules = (dst.levels.flatMap { l -> l.rules.map { it.id } } +
                dst.manualEffects.map { it.id }).toMutableSet()
        val renamedRules = mutableListOf<Pair<String, String>>()
        fun landRule(r: Rule): Rule {
            var landed = r.id
            if (landed in existingRules) {
                // Rule ids must be unique across all levels and manual effects together.
                landed = generateSequence(2) { it + 1 }.map { "${r.id} ($it)" }.first { it !in existingRules }
                renamedRules += r.id to landed
            }
            // Landed ids join the set, so two incoming rules with the same id are also split
            // apart.
            existingRules += landed
            return r.copy(id = landed, steps = r.steps.map { it.retargeted(seqNames, levelNames) })
        }

        var ruleCount = 0
        val addedLevels = src.levels.map { l ->
            val rules = l.rules.map(::landRule)
            ruleCount += rules.size
            // getValue cannot fail here, because every incoming level was given an entry above.
            l.copy(id = levelNames.getValue(l.id), rules = rules)
        }
        val addedManual = src.manualEffects.map(::landRule)

        // Zones are keyed - fill the gaps, never override.
        val zones = dst.zones.toMutableMap()
        for ((k, v) in src.zones) zones.putIfAbsent(k, v)

        // Effect config: the host's own settings win; incoming ones only fill gaps.
        val effectOverrides = target.effectOverrides.toMutableMap()
        var addedOverrides = 0
        for ((name, cfg) in incoming.effectOverrides) {
            // Only overrides that were actually added are counted. Existing settings are kept.
            if (effectOverrides.putIfAbsent(name, cfg) == null) addedOverrides++
        }

        // Effect definitions: an incoming one lands unless the host already
        // declares an effect by that name. Unnamed ones always land.
        val loaded = target.effects.mapNotNull(::effectName).toSet()
        // Only the target's names are checked, so incoming effects sharing a name with each other
        // all land.
        val addedEffects = incoming.effects.filter { e ->
            val name = effectName(e)
            name == null || name !in loaded
        }

        // Assets: the host's own blobs win a collision.
        val assets = target.assets.toMutableMap()
        var addedAssets = 0
        for ((k, v) in incoming.assets) {
            if (assets.putIfAbsent(k, v) == null) addedAssets++
        }

        val profile = dst.copy(
            levels = dst.levels + addedLevels,
            manualEffects = dst.manualEffects + addedManual,
            effectSets = dstSeqs,
            zones = zones,
        )

        // Turn on every effect that a step of the merged profile applies.
        val landedSteps = profile.levels.flatMap { l -> l.rules.flatMap { it.steps } } +
            profile.manualEffects.flatMap { it.steps } + profile.effectSets.values.flatten()
        // Effects are gathered from the whole merged profile, not only from what was imported.
        val landedEffects = landedSteps.filterIsInstance<DoStep.ApplyEffect>()
            .map { it.effect }.toSet()

        val merged = target.copy(
            profile = profile,
            effectOverrides = enableEffectsIn(effectOverrides, landedEffects),
            effects = target.effects + addedEffects,
            assets = assets,
        )
        return Result(
            merged,
            Summary(
                levels = addedLevels.size, rules = ruleCount, manual = addedManual.size,
                sequences = sequences, effects = addedEffects.size + addedOverrides,
                assets = addedAssets,
                renamedSequences = renamedSequences, renamedRules = renamedRules,
            ),
        )
    }

    /** Rewrite a step's references to the names the merge landed. */
    private fun DoStep.retargeted(seqs: Map<String, String>, levels: Map<String, String>): DoStep = when (this) {
        is DoStep.ApplyEffectSet, is DoStep.Goto -> setRef?.let { seqs[it] }?.let { withSetRef(it) } ?: this
        is DoStep.IncreaseLevel -> to?.let { levels[it] }?.let { copy(to = it) } ?: this
        is DoStep.Timeout -> level?.let { levels[it] }?.let { copy(level = it) } ?: this
        else -> this
    }

    /** A declared effect's `name`, or null if the element has no string `name`. */
    fun effectName(e: JsonElement): String? {
        val o = e as? JsonObject ?: return null
        // Only a JSON string counts as a name. A numeric `name` yields null.
        val name = o["name"] as? JsonPrimitive
        if (name != null && name.isString) return name.content
        return null
    }

    /** Lower-cases a name and reduces it to file-safe characters; `effect` if nothing is left. */
    internal fun sanitizeName(name: String): String {
        // Locale.ROOT keeps lowercasing independent of the device locale. "My Effect!" becomes
        // "my_effect_" and then, after trimming, "my_effect".
        val cleaned = name.lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9._-]+"), "_")
            .trim('_', '.')
        // A name made only of stripped characters, such as "!!!", trims to empty.
        return if (cleaned.isEmpty()) "effect" else cleaned
    }
}

private val textEffects = setOf(
	"text_decoration", "text_replacement", "font_replace",
	"flash_replace", "text_dynamics", "physics",
	"mushroom", "turn_to_glitter", "chromatic_aberration", "vhs", "scramble",
	"hypno_rings", "countdown", "type_to_unlock", "write_lines", "screen_shutdown", "tunnel_vision",
	"double_vision", "word_rain", "heartbeat", "glitch_label", "blur_label", "static_label", "matrix",
	"neon_grid", "stripy", "error_windows", "error_macos", "error_gnome", "caution_tape",
)

/**
 * Only the merged bundle is saved as the active one; the rest of the result is ignored.
 */
suspend fun ProfileRepositoryImpl.applyMerge(result: ProfileMerge.Result) =
	saveActiveBundle(result.bundle)

fun ProfileBundle.effectsUsed(): List<String> {
	val p = profile
	val allSteps = p.levels.flatMap { it.rules.flatMap { r -> r.steps } } +
		p.manualEffects.flatMap { it.steps } +
		p.effectSets.values.flatten()
	// Distinct keeps first-seen order, so effects from levels come before manual effects and
	// effect sets, and an effect used twice appears once.
	return allSteps.filterIsInstance<DoStep.ApplyEffect>()
		.map { it.effect }.distinct()
}
