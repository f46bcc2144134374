/*
 * Converts the editor's setup values into a rule and reads a stored rule back into those values.
 * build chooses the trigger, steps, lifetime and envelope for each kind of values. missing names
 * what must still be filled in. read reverses build for one setup id, and returns null whenever
 * the rule lacks the exact shape build gives. nsfwWhen and phrases create the triggers and words
 * reads the text back, while the context's vocab maps parts to detector classes and back again.
 * The preset tables are shared by both directions: RS_SETS is matched by exact list equality on
 * read, and RS_UNLOCK_CAP bounds every type-to-unlock effect build makes.
 */
package com.ixlaren.drop.ui.rules.setups

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Envelope
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.Phrase
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.core.model.SPIRAL_AB_FROMS
import com.ixlaren.drop.core.model.TimeoutScopeKind
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.ui.rules.editor.cooldownOf
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/** Preset affirmation phrase sets, keyed by set id. */
val RS_SETS: LinkedHashMap<String, List<String>> = linkedMapOf(
    "behaviour" to listOf("I will behave", "I will be good", "I am a good sub", "I will be a good sub"),
    "selftalk" to listOf("I am a good person", "I am worthy of love", "I am worthy of attention",
        "I am creative", "I am kind", "I am thoughtful", "I am considered", "I am loved", "I am good"),
    "submissive" to listOf("I am a good sub", "I am behaving", "I am good"),
    "slutty" to listOf("I am a good slut", "I am a good sub", "I am a good whore"),
)

/** Set ids with their display names. */
val RS_SET_NAMES: List<Pair<String, String>> = listOf(
    "behaviour" to "behaviour", "selftalk" to "self talk", "submissive" to "submissive",
    "slutty" to "slutty", "custom" to "custom",
)

/** Lifetime of a type-to-unlock task: five minutes. */
val RS_UNLOCK_CAP: Lifetime.For = Lifetime.For(5 * 60_000L)

/** Gap choices in seconds, with their labels. */
val RS_GAPS: List<Pair<Int, String>> =
    listOf(120 to "2m", 300 to "5m", 600 to "10m", 30 * 60 to "30m")

/**
 * Built takes its arguments by position: trigger, steps, lifetime and envelope. The nudity and
 * words setups apply the chosen effect with a ConditionEnds(500) lifetime and no envelope.
 */
fun build(values: SetupValues, context: SetupContext): Built = when (values) {
    is NudityValues -> Built(
        nsfwWhen(values.parts, context),
        listOf(DoStep.ApplyEffect(values.fx, values.scope, values.style)),
        Lifetime.ConditionEnds(500),
        null,
    )
    is WordsValues -> Built(
        Trigger.Text(phrases(values.words)),
        listOf(DoStep.ApplyEffect(values.fx, values.scope, values.style)),
        Lifetime.ConditionEnds(500),
        null,
    )
    is SpiralValues -> {
        // read later requires this style to carry a numeric "opacity", so a spiral built without
        // one cannot be read back.
        val style = values.style()
        // Any mode other than Always falls into the else branch, which then splits into Words and
        // everything else.
        when (values.mode) {
            // Always-on: starts on level entry and lasts until the rule is turned off.
            SpiralMode.Always -> Built(
                Trigger.LevelEntered(),
                listOf(DoStep.ApplyEffect("hypno_spiral", Scope.WholeScreen, style)),
                Lifetime.TurnedOff,
                Envelope(1000, 1000),
            )
            else -> {
                // Words gets a text trigger, and every remaining mode gets the nudity trigger.
                val trigger = when (values.mode) {
                    SpiralMode.Words -> Trigger.Text(phrases(values.words))
                    else -> nsfwWhen(values.parts, context)
                }
                // Triggered spirals use ConditionEnds(1000) with Envelope(400, 1000), while the
                // always-on spiral uses Envelope(1000, 1000).
                Built(
                    trigger,
                    listOf(DoStep.ApplyEffect("hypno_spiral", Scope.WholeScreen, style)),
                    Lifetime.ConditionEnds(1000),
                    Envelope(400, 1000),
                )
            }
        }
    }
    is AffirmValues -> {
        // read recognises this effect by the name "type_to_unlock" and a "phrases" array in its
        // style, so both must stay as they are.
        val effect = DoStep.ApplyEffect(
            "type_to_unlock", Scope.WholeScreen,
            JsonObject(linkedMapOf("phrases" to JsonArray(values.phrases.map { JsonPrimitive(it) }))),
            RS_UNLOCK_CAP)
        when (values.whenKind) {
            // The timer fires at the middle of the from..to range; a random wait of up to
            // half the range spreads the task across it.
            AffirmWhen.Timer -> {
                // Null minutes count as 0 here, and missing reports them as "check the minutes".
                val from = values.from ?: 0
                val to = values.to ?: 0
                // For example, from 10 and to 20 give a spread of 300,000 ms and a Timer of
                // 900,000 ms. read recovers 10 and 20 as 900,000 minus and plus 300,000.
                val spread = (to - from) * 30_000L
                // When from equals to the spread is 0 and no Wait is added. When there is a Wait
                // it comes first, which is why read looks for the effect at index 1 for timers.
                Built(
                    Trigger.Timer((from + to) * 60_000L / 2),
                    if (spread > 0) listOf(DoStep.Wait(0, spread), effect) else listOf(effect),
                    Lifetime.TurnedOff,
                    null,
                )
            }
            else -> {
                // The trailing underscore is there because when is a Kotlin keyword.
                val when_ = when (values.whenKind) {
                    AffirmWhen.Words -> Trigger.Text(phrases(values.words))
                    else -> nsfwWhen(values.parts, context)
                }
                // The Timeout after the effect holds the gap in milliseconds, so a 300-second gap
                // becomes 300,000. read turns it back into a gap through cooldownOf and requires
                // the effect at index 0.
                Built(
                    when_,
                    listOf(effect, DoStep.Timeout(TimeoutScopeKind.ThisRule, values.gap * 1_000L)),
                    Lifetime.TurnedOff,
                    null,
                )
            }
        }
    }
}

/** What still has to be filled in before the values can be built, or null. */
fun missing(values: SetupValues): String? {
    // Within each kind the first failing check wins, so only one message is returned.
    val need = when (values) {
        is NudityValues -> if (values.parts.isEmpty()) "pick a class" else null
        is WordsValues -> if (values.words.isEmpty()) "add a word" else null
        is SpiralValues -> when {
            // An always-on spiral needs neither words nor parts, so it always passes.
            values.mode == SpiralMode.Words && values.words.isEmpty() -> "add a word"
            values.mode == SpiralMode.Nudity && values.parts.isEmpty() -> "pick a class"
            else -> null
        }
        is AffirmValues -> when {
            // The trigger inputs are checked before the phrases, so an empty word list with no
            // phrases reports "add a word".
            values.whenKind == AffirmWhen.Words && values.words.isEmpty() -> "add a word"
            values.whenKind == AffirmWhen.Nudity && values.parts.isEmpty() -> "pick a class"
            values.phrases.isEmpty() -> "add a phrase"
            // Timer minutes must satisfy 1 ≤ from ≤ to ≤ 1440. For example, from 5 and to 3 fails.
            values.whenKind == AffirmWhen.Timer -> {
                val f = values.from; val t = values.to
                if (f == null || t == null || f < 1 || t < f || t > 1440) "check the minutes" else null
            }
            else -> null
        }
    }
    return need
}

/** Nudity trigger on every detector class the chosen parts map to. */
fun nsfwWhen(parts: Set<String>, context: SetupContext): Trigger.Nsfw {
    val vocab = context.vocab
    // Classes are collected in the order the set iterates its parts.
    val classes = ArrayList<String>()
    for (part in parts) classes.addAll(vocab.here(part))
    // distinct keeps the first occurrence of each class shared by several parts. The detection
    // threshold is fixed at 0.4, and empty parts give an empty class list.
    return Trigger.Nsfw(classes.distinct(), 0.4f)
}

/** One fuzzy phrase per word. */
fun phrases(words: List<String>): ArrayList<Phrase> =
    ArrayList(words.map { Phrase.fuzzy(it) })

/**
 * Reads a stored rule back into the values of setup [id], or null when the rule does not
 * have the shape [build] gives that setup.
 */
fun read(id: SetupId, rule: Rule, context: SetupContext): SetupValues? {
    // Each branch casts the trigger and steps to the exact shape build makes and returns null on
    // the first mismatch.
    val steps = rule.steps
    val trigger = rule.trigger
    val vocab = context.vocab
    return when (id) {
        SetupId.Nudity -> {
            // This shadows the outer trigger with the cast value, and a trigger of any other type
            // gives null.
            val trigger = trigger as? Trigger.Nsfw ?: return null
            // singleOrNull yields null for zero or several steps, so any extra step rejects the
            // rule.
            val eff = steps.singleOrNull() as? DoStep.ApplyEffect ?: return null
            // readParts returning null means the classes map to no known parts, and then the whole
            // rule is rejected.
            NudityValues(vocab.readParts(trigger.classes) ?: return null,
                eff.effect, eff.scope, eff.style)
        }
        SetupId.Words -> {
            val text = trigger as? Trigger.Text ?: return null
            val eff = steps.singleOrNull() as? DoStep.ApplyEffect ?: return null
            WordsValues(words(text), eff.effect, eff.scope, eff.style)
        }
        SetupId.Spirals -> {
            // A spiral must be a single hypno_spiral effect over the whole screen with a style
            // object.
            val eff = steps.singleOrNull() as? DoStep.ApplyEffect ?: return null
            if (eff.effect != "hypno_spiral" || eff.scope != Scope.WholeScreen) return null
            val style = eff.style ?: return null
            // The opacity must be a JSON number, not a string; it is stored as a fraction and read
            // as a percent, so 0.35 becomes 35.
            val opacity = ((style["opacity"] as? JsonPrimitive)
                ?.takeUnless { it.isString }?.doubleOrNull ?: return null)
                .times(100).roundToInt()
            // Default parts fill in the modes that have no nudity trigger, so switching mode in
            // the editor starts from them.
            val parts = vocab.defaultParts()
            // An absent look field takes its default; a present but unreadable one makes
            // the whole rule unreadable.
            var bad = false
            // An absent key returns null without marking the rule bad. A string, non-number or
            // out-of-range value marks it bad, so "twist": 1.5 rejects the rule.
            fun opt(key: String, min: Double, max: Double): Double? {
                if (!style.containsKey(key)) return null
                val value = (style[key] as? JsonPrimitive)?.takeUnless { it.isString }?.doubleOrNull
                    ?.takeIf { it in min..max }
                if (value == null) bad = true
                return value
            }
            fun num(key: String, min: Double, max: Double, default: Double): Double =
                opt(key, min, max) ?: default
            // An absent flag reads as false; anything other than a JSON boolean marks the rule
            // bad.
            fun flag(key: String): Boolean {
                if (!style.containsKey(key)) return false
                val value = (style[key] as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull
                if (value == null) bad = true
                return value ?: false
            }
            // The value must be a JSON string that passes valid; for example, a colour stored as a
            // number marks the rule bad.
            fun str(key: String, valid: (String) -> Boolean): String? {
                if (!style.containsKey(key)) return null
                val value = (style[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf(valid)
                if (value == null) bad = true
                return value
            }
            // Arms default to 2 when absent, and a value such as 2.5 passes the range check but
            // fails the whole-number test.
            val arms = num("arms", 1.0, 8.0, 2.0)
            // Only a whole arm count the sliders offer can be shown.
            if (arms % 1.0 != 0.0 || arms.toInt() !in RS_ARMS) return null
            val rings = flag("rings")
            val colour1 = str("colour1") { RGB_HEX.matches(it) }
            val colour1Opacity = opt("colour1_opacity", 0.0, 1.0)
            val colour2 = str("colour2") { RGB_HEX.matches(it) }
            val colour2Opacity = opt("colour2_opacity", 0.0, 1.0)
            val aberration = num("aberration", 0.0, 1.0, 0.0)
            // An absent origin defaults to "centre", while a present value outside SPIRAL_AB_FROMS
            // marks the rule bad.
            val aberrationFrom = str("aberration_from") { it in SPIRAL_AB_FROMS } ?: "centre"
            val aberrationX = num("aberration_x", 0.0, 1.0, 0.5)
            val aberrationY = num("aberration_y", 0.0, 1.0, 0.5)
            val aberrationOrbit = num("aberration_orbit", 0.0, 2.0, 0.0)
            val aberrationAngle = num("aberration_angle", 0.0, 360.0, 0.0)
            val aberrationPulse = num("aberration_pulse", 0.0, 2.0, 0.0)
            // Thickness and the colour fields have no default and stay null when absent.
            val thickness = opt("thickness", 0.05, 0.95)
            val twist = num("twist", 0.0, 1.0, 0.5)
            val inward = flag("inward")
            val anticlockwise = flag("anticlockwise")
            val blurInner = num("blur_inner", 0.0, 1.0, 0.15)
            val blurOuter = num("blur_outer", 0.0, 1.0, 0.15)
            // bad is checked only after every key has been read, so any one invalid field rejects
            // the whole rule.
            if (bad) return null
            val look = SpiralLook(
                rings, arms.toInt(), colour1, colour1Opacity, colour2, colour2Opacity, aberration,
                aberrationFrom, aberrationX, aberrationY, aberrationOrbit, aberrationAngle,
                aberrationPulse, thickness, twist, inward, anticlockwise, blurInner, blurOuter,
            )
            val base = SpiralValues(parts = parts, look = look)
            // The spiral mode comes from the trigger type alone, and any other trigger type gives
            // null.
            val v = when (trigger) {
                // The always-on spiral keeps its opacity in a field of its own, the fourth.
                is Trigger.LevelEntered ->
                    base.copy(SpiralMode.Always, base.words, base.parts, opacity)
                is Trigger.Text ->
                    base.copy(mode = SpiralMode.Words, words = words(trigger), pctTriggered = opacity)
                is Trigger.Nsfw ->
                    base.copy(mode = SpiralMode.Nudity, pctTriggered = opacity,
                        parts = vocab.readParts(trigger.classes) ?: return null)
                else -> return null
            }
            // A stored speed equal to the mode's default is left unset.
            val speedValue = style["speed"] as? JsonPrimitive ?: return v
            // A speed stored as a string or non-number rejects the rule rather than falling back
            // to the default.
            val speed = speedValue.takeUnless { it.isString }?.doubleOrNull ?: return null
            if (speed !in 0.0..2.0) return null
            // Within 1e-6 of the mode's default (0.15 always-on, 0.30 triggered) counts as equal,
            // so 0.3000000001 is read as unset.
            val spec = if (v.mode == SpiralMode.Always) 0.15 else 0.30
            if (abs(speed - spec) < 1e-6) v else v.copy(customSpeed = speed)
        }
        SetupId.Affirmations -> {
            // indexOfFirst gives -1 when there is no effect, and getOrNull then yields null.
            val index = steps.indexOfFirst { it is DoStep.ApplyEffect }
            val eff = steps.getOrNull(index) as? DoStep.ApplyEffect ?: return null
            val array = eff.style?.get("phrases") as? JsonArray
            if (array == null || eff.effect != "type_to_unlock") return null
            // Elements that are not primitives are kept as their JSON text.
            val stored = array.map { (it as? JsonPrimitive)?.content ?: it.toString() }
            // Matching needs the same phrases in the same order, so a custom list equal to a
            // preset reads back as that preset.
            val key = RS_SETS.entries.firstOrNull { it.value == stored }?.key
            val base = AffirmValues(vocab.defaultParts())
            val values = if (key != null) base.copy(set = key) else base.copy(set = "custom", custom = stored)
            if (trigger is Trigger.Timer) {
                // The timer sits at the middle of the range and the leading wait spans half of it.
                val wait = if (index == 1) steps[0] as? DoStep.Wait else null
                val spread = wait?.maxMs ?: 0L
                val low = trigger.everyMs - spread
                val high = trigger.everyMs + spread
                // Both bounds must be whole minutes. For example, 900,000 ± 300,000 gives 600,000
                // and 1,200,000, which are 10 and 20.
                if (low % 60_000 == 0L && high % 60_000 == 0L) {
                    val from = (low / 60_000).toInt()
                    val to = (high / 60_000).toInt()
                    if (from >= 1 && to <= 1440) {
                        return values.copy(whenKind = AffirmWhen.Timer, from = from, to = to)
                    }
                }
                // A timer rule whose bounds are not whole minutes or fall outside 1..1440 is
                // rejected.
                return null
            }
            val cooldown = cooldownOf(rule)
            // Non-timer rules need the effect first and a cooldown, matching the
            // effect-then-Timeout order build writes.
            if (index != 0 || cooldown == null) return null
            // The gap is stored in whole seconds, so a cooldown of 1,500 ms cannot be shown and is
            // rejected.
            if (cooldown % 1000 != 0L) return null
            val withGap = values.copy(gap = (cooldown / 1000).toInt())
            // Timer triggers have already returned above, so any trigger other than text or nudity
            // gives null.
            when (trigger) {
                is Trigger.Text -> withGap.copy(whenKind = AffirmWhen.Words, words = words(trigger))
                is Trigger.Nsfw -> withGap.copy(whenKind = AffirmWhen.Nudity,
                    parts = vocab.readParts(trigger.classes) ?: return null)
                else -> null
            }
        }
    }
}

/** Default rule name for a spiral setup; other setups have none. */
fun ruleName(values: SetupValues): String? = when (values) {
    is SpiralValues -> when (values.mode) {
        // The inner when is an exhaustive expression over the modes, so each mode must have a name
        // here.
        SpiralMode.Always -> "Always-on spiral"
        SpiralMode.Words -> "Spiral on words"
        SpiralMode.Nudity -> "Spiral on nudity"
    }
    else -> null
}

/** The words behind a text trigger's phrases. */
fun words(text: Trigger.Text): ArrayList<String> =
    ArrayList(text.phrases.map { it.pattern })
