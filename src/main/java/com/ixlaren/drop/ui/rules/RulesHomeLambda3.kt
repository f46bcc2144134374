/*
 * Groups small one-argument functions selected by the constructor id; most of them format values
 * for display or transform model objects. Most branches cast the argument to the type they expect,
 * so passing any other type throws ClassCastException. Id 7 creates a second instance with id 8 to
 * capitalise each word.
 */
package com.ixlaren.drop.ui.rules

import android.webkit.WebView

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.MatchModeKind
import com.ixlaren.drop.core.model.Phrase
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.data.CreatorSeals
import com.ixlaren.drop.data.Presets
import com.ixlaren.drop.market.ListingUpdate
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.ui.rules.editor.SPAN_LADDER

import java.util.Locale

import kotlin.math.roundToInt

class RulesHomeLambda3 : Function1<Any?, Any?> {
    val `$id$class`: Int

    constructor(`$id`: Int) {
        this.`$id$class` = `$id`
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(it: Any?): Any? {
        when (this.`$id$class`) {
            0 -> {
                (it as LazyListIntervalContent).item(key = "banners", content = manualTabBanners)
                return Unit
            }
            1 -> {
                val list = SnapshotStateList<Any?>()
                list.addAll(it as List<Any?>)
                return list
            }
            2 -> {
                return (it as ListingUpdate).profileId
            }
            3 -> {
                return (it as MarketListing).id
            }
            4 -> {
                // Adds the preset drop rule, with the effect sets it applies, to a profile lacking it; null when nothing changes.
                val profile = it as Profile
                val result: Profile
                // A profile that already holds a drop rule comes back unchanged, and the final
                // comparison turns that into null.
                if (Presets.dropRuleIn(profile) != null) {
                    result = profile
                } else {
                    val defaults = CreatorSeals.defaultProfile()
                    // first throws NoSuchElementException if the default profile has no manual
                    // effect whose id is in DROP_RULE_IDS.
                    val rule = defaults.manualEffects.first { candidate -> Presets.DROP_RULE_IDS.contains(candidate.id) }
                    // The copy keeps the profile's own sets in their order and lets missing ones
                    // be appended without altering the input map.
                    val effectSets = LinkedHashMap(profile.effectSets)
                    for (step in rule.steps.filterIsInstance<DoStep.ApplyEffectSet>()) {
                        val set = step.set
                        // Existing sets are never overwritten, and sets missing from the defaults
                        // are skipped. For example, if the steps apply A and B and the profile
                        // already has A, only B is copied.
                        if (!effectSets.containsKey(set)) {
                            val effects = defaults.effectSets[set]
                            if (effects != null) {
                                effectSets[set] = effects
                            }
                        }
                    }
                    result = profile.copy(manualEffects = profile.manualEffects + rule, effectSets = effectSets)
                }
                return if (result == profile) null else result
            }
            5 -> {
                (it as SemanticsConfiguration).contentDescription = "Trigger word"
                return Unit
            }
            6 -> {
                val web = it as WebView
                // Loading stops and the DropNative bridge is removed before destroy, because a
                // destroyed WebView must not be used again.
                web.stopLoading()
                web.removeJavascriptInterface("DropNative")
                web.destroy()
                return Unit
            }
            7 -> {
                // Splits on underscores and joins the parts with spaces, capitalising each part
                // through id 8. For example, "auto_reply" becomes "Auto Reply".
                return (it as String).split('_').joinToString(" ", transform = RulesHomeLambda3(8) as (String) -> CharSequence)
            }
            8 -> {
                var part = it as String
                // The length check keeps empty parts, such as those from doubled underscores, from
                // failing at index 0. The root locale keeps the result the same whatever the
                // device language is.
                if (part.length > 0) {
                    part = part[0].toString().uppercase(Locale.ROOT) + part.substring(1)
                }
                return part
            }
            9 -> {
                return Unit
            }
            10 -> {
                // Treats the Float as a fraction, so 0.456 becomes "46%".
                return "${((it as Float) * 100).roundToInt()}%"
            }
            11 -> {
                val token = it as ReadToken
                return when (token) {
                    is ReadToken.Word -> token.text
                    is ReadToken.Pill -> token.chip.label
                }
            }
            12 -> {
                return phraseText(it as Phrase)
            }
            13 -> {
                return phraseText(it as Phrase)
            }
            14 -> {
                return phraseText(it as Phrase)
            }
            15 -> {
                return (it as String).replace('_', ' ')
            }
            16 -> {
                return SCHED_DAYS[it as Int]
            }
            17 -> {
                return phraseText(it as Phrase)
            }
            18 -> {
                return phraseText(it as Phrase)
            }
            19 -> {
                return phraseText(it as Phrase)
            }
            20 -> {
                return phraseText(it as Phrase)
            }
            21 -> {
                return Unit
            }
            22 -> {
                return Unit
            }
            23 -> {
                return String.format(Locale.US, "%.2f", it as Float)
            }
            24 -> {
                return "${((it as Float) * 100).roundToInt()}%"
            }
            25 -> {
                // Keeps one decimal, so 0.1234 gives "12.3%"; %% prints a literal percent sign.
                return String.format(Locale.US, "%.1f%%", (it as Float) * 100)
            }
            26 -> {
                return (it as Float).roundToInt().toString()
            }
            27 -> {
                // The rounded Float is used as an index, so it must lie within SPAN_LADDER's
                // bounds; the branch returns the second element of the chosen pair.
                return SPAN_LADDER[(it as Float).roundToInt()].second as String
            }
            28 -> {
                val phrase = it as Phrase
                // Word-length phrases show their minimum length, with a null minLen shown as 0
                // (minLen 4 gives "4+ letter words"). Other modes show the pattern in curly
                // quotes.
                return if (phrase.mode == MatchModeKind.WordLength) "${phrase.minLen ?: 0}+ letter words" else "\u201c${phrase.pattern}\u201d"
            }
            else -> {
                // Only the exact string "*" is replaced; every other string is returned as it is.
                return if ((it as String) == "*") "everything" else it
            }
        }
    }
}
