/*
 * Turns rule model values such as triggers, steps, phrases and schedules into short readable text
 * for rule summaries. Trigger.readDetail and DoStep.readStep each use an exhaustive `when` over
 * their sealed types and hand off to small formatters like percentText, phraseText, scheduleText
 * and notifyWho. readStep first builds a chip and detail pair, then rebuilds the chip with the
 * step's effect and an icon type, and returns it in a ReadStep with the step's start. Durations go
 * through formatDurationCompact or formatSeconds.
 */
package com.ixlaren.drop.ui.rules

import com.ixlaren.drop.core.model.ButtplugValue
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.MatchModeKind
import com.ixlaren.drop.core.model.Phrase
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.core.model.TimeoutScopeKind
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.core.model.VarDecl
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.formatDurationCompact
import com.ixlaren.drop.ui.components.formatSeconds
import com.ixlaren.drop.ui.effects.effectIconTypeForVerb
import com.ixlaren.drop.ui.rules.editor.verbTag
import kotlin.math.roundToInt

/**
 * Indexed by day number, 0 for Mon through 6 for Sun; scheduleText drops days outside 0..6 before
 * indexing.
 */
val SCHED_DAYS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

/**
 * An empty recipient list means every controller; otherwise each entry is turned into a display
 * name through names.of.
 */
fun DoStep.SendNotification.notifyWho(names: EffectNames): String =
    if (to.isEmpty()) "all controllers" else to.joinToString(", ") { names.of(it) }

// Whole numbers are shown without a fractional part.
fun Float.percentText(): String =
    (if (this % 1.0f == 0.0f) toInt().toString() else toString()) + "%"

/**
 * Only non-negative values get an added plus, since negatives already carry a minus: 5f gives
 * "+5%", -2.5f gives "-2.5%".
 */
fun signedPercent(f: Float): String = (if (f >= 0.0f) "+" else "") + f.percentText()

/**
 * WordLength phrases show the minimum length, with null read as 0 ("0+ letter words"); all other
 * modes show the pattern in curly quotes.
 */
fun Phrase.phraseText(): String =
    if (mode == MatchModeKind.WordLength) "${minLen ?: 0}+ letter words" else "\u201c$pattern\u201d"

fun Trigger.Schedule.scheduleText(): String {
    val dayText = days.filter { it in 0..6 }.joinToString(" ") { SCHED_DAYS[it] }
    // atMin is minutes after midnight with the hour wrapped to a day: 1530 gives hour 25 % 24 = 1
    // and minute 30, so "01:30".
    val time = "%02d:%02d".format(atMin / 60 % 24, atMin % 60)
    // If no valid day is left, the text is "every day"; days [0, 4] with atMin 540 give "Mon Fri
    // 09:00".
    return (if (dayText.isEmpty()) "every day" else dayText) + " " + time + (if (utc) " UTC" else "")
}

/**
 * Colour tolerance is a fraction, so 0.15 shows as ±15%. Heart-rate bounds may each be null, and
 * with neither bound the text is empty.
 */
fun Trigger.readDetail(): String = when (this) {
    is Trigger.Text -> phrases.joinToString(", ") { it.phraseText() }
    is Trigger.Speech -> phrases.joinToString(", ") { "\u201c$it\u201d" }
    is Trigger.AudioOut -> phrases.joinToString(", ") { "\u201c$it\u201d" }
    is Trigger.Nsfw -> classes.filter { it != "*" }.let {
        // The "*" wildcard is dropped, and more than two remaining classes become a count, so
        // ["a", "b", "c"] gives "3 classes".
        if (it.isEmpty()) "" else if (it.size > 2) "${it.size} classes" else it.joinToString(", ")
    }
    is Trigger.HeartRate -> listOfNotNull(
        above?.let { "over ${it.toInt()}" },
        below?.let { "under ${it.toInt()}" },
    ).joinToString(" and ").let { if (it.isEmpty()) "" else "$it bpm" }
    is Trigger.Colour -> "$colour ±${(tolerance * 100).roundToInt()}%"
    is Trigger.Pose -> "held ${formatDurationCompact(holdMs)}"
    is Trigger.Timer, is Trigger.Schedule, is Trigger.LevelEntered, Trigger.Blink, Trigger.Manual, Trigger.Puppyclicker -> ""
}

/**
 * first hides the scope for ApplyEffect and the duration for FlashScreen, and namesGuard false
 * also hides that duration. With sets given, set references are checked and counted. vars feeds
 * the If and SetVar text.
 */
internal fun DoStep.readStep(
    first: Boolean = false,
    namesGuard: Boolean = true,
    sets: Map<String, List<DoStep>>? = null,
    names: EffectNames,
    vars: Map<String, VarDecl> = emptyMap(),
): ReadStep {
    val (chip, detail) = when (this) {
        is DoStep.ApplyEffect -> {
            val where = if (first) "" else if (scope == Scope.WholeScreen) "whole screen" else "the match"
            // Only Lifetime.For has a duration. Other lifetimes add nothing, and empty parts are
            // filtered out so no stray spaces remain.
            val len = (length as? Lifetime.For)?.durationMs?.let { formatDurationCompact(it) }.orEmpty()
            ReadChip(names.of(effect), accent = true) to listOf(where, len).filter { it.isNotEmpty() }.joinToString(" ")
        }
        is DoStep.FlashScreen -> ReadChip("Flash", accent = true) to word + if (first || !namesGuard) "" else " for ${formatDurationCompact(durationMs)}"
        is DoStep.PlayAudio -> ReadChip("Play audio", accent = true) to asset + if (looped) " · loop" else ""
        is DoStep.StopAudio -> ReadChip("Stop audio", accent = true) to asset
        is DoStep.PlayVideo -> ReadChip("Play video", accent = true) to pattern + (durationMs?.let { " ${formatDurationCompact(it)}" } ?: "")
        is DoStep.StopVideo -> ReadChip("Stop video", accent = true) to ""
        is DoStep.Text -> ReadChip("Text", accent = true) to glyphs
        is DoStep.Video -> ReadChip("Play video", accent = true) to videoRef
        is DoStep.ApplyEffectSet -> {
            // A set is flagged missing only when a sets map is passed; with null sets there is no
            // "(missing)" label and no step count.
            val missing = sets != null && set !in sets
            val steps = sets?.get(set)?.size
            ReadChip("sequence", FrostIcons.stack) to listOf(
                if (missing) "$set (missing)" else set,
                steps?.let { if (it == 1) "1 step" else "$it steps" },
            ).filterNotNull().joinToString(" · ")
        }
        is DoStep.Wait -> {
            // If maxMs is above durationMs, the wait reads as a range of both formatSeconds values
            // joined by an en dash with a trailing "s". If maxMs is equal or lower, it is ignored.
            val hi = maxMs?.takeIf { it > durationMs }
            val range = hi?.let { "${formatSeconds(durationMs)}–${formatSeconds(it)}s" } ?: formatDurationCompact(durationMs)
            ReadChip("Wait", accent = true) to range
        }
        is DoStep.WaitBlink -> ReadChip("Wait for blink", accent = true) to (timeoutMs?.let { "up to ${formatDurationCompact(it)}" } ?: "")
        is DoStep.WaitPose -> ReadChip("Wait for pose", accent = true) to "$pose ${formatDurationCompact(holdMs)}"
        is DoStep.IncreaseLevel -> ReadChip("Level", accent = true) to (to?.let { "to $it" } ?: "${if (by >= 0) "up " else "down "}${kotlin.math.abs(by)}")
        is DoStep.Timeout -> {
            val who = when (scope) {
                TimeoutScopeKind.ThisEffect -> "this effect"
                // A Level scope with no level number reads "level ?".
                TimeoutScopeKind.Level -> "level ${level ?: "?"}"
                TimeoutScopeKind.ThisRule -> "this rule"
                TimeoutScopeKind.AllEffects -> "all effects"
            }
            ReadChip("Cooldown", accent = true) to "$who ${formatDurationCompact(durationMs)}"
        }
        is DoStep.OpenShock -> ReadChip("OpenShock", accent = true) to "${kind.name.lowercase()} $intensity for ${formatDurationCompact(durationMs)}"
        is DoStep.Buttplug -> {
            val verb = when (val v = value) {
                is ButtplugValue.Set -> "${v.percent.percentText()}${if (force) " forced" else ""}"
                is ButtplugValue.Adjust -> signedPercent(v.byPercent)
                // A Stop value reads as "pause".
                ButtplugValue.Stop -> "pause"
            }
            // A Set of 50f with force gives "50% forced", and " on <device>" is added only when
            // device is not null.
            ReadChip("Buttplug", accent = true) to "${output.name.lowercase()} $verb${device?.let { " on $it" } ?: ""}"
        }
        is DoStep.AdjustSystemVolume -> ReadChip("System volume", accent = true) to signedPercent(byPercent)
        is DoStep.ChasterAddTime -> ReadChip("Chaster", accent = true) to "+${formatDurationCompact(seconds * 1000L)}"
        is DoStep.DiscordShame -> {
            // rest becomes null when both amount and adj are null, so the outer filterNotNull
            // drops it instead of leaving a double space.
            val rest = listOf(amount, adj).filterNotNull().joinToString(" ").ifEmpty { null }
            ReadChip("Shame wall", accent = true) to listOf(being, rest, will).filterNotNull().joinToString(" ")
        }
        is DoStep.SendNotification -> ReadChip("Notify", FrostIcons.bell, accent = true) to notifyWho(names)
        is DoStep.Marker -> ReadChip("Marker") to name
        is DoStep.Goto -> if (set != null) {
            // Same missing-set check as for ApplyEffectSet, and it also needs sets to be passed.
            val missing = sets != null && set !in sets
            ReadChip("Go to", FrostIcons.stack) to if (missing) "$set (missing)" else set
        } else {
            // A Goto without a set points back to a named marker.
            ReadChip("Back to") to marker
        }
        is DoStep.If -> ReadChip("If") to gateText(gate, of, vars)
        is DoStep.Else -> ReadChip("Else") to ""
        is DoStep.End -> ReadChip("End") to ""
        is DoStep.SetVar -> ReadChip("Set") to assignmentText(vars)
    }
    // The chip is rebuilt with the effect id, which is set only for ApplyEffect and null
    // otherwise, and with an icon type looked up from the step's verb tag.
    val effectChip = ReadChip(
        chip.label,
        chip.icon,
        chip.accent,
        (this as? DoStep.ApplyEffect)?.effect,
        effectIconTypeForVerb(verbTag()),
    )
    return ReadStep(effectChip, detail, start)
}
