/*
 * Describes the full-screen flows shown over the app shell as a closed set of cases, and turns
 * each one into a list of plain values for rememberSaveable and back again. toSaveList puts a tag
 * string first and the case's fields after it. fromSaveList switches on that tag to rebuild the
 * case, so the tags in the two methods must stay matched.
 */
package com.ixlaren.drop.ui

/**
 * Full-screen flows presented over the app shell, one sealed value at a time.
 */
sealed interface Overlay {
    /** [startAt] is the step to open on. */
    data class Setup(val startAt: Int) : Overlay

    data object Profiles : Overlay

    data class Account(val tab: String?) : Overlay

    data object Support : Overlay

    data class RuleEdit(val levelId: String?, val ruleId: String?) : Overlay

    data class EffectEdit(val name: String?, val newType: String?) : Overlay

    data class SequenceEdit(val name: String?) : Overlay

    /** The overlay as a list of plain values, for rememberSaveable. */
    fun toSaveList(): List<Any> = when (this) {
        is Setup -> listOf("setup", startAt)
        Profiles -> listOf("profiles")
        is Account -> listOfNotNull("account", tab)
        Support -> listOf("support")
        is RuleEdit -> listOf("rule", levelId.orEmpty(), ruleId.orEmpty())
        is EffectEdit -> listOf("effect", name.orEmpty(), newType.orEmpty())
        is SequenceEdit -> listOf("sequence", name.orEmpty())
    }

    companion object {
        fun fromSaveList(saved: List<Any>): Overlay? {
            // Yields null for a missing index, a non-String or an empty string, so a null that was
            // stored as empty or dropped by listOfNotNull comes back as null; ["rule", "", "r1"]
            // gives RuleEdit(null, "r1").
            fun at(i: Int) = (saved.getOrNull(i) as? String)?.ifEmpty { null }
            return when (saved.firstOrNull()) {
                "setup" -> Setup(saved[1] as Int)
                "profiles" -> Profiles
                "account" -> Account(at(1))
                "support" -> Support
                "rule" -> RuleEdit(at(1), at(2))
                "effect" -> EffectEdit(at(1), at(2))
                "sequence" -> SequenceEdit(at(1))
                else -> null
            }
        }
    }
}
