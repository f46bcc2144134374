package com.ixlaren.drop.market

import com.ixlaren.drop.capture.nsfw.NsfwModel
import com.ixlaren.drop.capture.nsfw.NsfwModelSource
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.ProfileBundle
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.Trigger

/** A class name as an NSFW model reports it. */
typealias NsfwClass = String

/** Where a fit check looks in a profile. */
sealed interface FitSite {
    /** A rule of the level [levelId], or a manual rule when it is null. */
    data class InRule(val levelId: String?, val ruleId: String) : FitSite

    /** A sequence an install added, judged through the rules that run it. */
    data class InSet(val name: String) : FitSite
}

/** The part of [profile] at [sites]: their rules (and the sequences named), nothing else. */
fun slice(profile: Profile, sites: Set<FitSite>): Profile {
    val sets = sites.filterIsInstance<FitSite.InSet>().map { it.name }.toSet()
    fun kept(levelId: String?, rule: Rule) = FitSite.InRule(levelId, rule.id) in sites ||
        rule.steps.any { it is DoStep.ApplyEffectSet && it.set in sets }
    return profile.copy(
        levels = profile.levels.map { l -> l.copy(rules = l.rules.filter { kept(l.id, it) }) },
        manualEffects = profile.manualEffects.filter { kept(null, it) },
        effectSets = profile.effectSets.filterKeys { it in sets },
    )
}

/** Each NSFW class a rule of [profile] waits for that [model] doesn't report, with its rule. */
fun execFit(profile: Profile, model: NsfwModel): List<NsfwUnfit> {
    val rules = profile.levels.flatMap { l -> l.rules.map { l.id to it } } + profile.manualEffects.map { null to it }
    return rules.flatMap { (levelId, rule) ->
        (rule.trigger as? Trigger.Nsfw)?.classes.orEmpty().filter { it !in model.classes }
            .map { NsfwUnfit(FitSite.InRule(levelId, rule.id), it) }
    }
}

/** "Match everything": the notice's unfit rules in [bundle] wait for every class of its model. */
fun execFit(notice: NsfwFitNotice, bundle: ProfileBundle): Result<Profile> {
    val classes = notice.model.classes
    if (classes.isEmpty()) return Result.failure(IllegalStateException("${notice.model.label} reports no classes"))
    val unfit = notice.unfit.map { it.site }.toSet()
    fun fit(levelId: String?, rule: Rule): Rule {
        val t = rule.trigger as? Trigger.Nsfw
        return if (t != null && FitSite.InRule(levelId, rule.id) in unfit) rule.copy(trigger = t.copy(classes = classes)) else rule
    }
    val p = bundle.profile
    return Result.success(p.copy(
        levels = p.levels.map { l -> l.copy(rules = l.rules.map { fit(l.id, it) }) },
        manualEffects = p.manualEffects.map { fit(null, it) },
    ))
}

/** The model an author named, when it is one this build knows and ships. */
fun builtInNsfwModel(id: String?): NsfwModel? =
    NsfwModel.entries.firstOrNull { it.id == id && it.source !is NsfwModelSource.Unavailable }
