package com.ixlaren.drop.effects

/** Effect types that need a membership (shown as PRO). */
object PremiumFx {
    /** No PRO types are known in this build. */
    val IDS: Set<String> = emptySet()

    fun isPremium(type: String): Boolean = type in IDS
}
