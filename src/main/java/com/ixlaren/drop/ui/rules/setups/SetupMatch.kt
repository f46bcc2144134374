package com.ixlaren.drop.ui.rules.setups

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Envelope
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.TimeoutScopeKind
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.ui.rules.editor.kindKey
import com.ixlaren.drop.ui.rules.editor.verbTag
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Whether a rule is in the plain shape the setups can edit: a main verb on
 * one of [EDIT_KINDS], optionally followed by a timeout scoped to this rule.
 */
fun canEditPlain(rule: Rule): Boolean {
    if (rule.trigger.kindKey() !in EDIT_KINDS) return false
    val main = rule.steps.firstOrNull() ?: return false
    if (main.verbTag() !in MAIN_VERBS) return false
    return when (rule.steps.size) {
        1 -> true
        2 -> {
            val timeout = rule.steps[1] as? DoStep.Timeout
            timeout != null && timeout.scope == TimeoutScopeKind.ThisRule
        }
        else -> false
    }
}

val EDIT_KINDS = setOf(
    "text", "nsfw", "colour", "speech", "audio_out",
    "blink", "pose", "manual", "timer", "schedule",
    "puppyclicker", "level_entered",
)

val MAIN_VERBS = setOf(
    "apply_effect", "open_shock", "buttplug", "apply_effect_set",
    "chaster_add_time", "play_audio", "stop_audio", "play_video", "stop_video",
    "send_notification",
)

/**
 * Finds the setup whose rebuilt rule equals [rule] once both are normalised,
 * or null when none does.
 */
fun findSetup(rule: Rule, ctx: SetupContext): SetupValues? {
    val vocab = ctx.vocab
    val target = normalise(rule, vocab)
    // The order sets priority: the first setup whose read values rebuild into an equal rule wins,
    // even if a later one would also match.
    for (id in listOf(SetupId.Spirals, SetupId.Affirmations, SetupId.Nudity, SetupId.Words)) {
        val read = read(id, rule, ctx) ?: continue
        // Rebuild a rule from the read values and compare it with the original.
        val draft = build(read, ctx)
        // Only trigger, steps and lifetime carry over, since normalise blanks id, name, creation
        // time and envelope, so those never block a match.
        val same = Rule(id = "", trigger = draft.trigger, steps = draft.steps, lifetime = draft.lifetime)
        if (normalise(same, vocab) == target) return read
    }
    return null
}

fun normalise(rule: Rule, vocab: NsfwVocab): Rule {
    // Expand each class through the vocabulary, keeping unknown ones as they
    // are, then dedupe and sort before comparing.
    val trigger = when (val t = rule.trigger) {
        is Trigger.Nsfw -> {
            val keys = t.classes
                .flatMap { id -> vocab.here(id).ifEmpty { listOf(id) } }
                .distinct()
                .sorted()
            t.copy(classes = keys)
        }
        else -> t
    }
    return rule.copy(
        id = "",
        name = null,
        trigger = trigger,
        enabled = true,
        envelope = Envelope(),
        monitor = rule.monitor?.takeIf { it != "all" },
        steps = rule.steps.map { step ->
            // Compare effect styles with their numbers rounded.
            if (step is DoStep.ApplyEffect) step.copy(style = step.style?.let { canon(it) as JsonObject }) else step
        },
    )
}

/** Rounds every non-string, non-boolean number to six decimal places. */
fun canon(value: JsonElement): JsonElement = when (value) {
    is JsonObject -> JsonObject(value.mapValues { canon(it.value) })
    is JsonArray -> JsonArray(value.map(::canon))
    is JsonPrimitive -> when {
        // Quoted numbers stay strings, so "1.5" never equals 1.5.
        value.isString || value.booleanOrNull != null -> value
        value.doubleOrNull != null ->
            JsonPrimitive((value.doubleOrNull!! * 1e6).roundToLong() / 1e6)
        else -> value
    }
}

fun parts(values: SetupValues): Set<String>? = when (values) {
    is NudityValues -> values.parts
    is SpiralValues -> values.parts
    is AffirmValues -> values.parts
    // Words setups carry no parts.
    is WordsValues -> null
}

/**
 * The draft that saves a setup.
 *
 * - **Create** (`rule == null`): a new rule with [newId] and the built trigger, steps and lifetime.
 * - **Edit**: [rule] with the built trigger, steps and lifetime; its envelope, name
 *   and NSFW classes are replaced only where they still match what the previously
 *   read values would have produced.
 */
fun setupDraft(
    values: SetupValues,
    ctx: SetupContext,
    rule: Rule?,
    newId: String,
): Rule {
    val built = build(values, ctx)
    val lifetime = built.lifetime
    val envelope = built.envelope
    if (rule == null) {
        return Rule(
            id = newId,
            name = ruleName(values) ?: values.id.title,
            trigger = built.trigger,
            steps = built.steps,
            lifetime = lifetime,
            envelope = envelope ?: Envelope(),
        )
    }

    // Write the new envelope only when the rule's envelope still equals the one
    // the previously read values would have built; otherwise keep the rule's.
    val old = rule.envelope
    // This is read from the stored rule before it is replaced. It is null when the rule no longer
    // fits this setup, which keeps the old envelope, name and classes.
    val previous = read(values.id, rule, ctx)
    val baseline = previous?.let { build(it, ctx) }

    var out = rule.copy(
        trigger = built.trigger,
        steps = built.steps,
        lifetime = lifetime,
    )
    // When the build yields no envelope, the rule's own is left as it is.
    if (envelope != null) {
        // A null baseline envelope counts as the default Envelope, just as a new rule gets.
        val untouched = baseline != null && old == (baseline.envelope ?: Envelope())
        out = out.copy(envelope = if (untouched) envelope else old)
    }
    ruleName(values)?.let { name ->
        // Only rename a rule whose name is still the generated one.
        if (previous != null && rule.name == ruleName(previous)) out = out.copy(name = name)
    }
    // With unchanged parts, keep the rule's existing NSFW classes.
    val before = previous?.let(::parts)
    val trigger = rule.trigger
    // Classes come from the original trigger, so the stored list survives an edit that leaves
    // parts alone. Words setups never keep them, because their parts are null.
    if (before != null && before == parts(values) && trigger is Trigger.Nsfw) {
        val current = out.trigger
        if (current is Trigger.Nsfw) {
            out = out.copy(trigger = current.copy(classes = trigger.classes))
        }
    }
    return out
}
