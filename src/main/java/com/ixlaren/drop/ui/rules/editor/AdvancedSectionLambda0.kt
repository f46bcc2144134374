package com.ixlaren.drop.ui.rules.editor

import com.ixlaren.drop.core.model.MatchModeKind
import com.ixlaren.drop.core.model.Phrase
import com.ixlaren.drop.core.model.Rule

/**
 * Phrase mutators for the advanced section, picked by [id]:
 *
 * `0`: minimum word length (2..45) for word-length phrases, parsed from text; ignored if not a number.
 * `1`: threshold for fuzzy phrases.
 * `2`: whole-word flag on every phrase.
 * `3`: case-sensitivity flag on every phrase.
 * else: switches the match mode to the entry of [MATCH_MODES] at the given index.
 */
internal class AdvancedSectionLambda0(private val id: Int, private val rule: Rule, private val phrases: List<Phrase>, private val onChange: (Rule) -> Unit) : (Any?) -> Unit {
    override fun invoke(it: Any?) {
        when (id) {
            0 -> {
                // Empty or non-numeric text makes no onChange call, so the rule stays as it was.
                val v = (it as String).trim().toIntOrNull()
                if (v != null) {
                    // Out-of-range input is clamped, not rejected: "1" gives 2 and "100" gives 45.
                    val minLen = v.coerceIn(2, 45)
                    // Only word-length phrases take the new minimum; the rest pass through
                    // unchanged.
                    onChange(rule.copy(trigger = rule.trigger.withPhrases(phrases.map { r -> if (r.mode == MatchModeKind.WordLength) r.copy(minLen = minLen) else r })))
                }
            }
            1 -> {
                // The threshold is applied as given, with no clamping here.
                val v = it as Float
                onChange(rule.copy(trigger = rule.trigger.withPhrases(phrases.map { r -> if (r.mode == MatchModeKind.Fuzzy) r.copy(threshold = v) else r })))
            }
            2 -> {
                val v = it as Boolean
                onChange(rule.copy(trigger = rule.trigger.withPhrases(phrases.map { r -> r.copy(wholeWord = v) })))
            }
            3 -> {
                val v = it as Boolean
                onChange(rule.copy(trigger = rule.trigger.withPhrases(phrases.map { r -> r.copy(caseSensitive = v) })))
            }
            else -> {
                // The index must lie within MATCH_MODES or this throws.
                val mode = MATCH_MODES[it as Int].first
                // Read from the old phrases first, so switching to word length keeps their current
                // minimum.
                val minLen = matchMinLenOf(phrases)
                // Word length keeps a single empty phrase; other modes drop word-length phrases and convert the rest.
                val newPhrases =
                    if (mode == MatchModeKind.WordLength) listOf(Phrase("", MatchModeKind.WordLength, null, minLen))
                    else phrases.filter { it.mode != MatchModeKind.WordLength }.map { r ->
                        val threshold = if (mode == MatchModeKind.Fuzzy) r.threshold ?: 0.8f else null
                        // Case sensitivity survives only in Contains and Fuzzy; switching away
                        // resets it, and switching back does not restore it.
                        val caseSensitive = r.caseSensitive && (mode == MatchModeKind.Contains || mode == MatchModeKind.Fuzzy)
                        // Whole-word matching survives only in Contains.
                        val wholeWord = r.wholeWord && mode == MatchModeKind.Contains
                        // minLen is cleared because only word-length phrases carry it.
                        r.copy(mode = mode, threshold = threshold, minLen = null, caseSensitive = caseSensitive, wholeWord = wholeWord)
                    }
                onChange(rule.copy(trigger = rule.trigger.withPhrases(newPhrases)))
            }
        }
    }
}
