package com.ixlaren.drop.ui.rules

import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Gate
import com.ixlaren.drop.core.model.LevelEdge
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.StartMode
import com.ixlaren.drop.core.model.Test
import com.ixlaren.drop.core.model.TimeoutScopeKind
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.core.model.ZoneMode
import com.ixlaren.drop.core.model.formatOf
import com.ixlaren.drop.core.model.formatVar
import com.ixlaren.drop.market.isMirrorFor
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.formatDurationCompact
import com.ixlaren.drop.ui.components.splitDuration
import kotlin.math.roundToInt

/**
 * Builds the plain-words condition text. Each test is phrased on its own, negated tests get a
 * leading "not", and the parts are joined by the gate's word.
 */
fun gateText(gate: Gate, of: List<Test>, vars: Map<String, Any>?): String {
    val parts = of.map {
        val base = when (it) {
            is Test.Seen -> "${subject(it.what)} seen ${it.times}× in the last ${formatDurationCompact(it.withinMs)}"
            is Test.Present -> if (it.what is Trigger.HeartRate) "${subject(it.what)} now" else "${subject(it.what)} on screen"
            is Test.Var -> "${it.name} ${symbol(it.op)} ${it.text?.let { s -> "“$s”" } ?: formatVar(it.value ?: 0L, formatOf(it.name, vars))}"
            is Test.Chance -> "${(it.p * 100).roundToInt()}% chance"
        }
        if (it.not) "not $base" else base
    }
    // An empty test list reads "(no tests)" rather than an empty string.
    if (parts.isEmpty()) return "(no tests)"
    return when (gate) {
        Gate.All -> parts.joinToString(" and ")
        Gate.Any -> parts.joinToString(" or ")
        Gate.One -> "exactly one of " + parts.joinToString(", ")
    }
}

// One-line read-back of a rule, as pills and words. It can leave out the trigger leg.
fun Rule.readback(
    zones: Set<String>,
    settings: SettingsRepository.Settings,
    includeTrigger: Boolean = true,
    modelsReady: Map<String, Boolean>? = null, names: EffectNames = EffectNames(),
    showRuntimeNote: Boolean = false, vars: Map<String, Any> = emptyMap()
): RuleReadback {
    val rule = this
    val lifetime = rule.lifetime
    val actions = rule.steps
    val wait = rule.waitMs
    // A leading random wait on a timer is shown as a range on the timer pill.
    val paceMs = if (rule.trigger is Trigger.Timer) (actions.firstOrNull() as? DoStep.Wait)
        ?.takeIf { it.durationMs == 0L && it.start != StartMode.AfterPrevious }
        ?.maxMs?.takeIf { it > 0 && it < (rule.trigger as Trigger.Timer).everyMs }
    else null
    val builder = TokenBuilder()
    val tokens = builder.tokens
    if (includeTrigger) {
        val timerTrig = rule.trigger as? Trigger.Timer
        val clock = if (timerTrig != null && paceMs != null) {
            val lo = timerTrig.everyMs - paceMs
            val hi = timerTrig.everyMs + paceMs
            val (nLo, uLo) = splitDuration(lo)
            val (nHi, uHi) = splitDuration(hi)
            // When both ends split into the same unit, that unit's first letter is written once,
            // as in "every 7–13m".
            ReadChip(if (uLo == uHi) "every ${compactNumber(nLo.toDouble())}–${compactNumber(nHi.toDouble())}${uHi.label.first()}"
                else "every ${formatDurationCompact(lo)}–${formatDurationCompact(hi)}", FrostIcons.clock, 28)
        } else when (rule.trigger) {
            is Trigger.Text -> ReadChip("text", FrostIcons.text, 28)
            is Trigger.Speech -> ReadChip("speech", FrostIcons.mic, 28)
            is Trigger.AudioOut -> ReadChip("system audio", FrostIcons.volume, 28)
            is Trigger.Nsfw -> ReadChip("NSFW", FrostIcons.eye, 28)
            is Trigger.Timer -> ReadChip("every ${formatDurationCompact((rule.trigger as Trigger.Timer).everyMs)}", FrostIcons.clock, 28)
            is Trigger.Schedule -> ReadChip(scheduleText((rule.trigger as Trigger.Schedule)), FrostIcons.clock, 28)
            is Trigger.LevelEntered -> ReadChip(when ((rule.trigger as Trigger.LevelEntered).on) {
                LevelEdge.Any -> "on start"; LevelEdge.Up -> "on level up"; LevelEdge.Down -> "on level down"
            }, FrostIcons.play, 28)
            is Trigger.Blink -> ReadChip("blink", FrostIcons.face, 28)
            is Trigger.Pose -> ReadChip((rule.trigger as Trigger.Pose).pose, FrostIcons.face, 28)
            is Trigger.HeartRate -> ReadChip("heart rate", FrostIcons.pulse, 28)
            is Trigger.Colour -> ReadChip("colour", FrostIcons.colour, 28)
            is Trigger.Manual -> ReadChip("manual", FrostIcons.fire, 28)
            is Trigger.Puppyclicker -> ReadChip("PuppyClicker", FrostIcons.cursor, 28)
        }
        tokens += ReadToken.Pill(clock)
        val detail = readDetail(rule.trigger)
        // A zone not in the known set is still shown, marked "(missing)".
        val whereTail = rule.zone?.let { z -> "${if (rule.zoneMode == ZoneMode.Inside) "fully inside" else "in"} $z${if (z !in zones) " (missing)" else ""}" }
            ?: if (detail.isEmpty() && (rule.trigger is Trigger.Text || rule.trigger is Trigger.Nsfw || rule.trigger is Trigger.Colour)) "anywhere on screen" else ""
        builder.words(listOf(detail, whereTail).filter { it.isNotEmpty() }.joinToString(" "))
    }
    rule.onlyIf?.takeIf { it.of.isNotEmpty() }?.let { builder.words("only if " + gateText(it.gate, it.of, vars)) }
    if (wait != null && wait > 0) builder.words("wait ${formatDurationCompact(wait)}")
    // The arrow is added only when a trigger or a wait comes before the steps.
    if (includeTrigger || (wait != null && wait > 0)) builder.words("→")
    // Drop a trailing cooldown step / lead pace wait.
    val dropCd = cooldownMs(rule) != null
    // The cooldown step and the pace wait are already shown elsewhere, so they are left out here:
    // the last step for the cooldown, then the first step for the pace.
    val doRest = (if (dropCd) actions.dropLast(1) else actions)
        .let { if (paceMs != null) it.drop(1) else it }
    if (doRest.isEmpty()) builder.words("does nothing yet")
    else {
        doRest.forEachIndexed { i, e ->
            val step = readStep(e, showDuration = lifetime !is Lifetime.For, modelsReady = modelsReady, names = names, vars = vars)
            // No separator goes before the first step. Later steps show "→" when chained after the
            // previous one and "∥" otherwise.
            if (i > 0) builder.words(if (step.start == StartMode.AfterPrevious) "→" else "∥")
            tokens += ReadToken.Pill(step.chip)
            builder.words(step.tail)
        }
        when (lifetime) {
            is Lifetime.For -> builder.words("for ${formatDurationCompact(lifetime.durationMs)}")
            Lifetime.TurnedOff -> { builder.glue(); builder.words("until turned off") }
            Lifetime.LevelChange -> { builder.glue(); builder.words("until level change") }
            is Lifetime.MantraSpoken -> { builder.glue(); builder.words("until “${lifetime.phrase.pattern}” spoken") }
            is Lifetime.ConditionEnds -> when (rule.trigger) {
                is Trigger.Manual, is Trigger.Timer, is Trigger.Schedule,
                is Trigger.LevelEntered, is Trigger.Speech, is Trigger.AudioOut, is Trigger.Blink,
                is Trigger.Puppyclicker -> Unit
                else -> { builder.glue(); builder.words("while detected") }
            }
        }
        rule.stopWhen?.let { sw ->
            val hint = when (sw.what) {
                is Trigger.Pose -> "${POSES.find { it.first == (sw.what as Trigger.Pose).pose }?.second ?: (sw.what as Trigger.Pose).pose} held"
                is Trigger.Speech -> (sw.what as Trigger.Speech).phrases.takeIf { it.isNotEmpty() }?.joinToString(", ") { s -> "“$s”" }?.let { "$it spoken" }
                is Trigger.Puppyclicker -> "a PuppyClicker click"
                else -> null
            }
            // Only Pose, Speech with at least one phrase, and PuppyClicker give a stop hint. Other
            // stop triggers add nothing.
            if (hint != null) { builder.glue(); builder.words("or until $hint") }
        }
    }
    cooldownMs(rule)?.let { builder.words("· cooldown ${formatDurationCompact(it)}") }
    // 0.25 reads "25% chance". A chance of 1 or more adds nothing.
    if (rule.chance < 1f) builder.words("· ${(rule.chance * 100).roundToInt()}% chance")
    val gated = when (rule.trigger) {
        is Trigger.Text -> if (settings.textEnabled) null else "text off"
        is Trigger.Speech -> if (settings.speechEnabled) null else "speech off"
        is Trigger.AudioOut -> if (settings.audioOutEnabled) null else "system audio off"
        is Trigger.Nsfw -> if (settings.nsfwEnabled) null else "NSFW off"
        is Trigger.Blink -> if (settings.blinkEnabled) null else "blink off"
        else -> null
    }
    // A disabled-setting note takes precedence over the model note.
    val distinct = gated ?: if (showRuntimeNote && rule.trigger is Trigger.Nsfw) "model not downloaded" else null
    return RuleReadback(tokens, distinct)
}

fun Profile.hasManualMirror(set: String): Boolean = manualEffects.any { isMirrorFor(it, set) }

fun moreStepsNote(n: Int) = if (n == 1) "1 more step, kept as it is. Turn the rule into a sequence to edit it."
else "$n more steps, kept as they are. Turn the rule into a sequence to edit them."
