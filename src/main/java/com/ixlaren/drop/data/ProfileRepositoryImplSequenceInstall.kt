/*
 * Works as a store transition handed to the repository's mutate call: it reads a Store and always
 * returns a Pair of a Result and the Store to keep. Every failure pairs with the incoming store,
 * so memory changes only after a successful write. Kind 0 parses the text, merges its effect sets,
 * mirror rules, zones, overrides, effects and assets into the active bundle, and reports what
 * landed. Other kinds put the raw text into one bundle's keyDrops. mergeSequenceBundle builds a
 * kind 0 instance and casts mutate's result back.
 */
package com.ixlaren.drop.data

import com.ixlaren.drop.core.data.ProfileRepository.SequenceInstall
import com.ixlaren.drop.core.model.BundleParse
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.core.model.referencedEffectIds
import com.ixlaren.drop.core.model.parseBundle
import com.ixlaren.drop.core.model.setRef
import com.ixlaren.drop.core.model.withSetRef
import com.ixlaren.drop.core.model.enableEffectsIn
import com.ixlaren.drop.market.SequenceMergeOutcome
import com.ixlaren.drop.core.model.UTF8_ORDER
import com.ixlaren.drop.market.isMirrorFor
import com.ixlaren.drop.market.mergeSequenceSetsFree
import kotlinx.serialization.json.JsonElement

/**
 * Store update for a profile. Kind 0 installs the sequences of a bundle given as text
 * into the active profile; any other kind sets a profile field on the bundle whose id is [name].
 */
class ProfileRepositoryImplSequenceInstall private constructor(
    private val bundleText: String,
    private val impl: ProfileRepositoryImpl,
    private val name: String?,
    private val arity: Int,
) : Function1<Any, Any> {
    /**
     * Kind 0 constructor; the two overloads differ only in parameter order, which is what selects
     * the kind.
     */
    constructor(bundleText: String, name: String?, impl: ProfileRepositoryImpl) :
        this(bundleText, impl, name, 0)

    /**
     * Kind 1 constructor: the key drops text goes into bundleText and the profile id into name.
     */
    constructor(keyDrops: String, impl: ProfileRepositoryImpl, profileId: String?) :
        this(keyDrops, impl, profileId, 1)

    /**
     * p1 must be a ProfileRepositoryImpl.Store, or the cast throws.
     */
    override fun invoke(p1: Any): Any {
        return when (arity) {
            0 -> {
                val store = p1 as ProfileRepositoryImpl.Store
                // A parse failure becomes a failed Result carrying the parser's message, and the
                // store is left as it was.
                when (val parsed = parseBundle(bundleText)) {
                    is BundleParse.Fail -> Result.failure<SequenceInstall>(
                        IllegalArgumentException(parsed.error.message),
                    ) to store
                    is BundleParse.Ok -> {
                        val incoming = parsed.bundle
                        val cur = store.active()
                        val curProfile = cur.profile
                        val curEffects = cur.effects
                        val impProfile = incoming.profile
                        val impMeta = incoming.meta

                        // presentOnArrival, wholeMerges and skippedVerbatim feed
                        // SequenceMergeOutcome and the report. They hold the landed ids, the (old,
                        // landed) pairs and the ids whose sets were identical.
                        val presentOnArrival = arrayListOf<String>()
                        val wholeMerges = arrayListOf<Pair<String, String>>()
                        val skippedVerbatim = arrayListOf<String>()
                        // Working copy of the active profile's sets; the merge helper and the
                        // step rewrite below both write into it.
                        val merged = curProfile.effectSets.toMutableMap()
                        val normalized = impProfile.effectSets
                        // Sets are visited in UTF8_ORDER so that landing ids come out in the same
                        // order on every run, since each merge sees what earlier ones wrote into
                        // merged.
                        val newSets = normalized.keys.sortedWith(UTF8_ORDER)
                        // A blank or whitespace-only name gives no label, but a non-null name
                        // still selects the merge-helper branch below.
                        val label = name?.trim()?.takeIf { it.isNotEmpty() }
                        // Map every incoming set id to the id it lands under before any step is rewritten.
                        val mergeTo = LinkedHashMap<String, String>()
                        for (oldId in newSets) {
                            val fileSteps = normalized.getValue(oldId)
                            val target = if (name != null) {
                                // A single-set bundle lands under the given label; otherwise
                                // each set keeps its own id.
                                val chosen = if (label != null && normalized.size == 1) label else oldId
                                val landed = mergeSequenceSetsFree(merged, impProfile, chosen, oldId)
                                // In this branch a set counts as renamed only when the helper
                                // moved it to a different id.
                                if (landed != oldId) wholeMerges += oldId to landed
                                landed
                            } else {
                                val existing = merged[oldId]
                                when {
                                    // If the stored list of steps is equal to the incoming one,
                                    // the set is skipped and maps to itself.
                                    existing == fileSteps -> {
                                        skippedVerbatim += oldId
                                        oldId
                                    }
                                    // On a clash with different steps, the pair is recorded even
                                    // when the landed id equals the old one.
                                    existing != null -> {
                                        val landed = mergeSequenceSetsFree(
                                            merged, impProfile, oldId, oldId,
                                        )
                                        wholeMerges += oldId to landed
                                        landed
                                    }
                                    else -> oldId
                                }
                            }
                            // Skipped ids get an entry too, so references to them still resolve.
                            mergeTo[oldId] = target
                        }
                        // Store each non-skipped set under its landed id, pointing set references
                        // at the landed ids as well.
                        for (oldId in newSets) {
                            // Skipped sets are neither rewritten nor reported as added.
                            if (oldId in skippedVerbatim) continue
                            val target = mergeTo.getValue(oldId)
                            val fileSteps = normalized.getValue(oldId)
                            // Only references to sets in this bundle are redirected. For example,
                            // if "b" landed as "c", a step in "a" pointing at "b" now points at
                            // "c". References to other ids stay unchanged.
                            merged[target] = fileSteps.map { step ->
                                val ref = step.setRef ?: return@map step
                                val mapped = mergeTo[ref] ?: return@map step
                                step.withSetRef(mapped)
                            }
                            // This assignment replaces whatever the merge helper left under target
                            // with the rewritten steps.
                            presentOnArrival += target
                        }

                        // Add a manual mirror rule for every landed set the bundle mirrors,
                        // unless the profile already has one or uses that rule id.
                        var arrivals = curProfile.manualEffects
                        var mirrorAdded = 0
                        newSets.forEach { oldId ->
                            val mirrored = impProfile.manualEffects
                            // A mirror is added only when the bundle itself mirrors the old id.
                            if (mirrored.none { it.isMirrorFor(oldId) }) return@forEach
                            val newId = mergeTo.getValue(oldId)
                            // arrivals includes mirrors added earlier in this loop, so two old ids
                            // landing on one id yield one rule.
                            if (arrivals.any { it.isMirrorFor(newId) }) return@forEach
                            val mirrorRuleId = "set:$newId"
                            if (arrivals.any { it.id == mirrorRuleId }) return@forEach
                            // The rule id is also checked across every level's rules, to avoid a
                            // duplicate id there.
                            if (curProfile.levels.any { r -> r.rules.any { it.id == mirrorRuleId } }) return@forEach
                            arrivals = arrivals + Rule(
                                id = "set:$newId",
                                name = newId,
                                trigger = Trigger.Manual,
                                steps = listOf(DoStep.ApplyEffectSet(set = newId)),
                                lifetime = Lifetime.TurnedOff,
                            )
                            // The count goes into the outcome and also decides whether anything is
                            // written.
                            mirrorAdded++
                        }

                        // On a zone key clash the current profile's value wins; only new keys come
                        // from the bundle.
                        val mergedZones = buildMap {
                            putAll(curProfile.zones)
                            for ((key, value) in impProfile.zones) {
                                if (key !in this) put(key, value)
                            }
                        }
                        val outcome = SequenceMergeOutcome(
                            added = presentOnArrival,
                            renamed = wholeMerges,
                            skipped = skippedVerbatim,
                            mirrors = mirrorAdded,
                        )
                        // If every set was skipped and no mirror was added, the profile stays as
                        // it is.
                        val profile = if (presentOnArrival.isEmpty() && mirrorAdded <= 0) {
                            // Nothing new landed: the active profile stays as it is.
                            curProfile
                        } else {
                            curProfile.copy(
                                manualEffects = arrivals,
                                effectSets = merged,
                                zones = mergedZones,
                            )
                        }
                        // The title and nsfwModel come from the bundle's meta; the report is built
                        // whether or not a write follows.
                        val report = SequenceInstall(
                            impMeta.displayTitle(),
                            outcome.added,
                            outcome.renamed,
                            outcome.skipped,
                            outcome.mirrors,
                            impMeta.nsfwModel,
                        )
                        // Nothing to write.
                        if (presentOnArrival.isEmpty() && mirrorAdded <= 0) {
                            // Returns without a write and without touching updatedAt.
                            return Result.success(report) to store
                        }

                        // Existing overrides win; the bundle's referenced effects get enabled.
                        val overrides = mutableMapOf<String, JsonElement>()
                        // The current overrides are copied first, so they win on key clashes.
                        overrides.putAll(cur.effectOverrides)
                        for ((key, value) in incoming.effectOverrides) {
                            if (key !in overrides) {
                                overrides[key] = value
                            }
                        }
                        // The bundle's referenced effects are enabled in the merged overrides.
                        val afterT2 = enableEffectsIn(overrides, incoming.referencedEffectIds())

                        // Only the bundle's effects whose name is not present yet are added.
                        val incomingKeyRefs = buildSet {
                            // Effects with no name add nothing to this set.
                            for (el in curEffects) {
                                CreatorSeals.effectName(el)?.let { add(it) }
                            }
                        }
                        // Names are checked only against current effects. An unnamed incoming
                        // effect is always added, and two incoming effects sharing a new name both
                        // arrive.
                        val arrivingEffects = incoming.effects.filterNot {
                            val ref = CreatorSeals.effectName(it)
                            ref != null && ref in incomingKeyRefs
                        }
                        val effectsOut = curEffects + arrivingEffects
                        // Assets follow the same rule: current keys keep their values.
                        val assetsOut = mutableMapOf<String, String>()
                        assetsOut.putAll(cur.assets)
                        for ((key, value) in incoming.assets) {
                            if (key !in assetsOut) {
                                assetsOut[key] = value
                            }
                        }
                        // Of the meta, only updatedAt changes; the bundle's own meta is used only
                        // for the report.
                        val theirs = cur.meta.copy(updatedAt = impl.nowStamp())
                        val installed = cur.copy(
                            meta = theirs,
                            profile = profile,
                            effectOverrides = afterT2,
                            effects = effectsOut,
                            assets = assetsOut,
                        )
                        // Reconcile creator seals with the active bundle before writing.
                        val settled = CreatorSeals.settle(cur, installed).normalized()
                        // On a failed write the old store is returned, so nothing stays
                        // half-applied in memory.
                        if (!impl.writeBundle(settled)) {
                            return ProfileRepositoryImpl.writeFailed<SequenceInstall>() to store
                        }
                        // The store keeps the settled bundle, not the unsettled copy.
                        Result.success(report) to store.with(settled)
                    }
                }
            }
            else -> {
                val store = p1 as ProfileRepositoryImpl.Store
                // Any stored bundle is searched by id, not only the active one.
                val found = store.bundles.firstOrNull { it.meta.id == name }
                if (found == null) {
                    Result.failure<Unit>(IllegalArgumentException("No such profile")) to store
                } else {
                    // The text is stored as-is, without parsing, and creator seals are not settled
                    // on this path.
                    val signedOut = found.copy(
                        profile = found.profile.copy(keyDrops = bundleText),
                        meta = found.meta.copy(updatedAt = impl.nowStamp()),
                    )
                    // A failed write reports writeFailed and keeps the old store.
                    if (!impl.writeBundle(signedOut)) {
                        ProfileRepositoryImpl.writeFailed<Unit>() to store
                    } else {
                        Result.success(Unit) to store.with(signedOut)
                    }
                }
            }
        }
    }
}

/** Installs the sequences of a bundle into the active profile, landing them under [name]. */
@Suppress("UNCHECKED_CAST")
suspend fun ProfileRepositoryImpl.mergeSequenceBundle(text: String, name: String?): Result<SequenceInstall> =
    mutate(ProfileRepositoryImplSequenceInstall(text, name, this)) as Result<SequenceInstall>
