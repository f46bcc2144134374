package com.ixlaren.drop.data

import com.ixlaren.drop.core.model.Profile

/** The rule ids a profile offers, as a market listing's manifest counts them. */
object MarketManifest {
    /** Every rule id of the levels, then of the manual effects, in order. */
    fun ruleIds(profile: Profile): List<String> =
        profile.levels.flatMap { level -> level.rules.map { it.id } } + profile.manualEffects.map { it.id }
}
