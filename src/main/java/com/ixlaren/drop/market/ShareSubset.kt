package com.ixlaren.drop.market

import com.ixlaren.drop.core.model.ProfileBundle

/**
 * The part of [bundle] a share carries: level rules, manual rules and effect sets named by
 * [filter]; a null part of the filter keeps all of that part.
 */
fun retainShared(bundle: ProfileBundle, filter: ShareFilter): ProfileBundle {
    val p = bundle.profile
    val levels = filter.rules?.let { keep -> p.levels.map { l -> l.copy(rules = l.rules.filter { it.id in keep }) } } ?: p.levels
    val manual = filter.manual?.let { keep -> p.manualEffects.filter { it.id in keep } } ?: p.manualEffects
    val sets = filter.sets?.let { keep -> p.effectSets.filterKeys { it in keep } } ?: p.effectSets
    return bundle.copy(profile = p.copy(levels = levels, manualEffects = manual, effectSets = sets))
}
