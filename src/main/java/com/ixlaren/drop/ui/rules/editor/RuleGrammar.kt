/*
 * Builds a one-sentence English summary of a rule for the editor. ruleGrammar appends the clauses
 * left to right: the trigger, a zone clause for region kinds, chance and wait, the first
 * non-timeout step, and a lifetime clause unless the arch is Device. It ends with a period.
 * Private helpers format percentages, weekdays and phrase lists. Unfinished drafts get bracketed
 * placeholders such as "(add a phrase)" or "(pick an effect)" instead of failing.
 */
package com.ixlaren.drop.ui.rules.editor

import com.ixlaren.drop.core.model.ButtplugValue
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.MatchModeKind
import com.ixlaren.drop.core.model.Phrase
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.core.model.ZoneMode
import com.ixlaren.drop.ui.components.formatDurationCompact
import com.ixlaren.drop.ui.components.formatSeconds
import com.ixlaren.drop.ui.rules.EffectNames
import com.ixlaren.drop.ui.rules.notifyWho
import kotlin.math.roundToInt

/**
 * Maps each trigger kind key to the words shown for that kind.
 */
internal val KIND_WORDS = mapOf(
    "text" to "text", "nsfw" to "NSFW visuals", "colour" to "colour",
    "speech" to "speech (mic)", "audio_out" to "speech (system audio)",
    "manual" to "manual", "timer" to "timer", "blink" to "blink", "pose" to "pose",
    "schedule" to "schedule", "heart_rate" to "heart rate",
    "puppyclicker" to "a PuppyClicker click", "level_entered" to "on start",
)

/**
 * Whole values drop the decimal part: 50f gives "50%", while 12.5f gives "12.5%".
 */
private fun percent(f: Float): String =
    (if (f % 1f == 0f) f.toInt().toString() else f.toString()) + "%"

private val SCHED_DAYS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

/**
 * Blank patterns are dropped unless their mode is WordLength, so such a phrase renders as empty
 * quotes. An empty result falls back to the placeholder.
 */
private fun phraseList(phrases: List<Phrase>): String =
    phrases.filter { it.pattern.isNotBlank() || it.mode == MatchModeKind.WordLength }
        .joinToString(", ") { "“${it.pattern}”" }
        .ifEmpty { "(add a phrase)" }

/** The rule in one readable sentence: trigger, zone, chance, wait, first step and lifetime. */
fun ruleGrammar(rule: Rule, arch: Arch, names: EffectNames): String = buildString {
    append("When ")
    append(when (val t = rule.trigger) {
        is Trigger.Text -> "text ${phraseList(t.phrases)} shows"
        is Trigger.Speech -> "you say ${phraseList(t.phrasesOrNull()!!)}"
        is Trigger.AudioOut -> "the system says ${phraseList(t.phrasesOrNull()!!)}"
        is Trigger.Colour -> "${t.colour} covers the area"
        is Trigger.Timer -> "every ${formatDurationCompact(t.everyMs)}"
        is Trigger.Pose -> "you hold ${t.pose} for ${formatSeconds(t.holdMs)}s"
        Trigger.Blink -> "you blink"
        Trigger.Manual -> "you press fire"
        is Trigger.Nsfw -> {
            val classes = if (t.classes.isEmpty()) "(pick a class)"
                else t.classes.joinToString(", ") { it.toString().lowercase().replace('_', ' ') }
            "NSFW visuals $classes show"
        }
        is Trigger.Schedule -> {
            // Day indexes outside 0..6 are dropped, and index 0 is Mon. An empty or all-invalid
            // list reads "every day".
            val days = t.days.filter { it in 0..6 }
                .joinToString(" ") { SCHED_DAYS[it] }.ifEmpty { "every day" }
            // atMin is read as minutes, and the hour wraps at 24: 615 gives "10:15" and 1500 gives
            // "01:00".
            val clock = "%02d:%02d".format(t.atMin / 60 % 24, t.atMin % 60)
            val utc = if (t.utc) " UTC" else ""
            "$days at $clock$utc"
        }
        Trigger.Puppyclicker -> "a PuppyClicker click arrives"
        is Trigger.HeartRate -> {
            // Either bound, both, or neither can appear, and values are truncated by toInt. For
            // example, above 120.7 and below 50 give "goes above 120 or drops below 50"; with
            // neither bound the sentence reads "changes".
            val parts = listOfNotNull(
                t.above?.let { "goes above ${it.toInt()}" },
                t.below?.let { "drops below ${it.toInt()}" },
            ).joinToString(" or ")
            "heart rate ${parts.ifEmpty { "changes" }}"
        }
        is Trigger.LevelEntered -> when (t.on.ordinal) {
            // Chooses the wording by the ordinal of t.on; any ordinal other than 0, 1 or 2 throws.
            0 -> "this level starts"
            1 -> "you move up into this level"
            2 -> "you drop back into this level"
            else -> throw NoWhenBranchMatchedException()
        }
    })
    // Only kinds in REGION_KINDS get a zone clause. A null zone reads "anywhere", and
    // ZoneMode.Inside adds "fully".
    if (rule.trigger.kindKey() in REGION_KINDS) {
        val z = rule.zone
        append(when {
            z == null -> " anywhere"
            rule.zoneMode == ZoneMode.Inside -> " fully inside $z"
            else -> " in $z"
        })
    }
    // A chance below 1 shows as a rounded percent, so 0.333 gives "33% of the time". A chance of 1
    // or more adds nothing.
    if (rule.chance < 1f) append(", ${(rule.chance * 100).roundToInt()}% of the time")
    // A null, zero or negative wait is left out of the sentence.
    rule.waitMs?.toLong()?.takeIf { it > 0L }?.let { append(", wait ${formatDurationCompact(it)}") }
    append(", ")
    // Timeout steps are skipped so the sentence names the first real action. With none, the
    // placeholder depends on the arch ordinal.
    val step = rule.steps.firstOrNull { it !is DoStep.Timeout }
    when (step) {
        null -> append(when (arch.ordinal) {
            2 -> "(pick what to fire)"
            3 -> "run (pick a sequence)"
            else -> "(pick an effect)"
        })
        is DoStep.ApplyEffect -> if (step.effect.isNotBlank())
            // The target depends on the arch: Screen reads "the whole screen", and every other
            // arch reads "the match".
            append("${names.of(step.effect)} ${if (arch == Arch.Screen) "the whole screen" else "the match"}")
        else append("(pick an effect)")
        is DoStep.FlashScreen -> append("flash ${if (step.word.isBlank()) "the screen" else step.word}")
        is DoStep.ApplyEffectSet -> if (step.set.isNotBlank()) append("run ${step.set}")
        else append("run (pick a sequence)")
        is DoStep.OpenShock -> append("${step.kind.name.lowercase(java.util.Locale.ROOT)} at ${step.intensity} for ${formatSeconds(step.durationMs)}s")
        is DoStep.Buttplug -> append(when (val v = step.value) {
            is ButtplugValue.Set -> "${step.output.name.lowercase(java.util.Locale.ROOT)} at ${percent(v.percent)}" + (if (step.force) " forced" else "")
            is ButtplugValue.Adjust -> "${step.output.name.lowercase(java.util.Locale.ROOT)} by ${percent(v.byPercent)}"
            // Stop reads as "pause", and only Set can add "forced". Names are lowercased with
            // Locale.ROOT so the result does not change with the device locale.
            ButtplugValue.Stop -> "pause ${step.output.name.lowercase(java.util.Locale.ROOT)}"
        })
        is DoStep.ChasterAddTime -> append("add ${formatDurationCompact(step.seconds * 1000L)} to your lock")
        is DoStep.PlayAudio -> append("play ${step.asset.ifBlank { "(pick a sound)" }}")
        is DoStep.StopAudio -> append("stop ${step.asset.ifBlank { "the audio" }}")
        is DoStep.DiscordShame -> append("post to the shame wall")
        is DoStep.SendNotification -> append("notify ${step.notifyWho(names)}")
        else -> append(step.spec().label.lowercase(java.util.Locale.ROOT))
    }
    // Device rules get no lifetime clause. Every other arch names how long the rule lasts.
    if (arch != Arch.Device) append(when (val l = rule.lifetime) {
        Lifetime.TurnedOff -> " until turned off"
        Lifetime.LevelChange -> " until the level changes"
        is Lifetime.For -> " for ${formatSeconds(l.durationMs)}s"
        is Lifetime.ConditionEnds -> " while it is detected"
        is Lifetime.MantraSpoken -> " until you say ${if (l.phrase.pattern.isBlank()) "(add a mantra)" else "“${l.phrase.pattern}”"}"
    })
    // Every sentence ends with a period, whichever clauses were added.
    append(".")
}
