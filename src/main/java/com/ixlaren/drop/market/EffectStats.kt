/*
 * Maps ids to EffectStat, defaulting to an empty map and trendingDays 30.
 */
package com.ixlaren.drop.market

data class EffectStats(
    val byId: Map<String, EffectStat> = emptyMap(),
    val trendingDays: Int = 30,
)
