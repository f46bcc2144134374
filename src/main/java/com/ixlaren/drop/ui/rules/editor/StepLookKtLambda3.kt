package com.ixlaren.drop.ui.rules.editor

import androidx.compose.runtime.MutableState

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.HexColor
import com.ixlaren.drop.core.model.LevelEntry
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.MONEY_INPUT
import com.ixlaren.drop.core.model.Phrase
import com.ixlaren.drop.core.model.TIMER_INPUT
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.core.model.VarFormat
import com.ixlaren.drop.ui.rules.setups.AffirmValues

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Stores the edited effect parameters in the step and closes the parameter editor. */
internal fun applyEffectParamsPicked(
    onChange: (DoStep) -> Unit,
    effect: DoStep.ApplyEffect,
    showing: MutableState<Boolean>,
): (JsonObject) -> Unit = { params ->
    onChange(effect.copy(style = params))
    showing.value = false
}

/** Switches the lifetime to the picked mode, each with its starting value; the first mode keeps the current lifetime. */
internal fun lifeModePicked(
    onChange: (Lifetime) -> Unit,
    modes: List<LifeMode>,
    current: Lifetime,
): (Int) -> Unit = { index ->
    val lifetime = when (modes[index].ordinal) {
        0 -> current
        // Every mode but the first replaces the lifetime with a fixed starting value, dropping
        // whatever the current lifetime held.
        1 -> Lifetime.ConditionEnds(250L)
        2 -> Lifetime.For(30000L)
        3 -> Lifetime.TurnedOff
        4 -> Lifetime.MantraSpoken(Phrase.fuzzy(""), false)
        else -> throw NoWhenBranchMatchedException()
    }
    onChange(lifetime)
}

/** Keeps the typed text and, when it parses for the variable's format, reports the new value. */
internal fun varTyped(
    box: VarBox,
    format: VarFormat,
    onValue: (Long) -> Unit,
): (String) -> Unit = { typed ->
    box.text = typed
    val input = typed.trim().removePrefix("+")
    val timerMatch = if (input.isNotEmpty() && format == VarFormat.Timer) TIMER_INPUT.matchEntire(input) else null
    val value: Long? = when {
        // Empty text reports nothing, so the last written value stays while the box keeps showing
        // what was typed.
        input.isEmpty() -> null
        // A Timer text that fails the pattern falls through to the plain number parse below.
        timerMatch != null -> {
            // [-]h:mm:ss, hours optional
            val sign = timerMatch.groupValues[1]
            val hours = timerMatch.groupValues[2]
            val minutes = timerMatch.groupValues[3]
            val seconds = timerMatch.groupValues[4]
            try {
                // Exact arithmetic turns overflow into null instead of wrapping; for example,
                // 1:02:03 gives 3600 + 120 + 3 = 3723.
                val total = Math.addExact(
                    Math.addExact(
                        Math.multiplyExact(if (hours.isEmpty()) 0L else hours.toLong(), 3600L),
                        Math.multiplyExact(minutes.toLong(), 60L),
                    ),
                    seconds.toLong(),
                )
                if (sign.isNotEmpty()) -total else total
            } catch (e: NumberFormatException) {
                null
            } catch (e: ArithmeticException) {
                null
            }
        }
        format == VarFormat.Money -> {
            // Rewrites "$-" as "-$", so both sign placements go through one pattern.
            val match = MONEY_INPUT.matchEntire(if (input.startsWith("\$-")) "-\$" + input.drop(2) else input)
            if (match == null) {
                null
            } else {
                val sign = match.groupValues[1]
                val whole = match.groupValues[2]
                val cents = match.groupValues[3]
                try {
                    // Without '$' or '.', the number is already in cents
                    val amount = if ('$' !in input && '.' !in input) {
                        whole.toLong()
                    } else {
                        // For example, $2.50 gives 2 * 100 + 50 = 250 cents.
                        Math.addExact(Math.multiplyExact(whole.toLong(), 100L), cents.padEnd(2, '0').toLong())
                    }
                    if (sign.isNotEmpty()) -amount else amount
                } catch (e: NumberFormatException) {
                    null
                } catch (e: ArithmeticException) {
                    null
                }
            }
        }
        else -> input.toLongOrNull()
    }
    if (value != null) {
        // Only text that parses replaces the written value, so unfinished input such as "-" or "$"
        // is kept without being reported.
        box.written = value
        onValue(value)
    }
}

/** Picks whether the notification goes to contacts; leaving that mode clears the recipients. */
internal fun notifyTargetModePicked(
    notification: DoStep.SendNotification,
    onChange: (DoStep) -> Unit,
    sendToContacts: MutableState<Boolean>,
): (Int) -> Unit = { index ->
    sendToContacts.value = index == 1
    if (!sendToContacts.value && notification.to.isNotEmpty()) {
        // A step update is sent only when there are recipients to clear.
        onChange(notification.copy(to = emptyList()))
    }
}

/** Adds or removes one recipient of the notification. */
internal fun notifyRecipientToggled(
    onChange: (DoStep) -> Unit,
    notification: DoStep.SendNotification,
    contact: String,
): (Boolean) -> Unit = { checked ->
    val to = notification.to
    onChange(notification.copy(to = if (checked) (to + contact).distinct() else to - contact))
}

/** Sets the level entry the trigger reacts to. */
internal fun levelEntryPicked(
    onChange: (Trigger) -> Unit,
    trigger: Trigger,
    entries: List<LevelEntry>,
): (Int) -> Unit = { index ->
    onChange((trigger as Trigger.LevelEntered).copy(on = entries[index]))
}

/** Switches the schedule between every day, one day and picked days. */
internal fun scheduleModePicked(
    onChange: (Trigger) -> Unit,
    schedule: Trigger.Schedule,
    customDays: MutableState<Boolean>,
): (Int) -> Unit = { index ->
    customDays.value = index == 2
    val days = when (index) {
        // An empty list stands for every day.
        0 -> emptyList()
        // Single-day mode keeps the first day already set, or day 0 when none is set.
        1 -> listOf(schedule.days.firstOrNull() ?: 0)
        else -> schedule.days.ifEmpty { listOf(0) }
    }
    onChange(schedule.copy(days = days))
}

/** Stores the number of the picked option. */
internal fun affirmOptionPicked(
    onChange: (AffirmValues) -> Unit,
    values: AffirmValues,
    options: List<Pair<Int, String>>,
): (Int) -> Unit = { index ->
    onChange(values.copy(gap = options[index].first))
}

/** Reads a colour from JSON as opaque; reports null when it equals the current colour. */
internal fun colorStopEdited(
    onChange: (HexColor?, Double) -> Unit,
    at: Double,
    current: HexColor,
): (JsonElement) -> Unit = { e ->
    val content = (e as? JsonPrimitive)?.content
    if (content != null) {
        // Alpha is always forced to ff; text that yields no colour becomes opaque black.
        val picked = HexColor.fromArgb(0xff000000.toInt() or (HexColor(content).argb() ?: 0))
        // Null tells the caller the colour did not change.
        onChange(if (picked != current) picked else null, at)
    }
}
