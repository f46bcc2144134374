/*
 * Turns rules and their parts into short readable text for the rules screens. The main path is
 * Rule.readback, which appends pills and words in display order: the trigger, its detail and zone,
 * any only-if gate (through gateText), the start wait, the steps, the lifetime and stop hint, then
 * cooldown and chance. cooldownMs is used in two places: readback drops the trailing timeout step
 * from the step list and prints it as a cooldown instead. The other helpers give texts for
 * pressing a manual effect, deleting a sequence and assigning a variable.
 */
package com.ixlaren.drop.ui.rules

import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Gate
import com.ixlaren.drop.core.model.DoStep.SetVar
import com.ixlaren.drop.core.model.LevelEntry
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.StartMode
import com.ixlaren.drop.core.model.Test
import com.ixlaren.drop.core.model.TimeoutScopeKind
import com.ixlaren.drop.core.model.VarDecl
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.core.model.ZoneMode
import com.ixlaren.drop.core.model.formatOf
import com.ixlaren.drop.core.model.formatVar
import com.ixlaren.drop.core.model.formatVarDelta
import com.ixlaren.drop.core.model.setRef
import com.ixlaren.drop.market.isMirrorFor
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.formatDurationCompact
import com.ixlaren.drop.ui.components.splitDuration
import kotlin.math.roundToInt

/**
 * Each test becomes a phrase, prefixed with "not" when negated, and the phrases are joined by the
 * gate. A Chance test with p 0.25 reads "25% chance". A Var test shows its quoted text when set,
 * or else its value (0 when null) formatted by the variable's declared format. A null vars map
 * counts as empty.
 */
fun gateText(gate: Gate, of: List<Test>, vars: Map<String, VarDecl>?): String {
    val parts = of.map {
        val base = when (it) {
            is Test.Seen -> "${subject(it.what)} seen ${it.times}× in the last ${formatDurationCompact(it.withinMs)}"
            is Test.Present -> if (it.what is Trigger.HeartRate) "${subject(it.what)} now" else "${subject(it.what)} on screen"
            is Test.Var -> "${it.name} ${it.op.symbol()} ${it.text?.let { s -> "“$s”" } ?: formatVar(it.value ?: 0L, (vars ?: emptyMap()).formatOf(it.name))}"
            is Test.Chance -> "${(it.p * 100).roundToInt()}% chance"
        }
        if (it.not) "not $base" else base
    }
    // Without this, joinToString on an empty list would return an empty string.
    if (parts.isEmpty()) return "(no tests)"
    return when (gate) {
        Gate.All -> parts.joinToString(" and ")
        Gate.Any -> parts.joinToString(" or ")
        // Gate.One lists the tests after one lead-in, for example "exactly one of a, b".
        Gate.One -> "exactly one of " + parts.joinToString(", ")
    }
}

// One-line read-back of a rule, as pills and words. It can leave out the trigger leg.
fun Rule.readback(
    zones: Set<String>,
    settings: SettingsRepository.Settings,
    includeTrigger: Boolean = true,
    modelsReady: Map<String, Boolean>? = null, names: EffectNames = EffectNames(),
    showRuntimeNote: Boolean = false, vars: Map<String, VarDecl> = emptyMap()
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
    // Pills go straight into builder.tokens while words go through builder.words, so both land in
    // one list in call order.
    val builder = TokenBuilder(0)
    val tokens = builder.tokens
    if (includeTrigger) {
        val timerTrig = rule.trigger as? Trigger.Timer
        // The range runs from everyMs − paceMs to everyMs + paceMs, so 60000 with a pace of 15000
        // gives 45000 to 75000. paceMs is below everyMs, so the low end stays positive. When both
        // ends split into the same unit, the numbers are shown with that unit label's first
        // letter. Otherwise each end is formatted in full.
        val clock = if (timerTrig != null && paceMs != null) {
            val lo = timerTrig.everyMs - paceMs
            val hi = timerTrig.everyMs + paceMs
            val (nLo, uLo) = splitDuration(lo)
            val (nHi, uHi) = splitDuration(hi)
            ReadChip(if (uLo == uHi) "every ${compactNumber(nLo.toDouble())}–${compactNumber(nHi.toDouble())}${uHi.label.first()}"
                else "every ${formatDurationCompact(lo)}–${formatDurationCompact(hi)}", FrostIcons.clock)
        } else when (rule.trigger) {
            is Trigger.Text -> ReadChip("text", FrostIcons.text)
            is Trigger.Speech -> ReadChip("speech", FrostIcons.mic)
            is Trigger.AudioOut -> ReadChip("system audio", FrostIcons.volume)
            is Trigger.Nsfw -> ReadChip("NSFW", FrostIcons.eye)
            is Trigger.Timer -> ReadChip("every ${formatDurationCompact((rule.trigger as Trigger.Timer).everyMs)}", FrostIcons.clock)
            is Trigger.Schedule -> ReadChip((rule.trigger as Trigger.Schedule).scheduleText(), FrostIcons.clock)
            is Trigger.LevelEntered -> ReadChip(when ((rule.trigger as Trigger.LevelEntered).on) {
                LevelEntry.Always -> "on start"; LevelEntry.Upgrade -> "on level up"; LevelEntry.Downgrade -> "on level down"
            }, FrostIcons.play)
            is Trigger.Blink -> ReadChip("blink", FrostIcons.face)
            is Trigger.Pose -> ReadChip((rule.trigger as Trigger.Pose).pose, FrostIcons.face)
            is Trigger.HeartRate -> ReadChip("heart rate", FrostIcons.pulse)
            is Trigger.Colour -> ReadChip("colour", FrostIcons.colour)
            is Trigger.Manual -> ReadChip("manual", FrostIcons.fire)
            is Trigger.Puppyclicker -> ReadChip("PuppyClicker", FrostIcons.cursor)
        }
        tokens += ReadToken.Pill(clock)
        val detail = rule.trigger.readDetail()
        // A named zone reads "in Z" or "fully inside Z" and is marked missing when it is absent
        // from zones. With no zone, a text, NSFW or colour trigger that has no detail reads
        // "anywhere on screen".
        val whereTail = rule.zone?.let { z -> "${if (rule.zoneMode == ZoneMode.Inside) "fully inside" else "in"} $z${if (z !in zones) " (missing)" else ""}" }
            ?: if (detail.isEmpty() && (rule.trigger is Trigger.Text || rule.trigger is Trigger.Nsfw || rule.trigger is Trigger.Colour)) "anywhere on screen" else ""
        // Empty parts are filtered out so no stray space appears when only one of them is present.
        builder.words(listOf(detail, whereTail).filter { it.isNotEmpty() }.joinToString(" "))
    }
    // The gate is shown only when it has tests, so "(no tests)" never appears here.
    rule.onlyIf?.takeIf { it.of.isNotEmpty() }?.let { builder.words("only if " + gateText(it.gate, it.of, vars)) }
    if (wait != null && wait > 0) builder.words("wait ${formatDurationCompact(wait)}")
    // The arrow separates the lead-in from the steps. When the trigger is hidden and there is no
    // wait, nothing comes before the steps, so no arrow is added.
    if (includeTrigger || (wait != null && wait > 0)) builder.words("→")
    // Drop a trailing cooldown step / lead pace wait.
    val dropCd = rule.cooldownMs() != null
    // With steps [pace Wait, X, ThisRule Timeout] on a timer, only X is listed. The pace already
    // appears on the timer pill and the timeout appears as the cooldown further down.
    val doRest = (if (dropCd) actions.dropLast(1) else actions)
        .let { if (paceMs != null) it.drop(1) else it }
    if (doRest.isEmpty()) builder.words("does nothing yet")
    else {
        doRest.forEachIndexed { i, e ->
            val step = e.readStep(namesGuard = lifetime !is Lifetime.For, names = names, vars = vars)
            // The first step has no joiner. Later steps get "→" when they start after the previous
            // step and "∥" otherwise.
            if (i > 0) builder.words(if (step.start == StartMode.AfterPrevious) "→" else "∥")
            tokens += ReadToken.Pill(step.chip)
            builder.words(step.tail)
        }
        // The lifetime and the stop hint are written only when there are steps to show. Under
        // ConditionEnds, the listed triggers add no text and all other triggers read "while
        // detected".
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
        // A pose reads as its POSES label when its key is found and as the raw pose otherwise.
        // Speech lists its quoted phrases and gives no hint when it has none. Any other trigger
        // gives no hint, so nothing is added.
        rule.stopWhen?.let { sw ->
            val hint = when (sw.what) {
                is Trigger.Pose -> "${POSES.find { it.first == (sw.what as Trigger.Pose).pose }?.second ?: (sw.what as Trigger.Pose).pose} held"
                is Trigger.Speech -> (sw.what as Trigger.Speech).phrases.takeIf { it.isNotEmpty() }?.joinToString(", ") { s -> "“$s”" }?.let { "$it spoken" }
                is Trigger.Puppyclicker -> "a PuppyClicker click"
                else -> null
            }
            if (hint != null) { builder.glue(); builder.words("or until $hint") }
        }
    }
    // The cooldown and chance notes are added even when the rule "does nothing yet". A chance of
    // 0.5 reads "· 50% chance".
    rule.cooldownMs()?.let { builder.words("· cooldown ${formatDurationCompact(it)}") }
    if (rule.chance < 1f) builder.words("· ${(rule.chance * 100).roundToInt()}% chance")
    val gated = when (rule.trigger) {
        is Trigger.Text -> if (settings.textEnabled) null else "text off"
        is Trigger.Speech -> if (settings.speechEnabled) null else "speech off"
        is Trigger.AudioOut -> if (settings.audioOutEnabled) null else "system audio off"
        is Trigger.Nsfw -> if (settings.nsfwEnabled) null else "NSFW off"
        is Trigger.Blink -> if (settings.blinkEnabled) null else "blink off"
        else -> null
    }
    // A disabled-input note from settings takes priority. Otherwise the download note appears only
    // for an NSFW trigger with showRuntimeNote set.
    val distinct = gated ?: if (showRuntimeNote && rule.trigger is Trigger.Nsfw) "model not downloaded" else null
    return RuleReadback(tokens, distinct)
}

/**
 * True when any manual effect counts as a mirror for the set, as judged by isMirrorFor.
 */
fun Profile.hasManualMirror(set: String): Boolean = manualEffects.any { isMirrorFor(it, set) }

/**
 * Only a count of exactly 1 reads in the singular; every other count, including 0, reads in the
 * plural.
 */
fun moreStepsNote(n: Int) = if (n == 1) "1 more step, kept as it is. Turn the rule into a sequence to edit it."
else "$n more steps, kept as they are. Turn the rule into a sequence to edit them."

/** How a set-variable step reads in a rule's summary. */
fun SetVar.assignmentText(vars: Map<String, VarDecl>): String {
    // The first field present wins, in the order text, value, add. With none of these, the step
    // reads as a range with null bounds taken as 0, so min null and max 10 reads "name 0 to 10" in
    // the variable's format.
    val fmt = vars.formatOf(name)
    return when {
        text != null -> "$name = “$text”"
        value != null -> "$name = ${formatVar(value, fmt)}"
        add != null -> "$name ${formatVarDelta(add, fmt)}"
        else -> "$name ${formatVar(min ?: 0L, fmt)} to ${formatVar(max ?: 0L, fmt)}"
    }
}

/** A trailing timeout scoped to this rule acts as its cooldown; null when there is none. */
fun Rule.cooldownMs(): Long? {
    // Only the last step is checked. Any other step type, or a timeout with another scope, gives
    // null.
    val t = steps.lastOrNull() as? DoStep.Timeout
    return t?.takeIf { it.scope == TimeoutScopeKind.ThisRule }?.durationMs
}

/** Whether a press may fire [rule] now, and the reason when it may not. */
fun canFire(powerOn: Boolean, rule: Rule): FireGate = when {
    // The checks run in order, so power off is reported before a disabled rule, and a disabled
    // rule before targets.
    !powerOn -> FireGate.Denied("effects are off, turn the power on")
    !rule.enabled -> FireGate.Denied("this effect is switched off, turn it on to fire it")
    // A press has nothing to target, so a targeted rule can't fire from one.
    rule.targets.isNotEmpty() -> FireGate.Denied("this one is limited to targets, and a press has nothing to target")
    else -> FireGate.Allowed
}

/** A number written without a needless fraction or trailing zeros. */
fun compactNumber(d: Double): String =
    if (d % 1.0 == 0.0) d.toLong().toString()
    else d.toString().trimEnd('0').trimEnd('.')

/** Why the sequence [set] can't be deleted yet, or null when nothing runs it. */
fun deleteSequenceRefusal(profile: Profile, set: String): String? {
    // Collects each place that runs the set: level rules labelled with a 1-based level number,
    // manual effects other than the set's own mirror, and other sequences (the set itself is
    // skipped). Only the count reaches the message, which says "rules" even when some of the
    // places are sequences.
    val spots = buildList {
        profile.levels.forEachIndexed { i, lvl ->
            lvl.rules.filter { usesSet(set, it.steps) }
                .forEach { add("L${i + 1} · ${it.name ?: it.id}") }
        }
        profile.manualEffects.filter { usesSet(set, it.steps) && !isMirrorFor(it, set) }
            .forEach { add("manual · ${it.name ?: it.id}") }
        // Other sequences that run this one.
        profile.effectSets.filterKeys { it != set }
            .filterValues { steps -> usesSet(set, steps) }
            .keys
            .forEach { add("sequence · $it") }
    }
    if (spots.isEmpty()) return null
    return if (spots.size == 1) "1 rule still runs this sequence, unhook first"
    else "${spots.size} rules still run this sequence, unhook first"
}

/** Whether any of [steps] runs the effect set [set]. */
private fun usesSet(set: String, steps: List<DoStep>): Boolean =
    steps.any { it.setRef == set }

/**
 * Pairs of pose key and display label, used to name a held pose in the stop hint.
 */
val POSES = listOf("smile" to "smile", "sad" to "sad", "tongue" to "tongue out",
  "ahegao" to "ahegao", "pout" to "pout", "mouthopen" to "mouth open",
  "begging" to "begging")
