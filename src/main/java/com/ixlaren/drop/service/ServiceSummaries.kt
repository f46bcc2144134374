/*
 * Turns settings and a profile into short display text. shockerName gives a label for the
 * shockers, or null when OpenShock can't be used. profileSummary builds up to three sentences:
 * what first-level text and nudity rules censor or flash, what up to two timed first-level rules
 * do, and what the deeper levels add. Each part is null when there is nothing to say, and the
 * non-null parts are joined with spaces.
 */
package com.ixlaren.drop.service

import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.integrations.OpenShockClient
import com.ixlaren.drop.ui.home.DAY_NAMES
import com.ixlaren.drop.ui.home.effectWords
import com.ixlaren.drop.ui.home.joinWords
import com.ixlaren.drop.ui.home.plainEvery
import com.ixlaren.drop.ui.home.sentenceCase
import com.ixlaren.drop.ui.home.withArticle

// ── formatting ──
/** The shockers as a display label: the only one's name, or a count. Null while
 *  OpenShock is off, has no token or no shockers. */
internal fun shockerName(s: SettingsRepository.Settings, shockers: List<OpenShockClient.Shocker>): String? =

    if (s.openShockEnabled && s.openShockToken.isNotBlank() && shockers.isNotEmpty()) {
        // For example, three shockers read "3 shockers" rather than a list of names.
        if (shockers.size == 1) shockers[0].name else "${shockers.size} shockers"
    } else null


/**
 * The story of a profile as short plain sentences: what it censors and flashes,
 * what its timed rules do, and what deeper levels add.
 */
internal fun profileSummary(p: Profile, shockers: List<OpenShockClient.Shocker>): String {
    // Shocker id -> display name, for the effect words.
    val kw = { id: String -> shockers.firstOrNull { it.id == id }?.name ?: id }
    // The flash-screen steps in a rule's effect set.
    val flashSteps = { r: Rule ->
        p.effectSets[r.effectSetId]?.steps.orEmpty().filterIsInstance<DoStep.FlashScreen>()
    }
    // Only the enabled rules of the first level count here.
    val enabled = p.levels.firstOrNull()?.rules.orEmpty()
        .filter { it.enabled }

    // Text rules that flash words are told apart from those that only censor.
    val reactions = mutableListOf<String>()
    val showsNudity = enabled.isNotEmpty() &&
        enabled.any { it.trigger is com.ixlaren.drop.core.model.Trigger.Nsfw }
    if (showsNudity) reactions += "nudity"
    val textTriggers = enabled.filter { it.trigger is com.ixlaren.drop.core.model.Trigger.Text }
    val flashing = textTriggers.filter { flashSteps(it).isNotEmpty() }
    // Text rules with no flash step are the ones that only censor, so their phrases become the
    // censored words.
    val matchRules = (textTriggers - flashing.toSet())
        .mapNotNull { it.trigger as? com.ixlaren.drop.core.model.Trigger.Text }
    val matchWords = matchRules.flatMap { it.phrases }
    val censorWords = mutableListOf<String>().apply {
        // Up to three distinct trimmed patterns are kept, with blanks dropped; "long words" may
        // then be added as a fourth entry, and more than one entry makes "word" plural.
        addAll(matchWords.filter { it.mode != com.ixlaren.drop.core.model.MatchModeKind.WordLength }
            .map { it.pattern.trim() }.filter { it.isNotEmpty() }.distinct().take(3))
        // Word-length phrases are summed up as one entry.
        if (matchWords.any { it.mode == com.ixlaren.drop.core.model.MatchModeKind.WordLength }) add("long words")
    }.toList().takeIf { it.isNotEmpty() }?.let { "the word${if (it.size > 1) "s" else ""} ${it.joinWords()}" }
    censorWords?.let { reactions += it }
    // This stays null when nothing is censored, and the flash sentence then stands on its own.
    var triggers = reactions.takeIf { it.isNotEmpty() }?.let { "Censors ${it.joinWords()}" }
    val notice = flashing.flatMap { r ->
        flashSteps(r).map { it.word }
    }
        .filter { it.isNotBlank() }.distinct().take(3)
    if (notice.isNotEmpty()) {
        val show = "flashes ${notice.joinWords()} when the ${if (notice.size > 1) "words show" else "word shows"}"
        // With no censor sentence, the flash text opens the sentence and is capitalised; otherwise
        // it is appended with "and".
        triggers = if (triggers == null) show.sentenceCase() else "$triggers and $show"
    }
    val base = triggers?.plus(".")
    // Only the first effect word of each rule is used, and only timer, schedule and level-entered
    // triggers produce text; the first two such rules are kept.
    val schedule = enabled.mapNotNull { r ->
        val fx = effectWords(r, kw).firstOrNull() ?: return@mapNotNull null
        when (val t = r.trigger) {
            is com.ixlaren.drop.core.model.Trigger.Timer -> fx.withArticle() + " " + plainEvery(t.everyMs)
            is com.ixlaren.drop.core.model.Trigger.Schedule -> {
                // atMin counts minutes from midnight and wraps past a day: 1530 gives 1530/60=25,
                // 25%24=1, and 1530%60=30, so "01:30". The US locale keeps the digits ASCII.
                val hhmm = java.lang.String.format(
                    java.util.Locale.US,
                    "%02d:%02d",
                    t.atMin / 60 % 24,
                    t.atMin % 60
                )
                // Day indexes outside DAY_NAMES are dropped, and an empty list leaves out the "on
                // …" part.
                val days = t.days.filter { it.toInt() in DAY_NAMES.indices }.map {
                    DAY_NAMES[it.toInt()]
                }
                fx.withArticle() + " " + if (days.isEmpty()) "at $hhmm" else "at $hhmm on ${days.joinWords()}"
            }

            is com.ixlaren.drop.core.model.Trigger.LevelEntered ->
                fx.withArticle() + " when you turn on"

            else -> null
        }
    }.take(2).takeIf { it.isNotEmpty() }?.joinWords()?.sentenceCase()?.plus(".")
    // Deeper levels are every level after the first; their sentence appears only if some enabled
    // rule there has effect words.
    val groups = p.levels.drop(1)
    val depth = groups.takeUnless { it.isEmpty() }?.flatMap { g ->
        g.rules.filter { it.enabled }
    }?.filter { effectWords(it, kw).isNotEmpty() }?.takeIf { it.isNotEmpty() }?.let { rules ->
        val words = rules.flatMap { effectWords(it, kw) }.distinct().take(3)
        val names = groups.map { it.name.trim() }.filter { it.isNotEmpty() }
        // Names that are blank after trimming are skipped, and the verb agrees with how many names
        // remain.
        val label = if (names.isEmpty()) "Deeper levels" else names.joinWords()
        val verb = if (names.size == 1) "adds" else "add"
        // The lifetime phrase is added only when all these rules share one lifetime; ConditionEnds
        // adds nothing.
        val stays = rules.map { it.lifetime }.distinct().singleOrNull()?.let { lf ->
            val many = words.size > 1 || words.last().endsWith("s")
            val s = if (many) "stay" else "stays"
            when (lf) {
                is com.ixlaren.drop.core.model.Lifetime.ConditionEnds -> null
                com.ixlaren.drop.core.model.Lifetime.TurnedOff -> "that $s until you turn off"
                com.ixlaren.drop.core.model.Lifetime.LevelChange -> "that $s until the level changes"
                is com.ixlaren.drop.core.model.Lifetime.For ->
                    "for ${plainEvery(lf.durationMs).removePrefix("every ").let {
                        if (it.first().isDigit()) it else "1 $it"
                    }}"
                is com.ixlaren.drop.core.model.Lifetime.MantraSpoken ->
                    "that $s until you say “${lf.phrase.pattern}”"
            }?.let { " $it" }
        }.orEmpty()
        "$label $verb ${words.map { it.withArticle() }.joinWords()}$stays."
    }
    // When all three parts are null, the summary is "No rules yet.".
    return listOfNotNull(base, schedule, depth)
        .ifEmpty { listOf("No rules yet.") }
        .joinToString(" ")
}
