package com.ixlaren.drop.ui

/**
 * Full-screen flows presented over the app shell, one sealed value at a time.
 */
sealed interface Overlay {
    /** [startAt] is the step to open on. */
    data class Setup(val startAt: Int) : Overlay

    /**
     * Carries no arguments, so every value of it compares equal to any other.
     */
    data object Profiles : Overlay

    data class Account(val tab: String?) : Overlay

    data object Support : Overlay

    data class RuleEdit(val levelId: String?, val ruleId: String?) : Overlay

    data class EffectEdit(val name: String?, val newType: String?) : Overlay

    data class SequenceEdit(val name: String?) : Overlay
}
