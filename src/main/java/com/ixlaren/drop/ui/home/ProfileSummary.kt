package com.ixlaren.drop.ui.home

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.setRef
import com.ixlaren.drop.ui.components.DurationUnit
import com.ixlaren.drop.ui.components.splitDuration
import java.util.Locale

/** Words for what a rule's steps do: effects via [effectKind], set references, "flash" and "shock"; blank words are dropped. */
fun effectWords(rule: Rule, effectKind: (String) -> String?): List<String> {
    // Keeps step order and duplicates; a blank effectKind result is dropped just like a null one.
    return rule.steps.mapNotNull { step ->
        when (step) {
            is DoStep.ApplyEffect          -> effectKind(step.effect)
            is DoStep.FlashScreen          -> "flash"
            is DoStep.OpenShock            -> "shock"
            is DoStep.ApplyEffectSet,
            is DoStep.Goto                 -> step.setRef
            else                           -> null
        }
    }.filter { it.isNotBlank() }
}

/** Lists items the way a person would: "shock", "vibrate and shock", "buzz, tingle and shock". */
fun joinWords(words: List<String>): String = when (words.size) {
    // No words gives an empty string rather than a bare "and".
    0    -> ""
    1    -> words[0]
    2    -> "${words[0]} and ${words[1]}"
    else -> "${words.dropLast(1).joinToString(", ")} and ${words.last()}"
}

/** Short day names, Monday first. */
val DAY_NAMES = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

/** A repeat interval (its callers pass milliseconds) as a plain-English phrase: "every minute", "every 30 seconds", "every hour". */
fun plainEvery(totalSeconds: Long): String {
    val (n, unit) = splitDuration(totalSeconds)
    val base = when (unit) {
        DurationUnit.Hours -> "hour"; DurationUnit.Minutes -> "minute"; DurationUnit.Seconds -> "second"
    }
    // Exactly 1 uses the singular with no number: "every hour".
    if (n == 1.0) return "every $base"
    // Whole values print without a decimal (30.0 → "every 30 seconds"), while fractions keep it
    // (1.5 → "every 1.5 hours").
    val nStr = if (n % 1.0 == 0.0) n.toLong().toString() else n.toString()
    return "every $nStr ${base}s"
}

/** Title-cases the first character (US locale) and leaves the rest as it is. */
fun sentenceCase(s: String) = s.replaceFirstChar { it.titlecase(Locale.US) }

/** "high-intensity shock" → "a high-intensity shock", "an electric shock", "a constant pulse". */
fun withArticle(effect: String): String = when {
    effect.endsWith("s") -> effect                              // plural reads naturally bare
    // effect must be non-empty here, because first() throws NoSuchElementException on an empty
    // string.
    effect.first().lowercaseChar() in "aeiou" -> "an $effect"
    else -> "a $effect"
}
