package com.ixlaren.drop.ui.rules.editor

import com.ixlaren.drop.core.model.MatchModeKind
import com.ixlaren.drop.core.model.Phrase

// Match mode choices with their labels, and helpers that read a setting shared
// by a group of phrases.

/**
 * Each mode is paired with its label, in the fixed order the static block builds: fuzzy,
 * contains, exact, long words.
 */
val MATCH_MODES: List<Pair<MatchModeKind, String>> = listOf(
    MatchModeKind.Fuzzy to "fuzzy",
    MatchModeKind.Contains to "contains",
    MatchModeKind.Exact to "exact",
    MatchModeKind.WordLength to "long words",
)

/** True when the group is non-empty and every phrase is case sensitive. */
// An empty group gives false, not a vacuous true.
fun matchCaseOf(group: List<Phrase>): Boolean = group.isNotEmpty() && group.all { it.caseSensitive }

/** Minimum length of the first long-words phrase, or 8. */
fun matchMinLenOf(group: List<Phrase>): Int {
    val firstWLong = group.firstOrNull { it.mode == MatchModeKind.WordLength }
    // Only the first long-words phrase is read. If its minLen is null the result is 8, even
    // when a later long-words phrase has a value.
    return firstWLong?.minLen ?: 8
}

/** The mode shared by every phrase, or Fuzzy when they differ. */
fun matchModeOf(group: List<Phrase>): MatchModeKind {
    // An empty group falls back to Fuzzy.
    val baseMode = group.firstOrNull()?.mode ?: MatchModeKind.Fuzzy
    // Any mismatch gives Fuzzy, so [Exact, Exact] is Exact but [Exact, Contains] is
    // Fuzzy. That is the same result as a group that is really all Fuzzy.
    return if (group.all { it.mode == baseMode }) baseMode else MatchModeKind.Fuzzy
}

/** True when the group is non-empty and every phrase matches whole words. */
// As with match case, an empty group gives false.
fun matchWholeWordOf(group: List<Phrase>): Boolean = group.isNotEmpty() && group.all { it.wholeWord }
